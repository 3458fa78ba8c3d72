package com.allara.app

/**
 * A push open waiting to be reported to the web side.
 */
internal data class PendingPushOpenContext(
    val deviceNotificationId: String,
    val openedAt: String
)

/*
 * Each constant carries the string value it is matched by, and that value may differ from its
 * name, for example DOWNLOAD is "downloadUrl" and OPEN_EXTERNAL_URL uses hyphens.
 */
package com.allara.app

enum class PostMessageType(val value: String) {
    LOGOUT("logout"),
    GET_FCM("getFCM"),
    FCM_TOKEN("fcmToken"),
    WEB_BOOTSTRAP_STARTED("webBootstrapStarted"),
    WEB_READY("webReady"),
    WEB_BOOTSTRAP_FAILED("webBootstrapFailed"),
    GET_PUSH_OPEN_CONTEXT("getPushOpenContext"),
    GET_LAUNCH_SOURCE("getLaunchSource"),
    PUSH_OPEN_TRACKED("pushOpenTracked"),
    PUSH_OPEN_CONTEXT_ACK("pushOpenContextAck"),
    DOWNLOAD("downloadUrl"),
    OPEN_EXTERNAL_URL("open-external-url"),
    AUTHORIZED("authorized"),
    USER_NAME("user_name")
}

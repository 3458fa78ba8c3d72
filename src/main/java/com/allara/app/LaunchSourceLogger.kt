/*
 * Works out how an intent launched the app (push, deeplink, launcher or unknown) and carries that
 * result into a new intent. resolveSource checks in order: an explicit source extra, then a
 * message id, then intent data, then the launcher action and category. copyLaunchContext works out
 * the source again from the old intent, copies the push fields and stamps the target with the
 * source and a push flag. Both rely on firebaseMessageId, which turns any exception into null.
 */
package com.allara.app

import android.content.Intent

internal object LaunchSourceLogger {
    const val EXTRA_NATIVE_LAUNCH_SOURCE = "konsol_native_launch_source"
    const val EXTRA_NATIVE_LAUNCH_FROM_PUSH = "konsol_native_launch_from_push"

    fun resolveSource(intent: Intent?): String {
        if (intent == null) return "unknown"
        val explicitSource = intent.getStringExtra(EXTRA_NATIVE_LAUNCH_SOURCE)
        if (!explicitSource.isNullOrBlank()) return explicitSource
        if (firebaseMessageId(intent) != null) return "push"
        if (intent.data != null) return "deeplink"
        // Intent.categories is null when the intent has no categories.
        val categories = intent.categories ?: emptySet()
        if (intent.action == Intent.ACTION_MAIN && categories.contains(Intent.CATEGORY_LAUNCHER)) {
            return "launcher"
        }
        return "unknown"
    }

    fun copyLaunchContext(from: Intent?, to: Intent): Intent {
        val messageId = firebaseMessageId(from)
        // Unlike resolveSource, this ignores any source extra already on from and never yields
        // deeplink, so a deeplink intent becomes unknown.
        val resolvedSource = when {
            messageId != null -> "push"
            from?.action == Intent.ACTION_MAIN && from.hasCategory(Intent.CATEGORY_LAUNCHER) -> "launcher"
            else -> "unknown"
        }
        val pushFromIntent = resolvedSource == "push"
        if (messageId != null && from != null) {
            // Firebase can omit the action; push launches are normalized to ACTION_MAIN.
            to.action = Intent.ACTION_MAIN
            to.putExtra("google.message_id", messageId)
            PushNavigationResolver.validatedPath(from)?.let { to.putExtra("path", it) }
            PushOpenContextStore.extractDeviceNotificationId(from)?.let {
                to.putExtra("device_notification_id", it)
            }
        } else if (resolvedSource == "launcher") {
            to.action = Intent.ACTION_MAIN
            to.addCategory(Intent.CATEGORY_LAUNCHER)
        }
        // resolvedSource is never blank, so resolveSource on the returned intent gives back this
        // value at its first check.
        to.putExtra(EXTRA_NATIVE_LAUNCH_SOURCE, resolvedSource)
        to.putExtra(EXTRA_NATIVE_LAUNCH_FROM_PUSH, pushFromIntent)
        return to
    }

    private fun firebaseMessageId(intent: Intent?): String? =
        runCatching {
            if (intent == null) {
                return@runCatching null
            }

            // Only intents without an action or with ACTION_MAIN carry a push;
            // a message id left in the extras of other intents is ignored.
            if (intent.action !in listOf(null, Intent.ACTION_MAIN)) {
                return@runCatching null
            }

            val messageId = intent.getStringExtra("google.message_id") ?: intent.getStringExtra("message_id")
            // An id that is empty, longer than 256 characters or contains a control character
            // counts as no message id.
            messageId?.takeIf { it.length in 1..256 && it.none(Char::isISOControl) }
        }.getOrNull()
}

/*
 * Writes push-open tracing to the debug log, where summarizeExtras lists an intent's extras by
 * sorted key name.
 */
package com.allara.app

import android.content.Intent
import android.util.Log

/**
 * Debug log of push-open handling. Extras are summarised by key only, never by value.
 */
internal object PushOpenDebug {
    private const val TAG = "PushOpenDebug"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun logIntent(message: String, intent: Intent?) {
        log("$message action=${intent?.action ?: "none"} extras=${summarizeExtras(intent)}")
    }

    fun summarizeExtras(intent: Intent?): String {
        // A null intent, an intent without extras, or a failure reading them all give "[]".
        // Otherwise the result looks like "[path,type]".
        val keys = runCatching { intent?.extras?.keySet()?.sorted() }.getOrNull() ?: return "[]"
        return keys.joinToString(separator = ",", prefix = "[", postfix = "]")
    }
}

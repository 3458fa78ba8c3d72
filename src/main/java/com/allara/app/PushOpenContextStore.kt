/*
 * Keeps the notification id of an opened push across launches until the web side acknowledges it.
 * captureLaunchIntent skips app-link intents and builds whose application id is not in the list.
 * Otherwise it saves the id and a UTC timestamp in private SharedPreferences and clears the
 * in-process flag. takeForWeb hands the stored id out at most once per process, until
 * confirmTracked or a new capture resets the flag. confirmTracked deletes the stored id when the
 * acknowledgement matches it or carries no id. The id is found in extras by a depth-limited search
 * of Bundles and JSON strings, with direct keys tried before nested ones at each level.
 */
package com.allara.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Stores device_notification_id from an opened push until the web side
 * confirms tracking.
 */
internal object PushOpenContextStore {
    private const val PREFS_NAME = "push_open_context"
    private const val KEY_DEVICE_NOTIFICATION_ID = "device_notification_id"
    private const val KEY_OPENED_AT = "opened_at"

    private val deviceNotificationIdKeys = setOf(
        "device_notification_id",
        "deviceNotificationId",
        "deviceNotificationID",
        "notification_id",
        "notificationId",
        "push_id",
        "pushId"
    )

    /**
     * The whole trimmed string must be 1 to 128 letters, digits, underscores or hyphens.
     */
    private val notificationIdPattern = Regex("[A-Za-z0-9_-]{1,128}")

    @Volatile
    private var deliveredInThisProcess = false

    /**
     * If no id is found, an earlier stored id is kept; a new id overwrites it together with its
     * timestamp.
     */
    fun captureLaunchIntent(context: Context, intent: Intent?) {
        if (SmsAppLinkResolver.isAppLinkIntent(intent)) return
        PushOpenDebug.logIntent("captureLaunchIntent:start appId=${BuildConfig.APPLICATION_ID}", intent)
        val appId = BuildConfig.APPLICATION_ID
        if (!isMainKonsolApplication()) {
            PushOpenDebug.log("captureLaunchIntent:skip unsupported appId=$appId")
            return
        }

        val id = extractDeviceNotificationId(intent)
        if (id == null) {
            PushOpenDebug.log(
                "captureLaunchIntent:no device_notification_id extras=" +
                    PushOpenDebug.summarizeExtras(intent) +
                    " source=" + LaunchSourceLogger.resolveSource(intent)
            )
            return
        }

        val openedAt = nowIso8601()
        // apply() writes to disk in the background, while later reads in this process see the new
        // values at once.
        prefs(context).edit()
            .putString(KEY_DEVICE_NOTIFICATION_ID, id)
            .putString(KEY_OPENED_AT, openedAt)
            .apply()
        deliveredInThisProcess = false
        PushOpenDebug.log("captureLaunchIntent:stored device_notification_id=$id opened_at=$openedAt")
    }

    /**
     * The stored id stays after delivery and is removed only by confirmTracked. A missing
     * timestamp is replaced by the current time.
     */
    fun takeForWeb(context: Context): PendingPushOpenContext? {
        if (deliveredInThisProcess) {
            PushOpenDebug.log("takeForWeb:skip already delivered in this process")
            return null
        }
        val prefs = prefs(context)
        val id = prefs.getString(KEY_DEVICE_NOTIFICATION_ID, null)?.takeIf { it.isNotBlank() }
        if (id == null) {
            PushOpenDebug.log("takeForWeb:no pending device_notification_id")
            return null
        }
        val openedAt = prefs.getString(KEY_OPENED_AT, null)?.takeIf { it.isNotBlank() }
            ?: nowIso8601()
        deliveredInThisProcess = true
        PushOpenDebug.log("takeForWeb:deliver device_notification_id=$id opened_at=$openedAt")
        return PendingPushOpenContext(deviceNotificationId = id, openedAt = openedAt)
    }

    /**
     * A null or blank acknowledgement clears any stored id; a non-blank one must match exactly.
     * Returns true only when something was cleared.
     */
    fun confirmTracked(context: Context, deviceNotificationId: String?): Boolean {
        val prefs = prefs(context)
        val pending = prefs.getString(KEY_DEVICE_NOTIFICATION_ID, null)?.takeIf { it.isNotBlank() }
        if (pending == null) {
            PushOpenDebug.log("confirmTracked:no stored id ack_id=${deviceNotificationId ?: "none"}")
            return false
        }
        if (!deviceNotificationId.isNullOrBlank() && deviceNotificationId != pending) {
            PushOpenDebug.log(
                "confirmTracked:id mismatch stored=$pending ack_id=$deviceNotificationId"
            )
            return false
        }
        prefs.edit()
            .remove(KEY_DEVICE_NOTIFICATION_ID)
            .remove(KEY_OPENED_AT)
            .apply()
        // Clearing the flag lets a later captured id reach the web side within this process.
        deliveredInThisProcess = false
        PushOpenDebug.log(
            "confirmTracked:cleared device_notification_id=$pending ack_id=${deviceNotificationId ?: "none"}"
        )
        return true
    }

    /**
     * Any exception during the search gives null.
     */
    internal fun extractDeviceNotificationId(intent: Intent?): String? {
        return runCatching {
            intent?.extras?.let { findDeviceNotificationId(it, 0) }
        }.getOrNull()
    }

    /**
     * Depth above 4 stops the search; nested Bundles and String values are searched only after
     * every direct key at this level.
     */
    private fun findDeviceNotificationId(bundle: Bundle, depth: Int): String? {
        if (depth > 4) return null
        for (key in bundle.keySet()) {
            val value = bundle.get(key)
            if (key in deviceNotificationIdKeys) {
                normalizeId(value)?.let { return it }
            }
        }
        for (key in bundle.keySet()) {
            when (val value = bundle.get(key)) {
                is Bundle -> findDeviceNotificationId(value, depth + 1)?.let { return it }
                is String -> findDeviceNotificationId(value, depth + 1)?.let { return it }
            }
        }
        return null
    }

    /**
     * Only brace-wrapped strings of up to 16384 characters are parsed; a parse failure gives null.
     */
    private fun findDeviceNotificationId(rawJson: String, depth: Int): String? {
        if (depth > 4 || rawJson.length > 16_384) return null
        val trimmed = rawJson.trim()
        if (!(trimmed.startsWith("{") && trimmed.endsWith("}"))) return null
        return runCatching { findDeviceNotificationId(JSONObject(trimmed), depth) }.getOrNull()
    }

    private fun findDeviceNotificationId(json: JSONObject, depth: Int): String? {
        if (depth > 4) return null
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key in deviceNotificationIdKeys) {
                normalizeId(json.opt(key))?.let { return it }
            }
        }
        val nested = json.keys()
        while (nested.hasNext()) {
            when (val value = json.opt(nested.next())) {
                is JSONObject -> findDeviceNotificationId(value, depth + 1)?.let { return it }
                is String -> findDeviceNotificationId(value, depth + 1)?.let { return it }
            }
        }
        return null
    }

    /**
     * Numbers are truncated with toLong, so 12.7 becomes "12", and they skip the pattern check.
     * Strings are trimmed and must match notificationIdPattern. Every other type gives null.
     */
    private fun normalizeId(value: Any?): String? {
        return when (value) {
            is Number -> value.toLong().toString()
            is String -> value.trim()
                .takeIf { it.matches(notificationIdPattern) }
            else -> null
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Exact match of the build's application id against five ids.
     */
    private fun isMainKonsolApplication(): Boolean {
        return BuildConfig.APPLICATION_ID in setOf(
            "com.allara.app",
            "com.allara.allara",
            "com.allara.rustore",
            "com.konsolru.hrm",
            "com.konsolru.hrm.rustore"
        )
    }

    /**
     * A new formatter is made on each call. It formats in UTC with milliseconds and adds a literal
     * Z.
     */
    private fun nowIso8601(): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return format.format(Date())
    }
}

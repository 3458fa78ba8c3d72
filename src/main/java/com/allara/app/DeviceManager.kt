/*
 * Keeps one random UUID per install in the private "device" preferences. It is created on first
 * read and replaced when generateNewDeviceId is called. The manufacturer, OS release, model and
 * app name are gathered alongside it. The same id and info reach the page as window globals
 * through createInjectedJavaScript.
 */
package com.allara.app

import android.app.Activity
import android.content.Context
import android.os.Build
import java.util.UUID
import org.json.JSONObject

/**
 * The device id the backend knows this install by (a new one after logout), and the device
 * info sent with it as X-Device-Info.
 */
object DeviceManager {
    private const val PREFS_NAME = "device"
    private const val KEY_DEVICE_ID = "device_id"

    data class DeviceInfo(
        val manufacturer: String,
        val os: String,
        val model: String,
        val applicationName: String
    )

    /**
     * Never returns null. With no stored id, a fresh one is generated and stored, and that first
     * call fixes the id for later calls.
     */
    fun getDeviceId(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_DEVICE_ID, null)
            ?: generateNewDeviceId(context)

    /**
     * Overwrites any stored id. Readers afterwards get the new one, because apply updates the
     * in-memory preferences at once.
     */
    fun generateNewDeviceId(context: Context): String {
        val deviceId = UUID.randomUUID().toString()
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_DEVICE_ID, deviceId)
            .apply()
        return deviceId
    }

    /**
     * Missing Build fields become empty strings, so in that case os reads "Android " with nothing
     * after it.
     */
    fun getDeviceInfo(context: Context): DeviceInfo =
        DeviceInfo(
            manufacturer = Build.MANUFACTURER.orEmpty(),
            os = "Android ${Build.VERSION.RELEASE.orEmpty()}",
            model = Build.MODEL.orEmpty(),
            applicationName = BuildConfig.APPLICATION_NAME
        )

    /**
     * Eight characters of the device id's hash, short enough to read out to support.
     */
    fun getDiagnosticCode(context: Context): String =
        NativeSentryDiagnostics.fingerprint(getDeviceId(context)).take(8).uppercase()

    /**
     * Hands the page the same device id and info that the backend calls carry.
     */
    fun createInjectedJavaScript(activity: Activity): String {
        val info = getDeviceInfo(activity)
        // The page's deviceInfo also carries the app's version name, which the DeviceInfo class
        // lacks.
        val deviceInfoJson = JSONObject()
            .put("manufacturer", info.manufacturer)
            .put("os", info.os)
            .put("model", info.model)
            .put("version", BuildConfig.VERSION_NAME)
            .put("applicationName", info.applicationName)
        // JSONObject.quote turns the id into an escaped, quoted JavaScript string, and the object
        // prints as a JSON literal. The result is two assignment statements, one per line.
        return "window.deviceId = ${JSONObject.quote(getDeviceId(activity))};\n" +
            "window.deviceInfo = $deviceInfoJson;"
    }
}

/*
 * Tells the backend to remove this device's session by sending an asynchronous HTTP DELETE to the
 * base URL plus device/session. deleteSession gets the endpoint from buildUrlCandidates, builds
 * identifying headers from DeviceManager, attaches any WebView cookies stored for that URL, and
 * only logs the outcome from OkHttp callbacks. Errors are logged and never thrown to the caller.
 */
package com.allara.app

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

object DeviceSessionApi {

    private const val TAG = "DEVICE_SESSION_API"

    private fun buildClientFor(baseUrl: String?): OkHttpClient {
        // Each call builds a new client with a 10-second connect timeout and a 15-second read
        // timeout.
        return OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    private fun buildUrlCandidates(baseUrl: String?): List<String> {
        val base = baseUrl?.trim()?.removeSuffix("/") ?: return emptyList()
        if (base.isBlank()) return emptyList()

        // Emulator access to the host machine
        val hostAdjusted = base.replace("localhost", "10.0.2.2")

        // toHttpUrlOrNull gives null for strings without an http or https scheme or that cannot be
        // parsed, so such input ends in an empty list rather than an exception.
        val httpUrl = hostAdjusted.toHttpUrlOrNull()
        if (httpUrl == null) {
            Log.w(TAG, "Invalid baseUrl for device session: '$baseUrl' (hostAdjusted='$hostAdjusted')")
            return emptyList()
        }

        return listOf(
            httpUrl.newBuilder()
                .addPathSegments("device/session")
                .build()
                .toString()
        )
    }

    /**
     * Удалить device_session на бэкенде.
     */
    fun deleteSession(context: Context, baseUrl: String?) {
        try {
            // This short random tag is put in every log line of this call, including the callback
            // logs, so they can be matched up later.
            val requestId = UUID.randomUUID().toString().take(8)

            val urls = buildUrlCandidates(baseUrl)
            if (urls.isEmpty()) {
                Log.w(TAG, "[$requestId] Base URL is empty/invalid, skip deleting device session")
                return
            }

            // If DeviceManager throws here, the outer catch logs the error and no request is sent.
            val deviceId = DeviceManager.getDeviceId(context)
            val info = DeviceManager.getDeviceInfo(context)

            // The device info is serialized to a one-line JSON string and sent as the
            // X-Device-Info header value.
            val deviceInfoJson = JSONObject().apply {
                put("manufacturer", info.manufacturer)
                put("os", info.os)
                put("model", info.model)
                put("version", BuildConfig.VERSION_NAME)
                put("applicationName", info.applicationName)
            }.toString()

            val client = buildClientFor(baseUrl)

            for (url in urls) {
                // cookies
                val cookieHeader = try {
                    // Any exception from the WebView cookie store is swallowed, so the request is
                    // still sent, just without a Cookie header.
                    CookieManager.getInstance().getCookie(url)
                } catch (_: Exception) {
                    null
                }

                Log.d(TAG, "[$requestId] Deleting device session: url=$url")

                val reqBuilder = Request.Builder()
                    .url(url)
                    .delete()
                    .addHeader("Accept", "application/json")
                    .addHeader("X-Device-Id", deviceId)
                    .addHeader("X-Device-Info", deviceInfoJson)

                if (!cookieHeader.isNullOrBlank()) {
                    reqBuilder.addHeader("Cookie", cookieHeader)
                }

                // enqueue returns at once, so deleteSession finishes before the server answers.
                // Network failures arrive later in onFailure on an OkHttp thread, outside the
                // surrounding try block.
                client.newCall(reqBuilder.build())
                    .enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Log.e(TAG, "[$requestId] FAIL url=$url", e)
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // use closes the response once the status code has been logged.
                            response.use { resp ->
                                // best-effort: ok даже если 404/401
                                Log.d(TAG, "[$requestId] Device session delete HTTP ${resp.code} url=$url")
                            }
                        }
                    })
            }
        } catch (e: Exception) {
            // Любые исключения — тихо в лог
            Log.e(TAG, "Unexpected error while deleting device session", e)
        }
    }
}

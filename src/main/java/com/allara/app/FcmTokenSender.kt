/*
 * Registers the device's FCM token with the backend by sending an asynchronous HTTP PUT of a JSON
 * body holding the token to the base URL plus device. send first rejects a blank token, then reads
 * the device id and info from DeviceManager for headers. It then resolves the endpoint through
 * buildUrlCandidates and enqueues a request for each resolved URL on a new OkHttp client. Results
 * are only logged, and no error reaches the caller.
 */
package com.allara.app

import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

object FcmTokenSender {

    private const val TAG = "FCM_TOKEN_SENDER"
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    private fun buildClientFor(baseUrl: String?): OkHttpClient {
        // Each call builds a new client with a 10-second connect timeout and a 15-second read
        // timeout.
        return OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    fun send(context: Context, baseUrl: String?, token: String) {
        // This check runs before the try block, so a token that is empty or only whitespace
        // returns without touching DeviceManager or the network.
        if (token.isBlank()) {
            Log.w(TAG, "Token is blank, skip sending")
            return
        }

        try {
            // This short random tag is put in every log line of this call, including the callback
            // logs, so they can be matched up later.
            val requestId = UUID.randomUUID().toString().take(8)

            val deviceId = DeviceManager.getDeviceId(context)
            val info = DeviceManager.getDeviceInfo(context)

            val deviceInfoJson = JSONObject().apply {
                put("manufacturer", info.manufacturer)
                put("os", info.os)
                put("model", info.model)
                put("version", BuildConfig.VERSION_NAME)
                put("applicationName", info.applicationName)
            }.toString()

            // For a token "abc", the body is {"fcm_token":"abc"}.
            val body = JSONObject().apply {
                put("fcm_token", token)
            }.toString()

            // The URL is resolved only after the device data has been gathered, so DeviceManager
            // is still queried when the base URL turns out to be invalid.
            val urls = buildUrlCandidates(baseUrl)
            if (urls.isEmpty()) {
                Log.w(TAG, "[$requestId] Base URL is empty/invalid, skip sending token")
                return
            }

            val client = buildClientFor(baseUrl)

            for (url in urls) {
                val request = Request.Builder()
                    .url(url)
                    .put(body.toRequestBody(jsonMediaType))
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .addHeader("X-Device-Id", deviceId)
                    .addHeader("X-Device-Info", deviceInfoJson)
                    .build()

                // enqueue returns at once, so send finishes before the server answers. Network
                // failures are reported in onFailure on an OkHttp thread, outside the surrounding
                // try block.
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Log.e(TAG, "[$requestId] FAIL url=$url", e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // use closes the response once the status code has been logged.
                        response.use { resp ->
                            Log.d(TAG, "[$requestId] FCM token send HTTP ${resp.code} url=$url")
                        }
                    }
                })
            }

        } catch (e: Exception) {
            // Любые исключения — тихо в лог, не роняем приложение
            Log.e(TAG, "Unexpected error while sending FCM token", e)
        }
    }

    private fun buildUrlCandidates(baseUrl: String?): List<String> {
        val base = baseUrl?.trim()?.removeSuffix("/") ?: return emptyList()
        if (base.isBlank()) return emptyList()

        // Emulator access to the host machine
        val hostAdjusted = base.replace("localhost", "10.0.2.2")

        // toHttpUrlOrNull gives null for strings without an http or https scheme or that cannot be
        // parsed, so such input produces an empty list instead of throwing.
        val httpUrl = hostAdjusted.toHttpUrlOrNull()
        if (httpUrl == null) {
            Log.w(TAG, "Invalid baseUrl for fcm device endpoint: '$baseUrl' (hostAdjusted='$hostAdjusted')")
            return emptyList()
        }

        return listOf(
            httpUrl.newBuilder()
                .addPathSegments("device")
                .build()
                .toString()
        )
    }
}

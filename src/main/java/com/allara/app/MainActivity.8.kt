package com.allara.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.google.firebase.messaging.FirebaseMessaging

class MainActivity : AppCompatActivity() {

    internal lateinit var webView: WebView
    private lateinit var appConfig: AppConfig
    private var authorizedEventReceived = false
    private var userAuthenticatedWithPin = false
    private var isMainActivityResumed = false
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    private val pendingWebLogoutHandler = Handler(Looper.getMainLooper())
    private var pendingWebLogoutTimeoutRunnable: Runnable? = null
    private var pendingWebLogoutFinalizeScheduled = false
    private var isReturningFromPinSetup = false
    private var pinAuthenticationGeneration = 0
    private val logTagFcm = "FCM-Android"
    private var pendingPushPermissionRunnable: Runnable? = null
    private var pushPermissionDialogShownThisSession = false
    private var pendingPushNavigationUrl: String? = null
    private var pendingRenderProcessRecoveryUrl: String? = null
    private var finishAfterPinCancellation = false
    private var nativeFeatureExtension: NativeFeatureExtension? = null
    private var hasReachedWebReadyProxy = false
    private val webReadyTimeoutHandler = Handler(Looper.getMainLooper())
    private val webReadyFallbackHandler = Handler(Looper.getMainLooper())
    private val blankScreenRetryFallbackHandler = Handler(Looper.getMainLooper())
    private val popupWebViews = mutableSetOf<WebView>()
    private val webViewDiagnostics = WebViewDiagnosticSession()

    private val pushPermissionHandler = Handler(Looper.getMainLooper())

    private lateinit var requestPushPermission: ActivityResultLauncher<String>

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("MainActivity", "onActivityResult: requestCode=$requestCode, resultCode=$resultCode")

        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                // PIN activity returned success
                Log.d("MainActivity", "PIN activity returned OK")

                // Mark that we're returning from PIN setup
                isReturningFromPinSetup = true

                userAuthenticatedWithPin = true

                data?.getBooleanExtra("pin_saved", false)
                if (data?.getStringExtra("auth_method") == "biometric" && !hasReachedWebReadyProxy) {
                    NativeSentryDiagnostics.biometricLifecycle("biometry_success_webview_not_ready", false)
                }
                // The delayed block below runs only if pinAuthenticationGeneration still has this
                // value, so any change in the 300 ms gap cancels it.
                val generation = pinAuthenticationGeneration

                pushPermissionHandler.postDelayed({
                    // The activity may be finishing or destroyed by the time this fires, and
                    // webView must not be touched then.
                    if (generation != pinAuthenticationGeneration || isFinishing || isDestroyed) {
                        return@postDelayed
                    }

                    try {
                        val currentUrl = webView.url

                        // A pending push navigation on a page that has already loaded forces a
                        // reload and skips the permission prompt for this round.
                        if (pendingPushNavigationUrl != null && currentUrl.isNullOrEmpty() == false && currentUrl != "about:blank") {
                            loadContent(force = true)
                            return@postDelayed
                        }
                        // An empty or blank page means the content was never loaded, so it is
                        // loaded now and the authorized state is set by hand.
                        if (currentUrl.isNullOrEmpty() || currentUrl == "about:blank") {
                            loadContent(force = true)
                            authorizedEventReceived = true
                            return@postDelayed
                        }
                        maybeAskPushPermissionOnFirstLaunch()
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error after PIN activity", e)
                        loadContent(force = true)
                        authorizedEventReceived = true
                    }
                }, 300)
            } else {
                // A non-OK result with the "logout" extra logs out through the web page. Any other
                // non-OK result counts as a cancel, and the finish happens in onPostResume.
                val cameFromPinLogout = data?.getBooleanExtra("logout", false) ?: false
                if (cameFromPinLogout) {
                    val traceId = LogoutDebug.newTraceId("pin_activity_result_logout")
                    LogoutDebug.log(
                        traceId,
                        "MainActivity.onActivityResult",
                        "logout requested from PinActivity -> performPinLogoutViaWeb()"
                    )
                    performPinLogoutViaWeb(traceId, "pin_activity_result")
                } else {
                    // PIN activity was canceled
                    finishAfterPinCancellation = true
                }
            }
        }
    }

    /**
     * Request POST_NOTIFICATIONS permission if needed and send FCM token to handler.
     * Handles Android 13+ permission flow and Android < 13 defaults.
     */
    fun requestPushPermissionIfNeeded() {
        // Below Android 13 there is no runtime notification permission, so the token is sent right
        // away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Log.d(logTagFcm, "Android < 13: notifications enabled by default, sending FCM token")
            sendFcmTokenToHandler()
            return
        }

        val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

        if (!granted) {
            if (pushPermissionDialogShownThisSession) {
                return
            }

            // The session flag is not set when the launch is skipped, so a later call can still
            // ask.
            if (!canLaunchActivityResult()) {
                Log.w(logTagFcm, "Skip POST_NOTIFICATIONS request: lifecycle is not active")
                return
            }

            // The flag is set before launching, so the dialog is asked for at most once per
            // session, even if the user dismisses it.
            pushPermissionDialogShownThisSession = true
            Log.d(logTagFcm, "Requesting POST_NOTIFICATIONS permission")
            requestPushPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            Log.d(logTagFcm, "Permission already granted, will send FCM token")
            sendFcmTokenToHandler()
        }
    }

    /**
     * Send empty FCM token to the WebView.
     */
    private fun sendEmptyFcmTokenToHandler() {
        sendFcmTokenPayloadToWebView(token = "")
    }

    private fun sendFcmTokenToHandler() {
        Log.d(logTagFcm, "Fetching FCM token via FirebaseMessaging.getInstance().token")
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.e(logTagFcm, "Failed to get FCM token", task.exception)
            }
            // A failed fetch still sends an empty token to both the WebView and the backend.
            val token = if (task.isSuccessful) task.result ?: "" else ""
            Log.d(logTagFcm, "FCM token fetched length=${token.length}")
            
            sendFcmTokenPayloadToWebView(token)

            try {
                FcmTokenSender.send(
                    this,
                    appConfig.apiBaseUrl ?: appConfig.webViewUrl,
                    token
                )
            } catch (e: Exception) {
                Log.e(logTagFcm, "Error sending token to backend", e)
            }
        }
    }

    private fun savePrevPushStatus(value: Boolean) {
        getSharedPreferences("konsol", MODE_PRIVATE)
            .edit()
            .putBoolean("prevPushStatus", value)
            .apply()
    }

    private fun sendFcmTokenPayloadToWebView(token: String) {
        // The outbound marker is true only during the synchronous postMessage. setTimeout(0)
        // clears it on the next tick, and the finally block clears it even if postMessage throws.
        val script = """
            (function() {
                var message = JSON.stringify({
                    action: "fcmToken",
                    payload: { token: "${escapeForJs(token)}" },
                    __konsolNativeSource: "android"
                });
                window.__KONSOL_ANDROID_OUTBOUND_MESSAGE__ = true;
                try {
                    window.postMessage(message, "*");
                } finally {
                    setTimeout(function() {
                        window.__KONSOL_ANDROID_OUTBOUND_MESSAGE__ = false;
                    }, 0);
                }
            })();
        """.trimIndent()

        // A token that arrives before webView is set up is dropped. It is not queued.
        if (::webView.isInitialized) {
            Log.d(logTagFcm, "Posting token to WebView via evaluateJavascript")
            webView.evaluateJavascript(script) { result -> Log.d(logTagFcm, "evaluateJavascript result: $result") }
        }
    }

    private fun maybeAskPushPermissionOnFirstLaunch() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Log.d(logTagFcm, "Android < 13: notifications enabled by default, sending FCM token")
            sendFcmTokenToHandler()
            return
        }

        val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

        if (granted) {
            savePrevPushStatus(true)
            sendFcmTokenToHandler()
            return
        }

        // A pending delayed request also blocks a new one, so only one runnable is ever queued.
        if (pushPermissionDialogShownThisSession || pendingPushPermissionRunnable != null) {
            return
        }

        pendingPushPermissionRunnable = Runnable {
            // The runnable clears its own reference first, so a new request can be scheduled after
            // it has run.
            pendingPushPermissionRunnable = null
            requestPushPermissionIfNeeded()
        }
        // This is cancelled in onPause, so the prompt never opens once the activity has paused.
        pushPermissionHandler.postDelayed(pendingPushPermissionRunnable!!, 120L)
    }

    private fun cancelPendingPushPermissionRequest() {
        pendingPushPermissionRunnable?.let(pushPermissionHandler::removeCallbacks)
        pendingPushPermissionRunnable = null
    }

    private fun canLaunchActivityResult(): Boolean {
        return !isFinishing &&
            !isActivityDestroyedCompat() &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    private fun isActivityDestroyedCompat(): Boolean {
        return isDestroyed
    }

    /**
     * Backslashes are escaped first, so the backslashes added later are not doubled. For example,
     * a"b becomes a\"b. "</" becomes "<\/", so the value cannot close a script tag.
     */
    private fun escapeForJs(value: String): String {
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("</", "<\\/")
    }

    internal fun redactUrlForLog(url: String?): String {
        if (url.isNullOrBlank()) {
            return "<empty>"
        }

        return try {
            val uri = Uri.parse(url)
            val scheme = uri.scheme
            val host = uri.host
            if (scheme.isNullOrBlank() || host.isNullOrBlank()) {
                "${scheme ?: "uri"}:<redacted>"
            } else {
                uri.buildUpon()
                    .encodedQuery(if (uri.query.isNullOrBlank()) null else "redacted")
                    .fragment(if (uri.fragment.isNullOrBlank()) null else "redacted")
                    .build()
                    .toString()
            }
        } catch (e: Exception) {
            "<redacted-url>"
        }
    }

    private fun shouldMirrorWebViewConsoleMessage(message: String): Boolean {
        // The match ignores case.
        val normalized = message.lowercase()
        return normalized.contains("[mobile-push-open]") ||
            normalized.contains("getpushopencontext") ||
            normalized.contains("pushopencontext") ||
            normalized.contains("pushopentracked") ||
            normalized.contains("device_notification_id")
    }

  override fun onDestroy() {
    nativeFeatureExtension?.onDestroy()
    nativeFeatureExtension = null
    isMainActivityResumed = false
    NativeSentryDiagnostics.webViewDestroyed(webViewDiagnostics)
    cancelWebReadyTimeout()
    cancelLegacyPageFinishedReadyFallback()
    cancelBlankScreenRetryFallback()
    pendingWebLogoutHandler.removeCallbacksAndMessages(null)
    pendingWebLogoutTimeoutRunnable = null
    pendingWebLogoutFinalizeScheduled = false
    cancelPendingPushPermissionRequest()
    
    // A pending file chooser must always get an answer. Null tells the WebView the choice was
    // cancelled.
    fileUploadCallback?.onReceiveValue(null)
    fileUploadCallback = null

    // The loop runs over a copy, so destroyWebView can change popupWebViews while it runs.
    popupWebViews.toList().forEach { popup ->
      destroyWebView(popup)
    }
    popupWebViews.clear()

    if (::webView.isInitialized) {
      destroyWebView(webView)
    }
    pendingRenderProcessRecoveryUrl = null
    // Clearing every handler acts as a backstop for anything the cancel calls above did not
    // remove.
    webReadyTimeoutHandler.removeCallbacksAndMessages(null)
    webReadyFallbackHandler.removeCallbacksAndMessages(null)
    blankScreenRetryFallbackHandler.removeCallbacksAndMessages(null)
    pushPermissionHandler.removeCallbacksAndMessages(null)
    super.onDestroy()
}

override fun onPause() {
    isMainActivityResumed = false
    cancelWebReadyTimeout()
    cancelBlankScreenRetryFallback()
    cancelPendingPushPermissionRequest()
    PinManager.saveLastExitTime(this)
    super.onPause()
}

    override fun onResume() {
        super.onResume()
        nativeFeatureExtension?.onResume()
        isMainActivityResumed = true
        // Render-process recovery takes priority. Web-ready monitoring resumes only when no
        // recovery ran.
        val recoveredRenderProcess = resumeDeferredRenderProcessRecovery()
        if (!recoveredRenderProcess) {
            resumeWebReadyMonitoringIfNeeded()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            // prevPushStatus defaults to false. It lets the token be sent once when permission is
            // granted outside the app, for example in system settings.
            val prevPushStatus = getSharedPreferences("konsol", MODE_PRIVATE)
                .getBoolean("prevPushStatus", false)
            Log.d(logTagFcm, "onResume: granted=$granted prevPushStatus=$prevPushStatus")
            if (granted && !prevPushStatus) {
                // The status is saved before sending, so later resumes do not send the token
                // again.
                savePrevPushStatus(true)
                sendFcmTokenToHandler()
            }
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        // The flag is cleared before finish() so the finish runs only once per cancellation.
        if (finishAfterPinCancellation) {
            finishAfterPinCancellation = false
            finish()
        }
    }

    private fun debugWebReadyTimeoutOverrideMs(): Long? = null

    private fun shouldUseWebReadyBridge(): Boolean = true

    private fun AppConfig.withDebugTestWebViewUrl(intent: Intent): AppConfig = this

    companion object
}

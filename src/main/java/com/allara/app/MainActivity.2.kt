package com.allara.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.Locale
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private var nativeFeatureExtension: NativeFeatureExtension? = null
    private var nativeFeatureBridgeAvailable = false
    private lateinit var inAppBrowserLauncher: ActivityResultLauncher<Intent>
    private var inAppBrowserOpen = false

    private lateinit var webView: WebView
    private lateinit var webReadyTimeoutHandler: Handler
    private lateinit var popupWebViews: MutableSet<WebView>
    private lateinit var appConfig: AppConfig
    private var postMessageHandler: PostMessageHandler? = null

    companion object

    private fun createPostMessageHandler(targetWebView: WebView): PostMessageHandler {
        return PostMessageHandler(
            activity = this,
            webView = targetWebView,
            onLoggedOut = { traceId, origin -> performLogout(traceId, origin) },
            onAuthorized = { handleAuthorized() },
            onUserName = { userName -> handleUserName(userName) },
            onWebBootstrapStarted = { handleWebBootstrapStarted() },
            onWebReady = { handleWebReady() },
            onWebBootstrapFailed = { handleWebBootstrapFailed() },
            onPinRequired = { handlePinRequired() },
            onPushOpenContextRequested = { handlePushOpenContextRequested() },
            onPushOpenTracked = { pushOpenId ->
                val confirmed = PushOpenContextStore.confirmTracked(this, pushOpenId)
                PushOpenDebug.log(
                    "MainActivity:pushOpenTracked ack_id=${pushOpenId ?: "none"} confirmed=$confirmed"
                )
            },
            onOpenUrl = { url ->
                if (!openInAppBrowser(url)) {
                    openUrlExternally(url)
                }
            }
        )
    }

    private fun installNativeFeatureBridge(targetWebView: WebView) {
        // Only the main WebView gets the bridge, so popup WebViews never receive it.
        if (targetWebView !== webView) return
        // Cleared first so that any early return below leaves the bridge marked unavailable.
        nativeFeatureBridgeAvailable = false
        val extension = nativeFeatureExtension ?: return
        val allowedOrigin = NativeFeatureOrigin.trustedOrigin(appConfig.webViewUrl) ?: return
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        runCatching {
            WebViewCompat.addWebMessageListener(
                targetWebView,
                "NativeFeatureBridge",
                setOf(allowedOrigin)
            ) { sourceWebView, message, sourceOrigin, isMainFrame, _ ->
                if (!isMainFrame || sourceWebView !== webView) return@addWebMessageListener
                if (!InAppBrowserPolicy.isSameOrigin(sourceOrigin.toString(), appConfig.webViewUrl)) {
                    return@addWebMessageListener
                }

                val data = message.data ?: return@addWebMessageListener
                // Messages over 128 * 1024 = 131072 characters are ignored before JSON parsing.
                if (data.length > 128 * 1024) return@addWebMessageListener
                val envelope = runCatching { JSONObject(data) }.getOrNull() ?: return@addWebMessageListener
                val action = envelope.optString("action")
                // Only actions the extension declares are dispatched, and a missing "action" reads
                // as "" from optString.
                if (action !in extension.actions) return@addWebMessageListener
                val payload = envelope.optJSONObject("payload") ?: return@addWebMessageListener

                runCatching { extension.handleMessage(action, payload) }
                    .onFailure { Log.w("NativeFeatures", "Native feature request was rejected") }
            }
            // Set only when addWebMessageListener returned without throwing.
            nativeFeatureBridgeAvailable = true
        }.onFailure { Log.w("NativeFeatures", "Secure native bridge is unavailable") }
    }

    internal fun emitNativeFeatureMessage(action: String, payload: JSONObject) {
        // Can be called before these lateinit fields are set, so it returns quietly instead of
        // throwing.
        if (!::webView.isInitialized || !::appConfig.isInitialized) return
        val currentWebView = webView
        val currentUrl = currentWebView.url ?: return
        if (!InAppBrowserPolicy.isSameOrigin(currentUrl, appConfig.webViewUrl)) return

        val messageJson = JSONObject()
            .put("action", action)
            .put("payload", payload)
            .put("__konsolNativeSource", "android")
            .toString()
        // JSONObject.quote turns the JSON into a JavaScript string literal, and the target origin
        // limits delivery to the page's own origin.
        val script = "window.postMessage(${JSONObject.quote(messageJson)}, window.location.origin);"

        // The WebView can be swapped or navigated away before this task runs, so identity and
        // origin are checked again.
        currentWebView.post {
            if (currentWebView !== webView) return@post
            val url = currentWebView.url ?: return@post
            if (!InAppBrowserPolicy.isSameOrigin(url, appConfig.webViewUrl)) return@post
            currentWebView.evaluateJavascript(script, null)
        }
    }

    private fun openInAppBrowser(url: String): Boolean {
        if (InAppBrowserPolicy.serviceForEntryUrl(url) == null) return false
        // While a browser is already open this still returns true, so the caller neither launches
        // a second one nor falls back to an external app.
        if (inAppBrowserOpen) return true
        val intent = InAppBrowserActivity.createIntent(this, url, appConfig.webViewUrl)
        // Set before launch so a repeated request in the same frame is absorbed by the check
        // above.
        inAppBrowserOpen = true
        inAppBrowserLauncher.launch(intent)
        return true
    }

    private fun openUrlExternally(url: String) {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return
        val scheme = uri.scheme
        // Schemes are compared in lowercase with Locale.ROOT, so "JavaScript:" is blocked the same
        // as "javascript:".
        if (scheme.isNullOrBlank() || scheme.lowercase(Locale.ROOT) in setOf(
                "javascript",
                "file",
                "content",
                "data",
                "about"
            )
        ) {
            return
        }

        try {
            // CATEGORY_BROWSABLE limits the target to activities that accept links opened from a
            // browser.
            startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.in_app_browser_no_handler, Toast.LENGTH_SHORT).show()
        }
    }

    private fun handlePushOpenContextRequested() {
        val pushContext = PushOpenContextStore.takeForWeb(this)
        val payloadJson = JSONObject()
        if (pushContext == null) {
            payloadJson.put("source", "regular")
            PushOpenDebug.log("MainActivity:send pushOpenContext source=regular")
        } else {
            payloadJson.put("source", "push")
            payloadJson.put(
                "device_notification_id",
                pushContext.deviceNotificationId.toLongOrNull() ?: pushContext.deviceNotificationId
            )
            payloadJson.put("opened_at", pushContext.openedAt)
            PushOpenDebug.log(
                "MainActivity:send pushOpenContext source=push device_notification_id=${pushContext.deviceNotificationId} opened_at=${pushContext.openedAt}"
            )
        }

        val messageJson = JSONObject()
            .put("action", "pushOpenContext")
            .put("payload", payloadJson)
            .put("__konsolNativeSource", "android")
            .toString()

        // The flag is cleared on a later task rather than right after postMessage, and this
        // message uses target "*" rather than the page origin.
        val script = """
            (function() {
                var message = ${JSONObject.quote(messageJson)};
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

        val currentWebView = webView
        currentWebView.post {
            webView.evaluateJavascript(script) { result ->
                PushOpenDebug.log("MainActivity:evaluateJavascript pushOpenContext result=${result ?: "null"}")
            }
        }
    }

    private fun attachFreshWebView(
        webViewContainer: FrameLayout = findViewById(R.id.webView),
        loadUrl: String?
    ) {
        // The new WebView is assigned before the old one is destroyed, so identity checks
        // elsewhere already reject the old instance.
        val previousWebView = if (::webView.isInitialized) webView else null
        val nextWebView = WebView(this)
        webView = nextWebView
        postMessageHandler = createPostMessageHandler(nextWebView)
        configureWebView(nextWebView)
        webViewContainer.addView(
            nextWebView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        // With no loadUrl, the configured start URL is reported.
        NativeSentryDiagnostics.webViewCreated(loadUrl ?: appConfig.webViewUrl)

        // The old view is removed only after the new one is in the container.
        previousWebView?.let { destroyWebView(it, webViewContainer) }

        // A null or blank loadUrl leaves the new WebView attached but empty.
        if (!loadUrl.isNullOrBlank()) {
            showLoader()
            // Runtime scripts are injected before loadUrl so they apply to the first page load.
            injectMobileRuntimeJavaScript(nextWebView)
            nextWebView.loadUrl(loadUrl)
        }
    }

    /**
     * Each step runs in its own runCatching so one failure does not skip destroy().
     */
    private fun destroyWebView(targetWebView: WebView, container: ViewGroup? = null) {
        runCatching {
            if (container != null) {
                container.removeView(targetWebView)
            } else {
                val parent = targetWebView.parent
                if (parent is ViewGroup) {
                    parent.removeView(targetWebView)
                }
            }
        }

        runCatching { targetWebView.stopLoading() }
        runCatching { targetWebView.webChromeClient = null }
        // A plain WebViewClient replaces the app's client so late callbacks no longer reach it.
        runCatching { targetWebView.webViewClient = WebViewClient() }
        runCatching { targetWebView.removeJavascriptInterface("AndroidPostMessage") }
        runCatching { targetWebView.removeJavascriptInterface("KonsolVpnBanner") }
        runCatching { targetWebView.removeAllViews() }
        runCatching { targetWebView.destroy() }.onFailure {
            Log.w("MainActivity", "Failed to destroy WebView", it)
        }
    }

    internal fun destroyPopupWebView(targetWebView: WebView) {
        if (!popupWebViews.contains(targetWebView)) return

        webReadyTimeoutHandler.post {
            // remove returns false once the view is gone, so repeated calls destroy it only once.
            if (popupWebViews.remove(targetWebView)) {
                destroyWebView(targetWebView)
            }
        }
    }

    private fun isProbablyEmulator(): Boolean {
        return Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.lowercase().contains("emulator") ||
            Build.FINGERPRINT.lowercase().contains("sdk_gphone") ||
            Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for x86") ||
            Build.MANUFACTURER.contains("Genymotion") ||
            Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic") ||
            Build.PRODUCT.contains("sdk") ||
            Build.PRODUCT.contains("emulator") ||
            Build.PRODUCT.contains("simulator")
    }
}

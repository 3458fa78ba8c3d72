package com.allara.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object

    lateinit var webView: WebView
    private lateinit var appConfig: AppConfig
    private lateinit var loadingOverlay: View
    private lateinit var webErrorOverlay: View
    private lateinit var webErrorContentScroll: ScrollView
    private lateinit var webErrorMessage: TextView
    private lateinit var webErrorDiagnosticCode: TextView
    private var lastFailedMainFrameUrl: String? = null
    private var nativeFeatureBridgeAvailable = false
    private var nativeFeatureExtension: NativeFeatureExtension? = null
    private var pendingWebLogoutTraceId: String? = null
    
    // Внедрение JavaScript для авторизации
    private fun injectAuthJavaScript() {
        // The runtime script is evaluated on every call, ahead of the bridge script.
        val mobileRuntimeScript = mobileRuntimeJavaScript(webView)
        webView.evaluateJavascript(mobileRuntimeScript, null)

        // The installed flag makes this script safe to evaluate more than once, so repeated
        // injections never stack console, message or postMessage hooks. Messages flagged with
        // __konsolNativeSource 'android' or the outbound global are never forwarded, so native
        // replies are not echoed back. A string payload is forwarded if it contains any action
        // name or 'postMessage:' as a substring. The postMessage wrapper forwards directly and
        // then sets the suppress flag, so the 'message' event fired by that same call is skipped
        // instead of being sent to Android a second time.
        val authScript = """
        (function() {
            if (window.__KONSOL_ANDROID_BRIDGE_INSTALLED__) {
                return;
            }
            window.__KONSOL_ANDROID_BRIDGE_INSTALLED__ = true;

            function isAndroidOutbound(data) {
                if (window.__KONSOL_ANDROID_OUTBOUND_MESSAGE__) return true;
                try {
                    var payload = typeof data === 'string' ? JSON.parse(data) : data;
                    return !!(payload && payload.__konsolNativeSource === 'android');
                } catch (e) {
                    return false;
                }
            }

            // Создаем функцию для отправки в Android
            var supportedNativeActions = {
                'authorized': true,
                'user_name': true,
                'logout': true,
                'getFCM': true,
                'fcmToken': true,
                'downloadUrl': true,
                'close-webview': true,
                'backPassword': true,
                'backPhone': true,
                'open-external-url': true,
                'webBootstrapStarted': true,
                'webReady': true,
                'webBootstrapFailed': true,
                'getPushOpenContext': true,
                'getLaunchSource': true,
                'pushOpenTracked': true,
                'pushOpenContextAck': true
            };

            function parseMessage(data) {
                if (typeof data !== 'string') return data;
                try {
                    return JSON.parse(data);
                } catch (e) {
                    return data;
                }
            }

            function readAction(data) {
                var payload = parseMessage(data);
                if (payload && typeof payload === 'object') return payload.action || 'none';
                if (typeof payload === 'string') return payload;
                return 'none';
            }

            function shouldForwardToAndroid(data) {
                if (isAndroidOutbound(data)) return false;
                var payload = parseMessage(data);

                if (payload && typeof payload === 'object') {
                    if (payload.action && supportedNativeActions[payload.action]) return true;
                    if (payload.downloadUrl || payload.url) return true;
                    return false;
                }

                if (typeof payload !== 'string') return false;

                if (supportedNativeActions[payload]) return true;
                if (payload.indexOf('postMessage:') !== -1) return true;
                for (var action in supportedNativeActions) {
                    if (payload.indexOf(action) !== -1) return true;
                }
                return false;
            }

            function sendToAndroid(data) {
                try {
                    if (!shouldForwardToAndroid(data)) {
                        return;
                    }
                    var jsonStr = typeof data === 'string' ? data : JSON.stringify(data);
                    if (window.AndroidPostMessage && typeof window.AndroidPostMessage.postMessage === 'function') {
                        window.AndroidPostMessage.postMessage(jsonStr);
                    }
                } catch (e) {}
            }
            
            // Переопределяем console.log для отладки
            var originalLog = console.log;
            console.log = function() {
                originalLog.apply(console, arguments);
                if (arguments[0] && typeof arguments[0] === 'string' && arguments[0].indexOf('postMessage:') !== -1) {
                    sendToAndroid(arguments[0]);
                }
            };
            
            // Слушаем сообщения
            window.addEventListener('message', function(event) {
                if (window.__KONSOL_ANDROID_SUPPRESS_NEXT_MESSAGE_EVENT__) {
                    window.__KONSOL_ANDROID_SUPPRESS_NEXT_MESSAGE_EVENT__ = false;
                    return;
                }
                if (event.data && shouldForwardToAndroid(event.data)) {
                    sendToAndroid(event.data);
                }
            });
            
            // Также слушаем custom события
            document.addEventListener('PostMessage', function(event) {
                if (event.detail && shouldForwardToAndroid(event.detail)) {
                    sendToAndroid(event.detail);
                }
            });
            
            // Перехватываем прямые вызовы postMessage
            if (typeof window.postMessage === 'function') {
                var originalPostMessage = window.postMessage;
                window.postMessage = function(message, targetOrigin) {
                    var forwardedToAndroid = false;
                    if (shouldForwardToAndroid(message)) {
                        sendToAndroid(message);
                        forwardedToAndroid = true;
                    }
                    if (originalPostMessage) {
                        if (forwardedToAndroid) {
                            window.__KONSOL_ANDROID_SUPPRESS_NEXT_MESSAGE_EVENT__ = true;
                        }
                        return originalPostMessage.call(this, message, targetOrigin);
                    }
                };
            }
            
            // Пытаемся отправить тестовое сообщение
        })();
        """.trimIndent()
        
        webView.evaluateJavascript(authScript, null)
    }

    private fun injectMobileRuntimeJavaScript(target: WebView = webView) {
        // appConfig is read when building the runtime script, so nothing is injected until it has
        // been set.
        if (!::appConfig.isInitialized) {
            return
        }
        target.evaluateJavascript(
            mobileRuntimeJavaScript(target),
            null
        )
    }

    private fun mobileRuntimeJavaScript(target: WebView): String {
        var script = buildString {
            append(DeviceManager.createInjectedJavaScript(this@MainActivity))
            append("\nwindow.nativeBridgeCapabilities = Object.assign({}, window.nativeBridgeCapabilities || {}, { vpnBanner: true });")
        }
        // Extra capabilities are added only for the main webView while the native bridge is
        // available. If either the extension or the trusted origin is missing, the base script
        // with vpnBanner alone is returned.
        if (target === webView && nativeFeatureBridgeAvailable) {
            val capabilities = nativeFeatureExtension?.capabilities ?: return script
            val trustedOrigin = NativeFeatureOrigin.trustedOrigin(appConfig.webViewUrl) ?: return script
            // The origin check runs inside the page, so pages from other origins do not receive
            // these capabilities, even though the script is injected there too.
            script += "\nif (window.location.origin === ${JSONObject.quote(trustedOrigin)}) { window.nativeBridgeCapabilities = Object.assign({}, window.nativeBridgeCapabilities || {}, $capabilities); }"
        }
        return script
    }

    /**
     * Without DOCUMENT_START_SCRIPT support this does nothing, and the page gets the runtime only
     * from later evaluateJavascript calls.
     */
    private fun installDocumentStartMobileRuntime(target: WebView) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            return
        }
        // Registration errors are swallowed and the page loads without the document-start runtime.
        runCatching {
            // The allowed-origin rule "*" matches every frame origin, so the capabilities block
            // relies on its own origin check.
            WebViewCompat.addDocumentStartJavaScript(
                target,
                mobileRuntimeJavaScript(target),
                setOf("*")
            )
        }
    }
    
    private fun showLoader() {
        if (!::loadingOverlay.isInitialized) return

        // Any running fade is cancelled first, so it cannot override the alpha or visibility set
        // here.
        if (loadingOverlay.visibility != View.VISIBLE) {
            try {
                loadingOverlay.animate().cancel()
            } catch (_: Exception) {}
            loadingOverlay.clearAnimation()
            loadingOverlay.alpha = 1f
            loadingOverlay.visibility = View.VISIBLE
        }
    }
    
    private fun hideLoader() {
        if (!::loadingOverlay.isInitialized) return

        if (loadingOverlay.visibility == View.VISIBLE) {
            try {
                loadingOverlay.animate().cancel()
            } catch (_: Exception) {}
            loadingOverlay.clearAnimation()
            loadingOverlay.alpha = 0f
            loadingOverlay.visibility = View.GONE
        }
    }

    private fun setupWebErrorOverlay() {
        if (!::webErrorOverlay.isInitialized) return

        findViewById<View?>(R.id.webErrorRetryButton)?.setOnClickListener {
            retryLastFailedWebLoad()
        }
        // This assumes webErrorDiagnosticCode is initialized whenever webErrorOverlay is.
        webErrorDiagnosticCode.setOnClickListener {
            val diagnosticCode = DeviceManager.getDiagnosticCode(this)
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(
                ClipData.newPlainText(
                    getString(R.string.diagnostic_code_label),
                    diagnosticCode,
                ),
            )
            Toast.makeText(this, R.string.diagnostic_code_copied, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showWebErrorOverlay(message: String, failedUrl: String?) {
        if (!::webErrorOverlay.isInitialized) return

        cancelBlankScreenRetryFallback()
        // Blank URLs and about:blank are not kept, so a retry then loads appConfig.webViewUrl
        // instead.
        lastFailedMainFrameUrl = failedUrl?.takeIf { it.isNotBlank() && it != "about:blank" }
        hideLoader()
        if (::webErrorMessage.isInitialized) {
            webErrorMessage.text = message
        }
        if (::webErrorDiagnosticCode.isInitialized) {
            webErrorDiagnosticCode.text = getString(
                R.string.diagnostic_code_value,
                DeviceManager.getDiagnosticCode(this),
            )
        }
        if (::webView.isInitialized) {
            // The webView stays transparent under the overlay until hideWebErrorOverlay or a retry
            // restores its alpha.
            webView.alpha = 0f
        }
        webErrorOverlay.clearAnimation()
        webErrorOverlay.alpha = 1f
        webErrorOverlay.visibility = View.VISIBLE
        webErrorOverlay.bringToFront()
        webErrorOverlay.requestFocus()
        if (::webErrorContentScroll.isInitialized) {
            // The scroll is posted so it runs after the new message has been laid out.
            webErrorContentScroll.post { webErrorContentScroll.scrollTo(0, 0) }
        }
    }

    private fun hideWebErrorOverlay() {
        if (!::webErrorOverlay.isInitialized) return

        webErrorOverlay.clearAnimation()
        webErrorOverlay.visibility = View.GONE
        webErrorOverlay.alpha = 0f
        // While a logout trace is pending, the webView is left transparent.
        if (::webView.isInitialized && pendingWebLogoutTraceId == null) {
            webView.alpha = 1f
        }
    }

    private fun retryLastFailedWebLoad() {
        if (!::webView.isInitialized) return
        val target = webView
        // appConfig must already be initialized here, because it supplies the fallback URL when no
        // failed URL was kept.
        val failedUrl = lastFailedMainFrameUrl ?: appConfig.webViewUrl

        cancelBlankScreenRetryFallback()
        hideWebErrorOverlay()
        showLoader()
        // The load is deferred until after the overlay is hidden and the loader is shown. Activity
        // state is checked again because the callback can run after finish or destroy.
        target.post {
            if (!isFinishing && !isActivityDestroyedCompat()) {
                // Unlike hideWebErrorOverlay, this restores full alpha even when a logout trace is
                // pending.
                target.alpha = 1f
                injectMobileRuntimeJavaScript()
                target.loadUrl(failedUrl)
            }
        }
    }
}

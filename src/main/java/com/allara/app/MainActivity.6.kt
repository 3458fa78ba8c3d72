package com.allara.app

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

class MainActivity : AppCompatActivity() {
    private val webBootstrapReadyTimeoutMs: Long
    private val blankScreenRetryWindowMs: Long
    private val blankScreenRetryFallbackMs: Long
    private val renderProcessGoneWindowMs: Long
    private val webViewDiagnostics: WebViewDiagnosticSession

    private lateinit var appConfig: AppConfig
    internal lateinit var webView: WebView
    private lateinit var webErrorOverlay: View

    private var authorizedEventReceived = false
    private var userAuthenticatedWithPin = false
    private var pendingWebLogoutTraceId: String? = null
    private var currentLoadId = 0
    private var currentLoadStartedAtMs: Long? = null
    private var currentWebReadyTimeoutMs: Long = 0L
    private var currentWebReadyTimeoutProfile: String? = null
    private var currentMainFrameLoadFailed = false
    private var currentPageFinished = false
    private var hasReachedWebReadyProxy = false
    private var waitsForWebReadyBridge = false
    private var webReadyTimeoutRunnable: Runnable? = null
    private var webReadyFallbackRunnable: Runnable? = null
    private var blankScreenRetryFallbackRunnable: Runnable? = null
    /**
     * Main-looper handler so the fallback touches views on the UI thread.
     */
    private val blankScreenRetryFallbackHandler = Handler(Looper.getMainLooper())
    private var lastBlankScreenRetryAtMs = 0L
    private var lastBlankScreenRetryUrl: String? = null
    private var renderProcessGoneCount = 0
    private var lastRenderProcessGoneAtMs = 0L
    private var pendingRenderProcessRecoveryUrl: String? = null
    private var isMainActivityResumed = false

    private fun handleWebBootstrapFailed() {
        // Bootstrap failure still marks the page ready so the loader does not stay up, but the
        // bridge flag stays set for diagnostics.
        waitsForWebReadyBridge = true
        val failedUrl = (if (::webView.isInitialized) webView.url else null) ?: appConfig.webViewUrl
        NativeSentryDiagnostics.webViewBootstrapFailed(failedUrl)
        markWebReady(source = "web_bootstrap_failed")
    }

    private fun markWebReady(source: String) {
        // Runs once per load: after the page is ready or the main frame has failed, later ready
        // signals are ignored.
        if (currentMainFrameLoadFailed || hasReachedWebReadyProxy) return
        hasReachedWebReadyProxy = true
        cancelWebReadyTimeout()
        cancelLegacyPageFinishedReadyFallback()
        cancelBlankScreenRetryFallback()
        val readyUrl = (if (::webView.isInitialized) webView.url else null) ?: appConfig.webViewUrl
        NativeSentryDiagnostics.webViewReady(
            readyUrl,
            currentLoadStartedAtMs?.let { startedAtMs ->
                System.currentTimeMillis() - startedAtMs
            },
            source,
        )
        // The flag is cleared first so the push permission prompt is tried once per authorized
        // event.
        if (authorizedEventReceived && userAuthenticatedWithPin) {
            authorizedEventReceived = false
            maybeAskPushPermissionOnFirstLaunch()
        }
        hideWebErrorOverlay()
        hideLoader()
    }

    private fun webReadyTimeoutDiagnostics(loadId: Int): Map<String, Any?> {
        val nowMs = System.currentTimeMillis()
        return mapOf(
            "timeout_profile" to currentWebReadyTimeoutProfile,
            "timeout_ms" to currentWebReadyTimeoutMs,
            "timeout_load_id" to loadId,
            "current_load_id" to currentLoadId,
            "load_duration_ms" to currentLoadStartedAtMs?.let { nowMs - it },
            "webview_progress" to (if (::webView.isInitialized) webView.progress else null),
            "webview_title" to (if (::webView.isInitialized) webView.title else null),
            "webview_ready_proxy" to hasReachedWebReadyProxy,
            "waits_for_web_ready_bridge" to waitsForWebReadyBridge,
            "page_finished" to currentPageFinished,
            "main_frame_load_failed" to currentMainFrameLoadFailed,
            "activity_lifecycle_state" to lifecycle.currentState.name,
            "pending_web_logout" to (pendingWebLogoutTraceId != null),
            "user_authenticated_with_pin" to userAuthenticatedWithPin,
            "authorized_event_received" to authorizedEventReceived,
        )
    }

    // A critical resource is a .js or .css file under /static/ on the web app's own host.
    private fun isCriticalWebAppResource(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val parsedUrl = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        // A config URL without a host makes every resource non-critical.
        val webAppHost = runCatching { Uri.parse(appConfig.webViewUrl).host }.getOrNull()
        if (webAppHost.isNullOrBlank() || parsedUrl.host.isNullOrBlank()) return false
        if (webAppHost != parsedUrl.host) return false

        // The path is lowercased so ".JS" or "/Static/" still match.
        val path = parsedUrl.path.orEmpty().lowercase(Locale.ROOT)
        return path.startsWith("/static/") && (path.endsWith(".js") || path.endsWith(".css"))
    }

    // Hosts that cannot be determined are treated as matching.
    private fun isCurrentWebViewHost(errorUrl: String?, currentUrl: String): Boolean {
        val errorHost = runCatching { Uri.parse(errorUrl).host }.getOrNull()
        if (errorHost.isNullOrBlank()) return true
        val currentHost = runCatching { Uri.parse(currentUrl).host }.getOrNull()
        if (currentHost.isNullOrBlank()) return true
        // Hosts are compared without regard to case.
        return errorHost.equals(currentHost, ignoreCase = true)
    }

    private fun captureNavigationFailureOnce(
        errorCode: Int?,
        description: String?,
        failedUrl: String?,
        isCriticalResource: Boolean = false,
    ) {
        // Reads webView.url directly, so webView must already be initialized.
        NativeSentryDiagnostics.webViewNavigationFailure(
            errorCode,
            description,
            failedUrl,
            webViewDiagnostics,
            webView.url,
            isCriticalResource,
        )
    }

    /**
     * Counts renderer crashes that follow each other within renderProcessGoneWindowMs of the
     * previous one; a longer gap restarts at 1. With a 60000 ms window, crashes at 0 s, 40 s and
     * 90 s count 1, 2, 3, and another at 200 s counts 1 again.
     */
    private fun trackRenderProcessGone(): Int {
        val nowMs = System.currentTimeMillis()
        renderProcessGoneCount =
            if (nowMs - lastRenderProcessGoneAtMs <= renderProcessGoneWindowMs) {
                renderProcessGoneCount + 1
            } else {
                1
            }
        lastRenderProcessGoneAtMs = nowMs
        return renderProcessGoneCount
    }

    private fun isWebViewRecoveryAllowedNow(): Boolean {
        // Recovery only runs while the activity is resumed and not finishing or destroyed.
        return isMainActivityResumed &&
            !isFinishing &&
            !isActivityDestroyedCompat()
    }

    private fun resumeDeferredRenderProcessRecovery(): Boolean {
        val recoveryUrl = pendingRenderProcessRecoveryUrl ?: return false
        if (!::webView.isInitialized || !isWebViewRecoveryAllowedNow()) return false

        // Cleared before reloading so the deferred recovery runs once; an early false return keeps
        // the URL for a later resume.
        pendingRenderProcessRecoveryUrl = null
        NativeSentryDiagnostics.webViewRecoveryAction(
            "reload_deferred",
            "render_process_gone_resume",
            recoveryUrl,
            renderProcessGoneCount,
        )
        hideWebErrorOverlay()
        showLoader()
        injectMobileRuntimeJavaScript(webView)
        webView.loadUrl(recoveryUrl)
        return true
    }

    private fun resumeWebReadyMonitoringIfNeeded() {
        // Nothing is rescheduled while a timer is pending, the load has ended or no load started,
        // or the error overlay is shown.
        if (
            !::webView.isInitialized ||
            webReadyTimeoutRunnable != null ||
            webReadyFallbackRunnable != null ||
            hasReachedWebReadyProxy ||
            currentMainFrameLoadFailed ||
            currentLoadStartedAtMs == null ||
            (::webErrorOverlay.isInitialized && webErrorOverlay.visibility == View.VISIBLE)
        ) {
            return
        }

        // A null or about:blank URL means there is no real page to watch.
        val currentUrl = webView.url?.takeIf { it != "about:blank" } ?: return
        // A finished page without the bridge only needs the page-finished fallback; otherwise the
        // full ready timeout applies.
        if (currentPageFinished && !waitsForWebReadyBridge) {
            scheduleLegacyPageFinishedReadyFallback(currentLoadId)
        } else {
            val timeoutMs = if (waitsForWebReadyBridge) {
                debugWebReadyTimeoutOverrideMs() ?: webBootstrapReadyTimeoutMs
            } else {
                initialWebReadyTimeoutMs(currentUrl)
            }
            scheduleWebReadyTimeout(currentLoadId, timeoutMs)
        }
    }

    private fun resetWebViewStateForRendererRecovery() {
        hasReachedWebReadyProxy = false
        waitsForWebReadyBridge = false
        currentMainFrameLoadFailed = false
        currentPageFinished = false
        // A null start time stops resumeWebReadyMonitoringIfNeeded from arming timers before a new
        // load begins.
        currentLoadStartedAtMs = null
        cancelWebReadyTimeout()
        cancelLegacyPageFinishedReadyFallback()
        cancelBlankScreenRetryFallback()
        cancelPendingPushPermissionRequest()
    }

    private fun recoverFromBlankScreenTimeout(targetUrl: String) {
        hideLoader()
        // A pending web logout owns navigation, so no reload or overlay is started here.
        if (pendingWebLogoutTraceId != null) {
            NativeSentryDiagnostics.webViewRecoveryAction(
                "skip_pending_logout",
                "blank_screen_timeout",
                targetUrl,
            )
            return
        }

        val nowMs = System.currentTimeMillis()
        // Only one automatic reload per URL within the retry window.
        val canAutoReload = lastBlankScreenRetryUrl != targetUrl ||
            nowMs - lastBlankScreenRetryAtMs > blankScreenRetryWindowMs

        // A page that already finished is not reloaded; the overlay is shown instead.
        val shouldAutoReload = ::webView.isInitialized && !currentPageFinished && canAutoReload

        NativeSentryDiagnostics.webViewRecoveryAction(
            if (shouldAutoReload) "reload" else "show_overlay",
            "blank_screen_timeout",
            targetUrl,
            if (canAutoReload) 1 else 2,
        )

        if (shouldAutoReload) {
            lastBlankScreenRetryUrl = targetUrl
            lastBlankScreenRetryAtMs = nowMs
            webView.post {
                // The activity may finish before the posted block runs.
                if (isFinishing || isActivityDestroyedCompat()) return@post
                showLoader()
                // Armed before reload so the overlay appears if the retry never becomes ready.
                scheduleBlankScreenRetryFallback(targetUrl)
                webView.reload()
            }
        } else {
            showWebErrorOverlay(getString(R.string.web_error_load_failed), targetUrl)
        }
    }

    private fun scheduleBlankScreenRetryFallback(targetUrl: String) {
        // Only one retry fallback is pending at a time.
        cancelBlankScreenRetryFallback()
        val runnable = Runnable {
            if (!hasReachedWebReadyProxy && !currentMainFrameLoadFailed) {
                showWebErrorOverlay(getString(R.string.web_error_load_failed), targetUrl)
            }
        }
        blankScreenRetryFallbackRunnable = runnable
        blankScreenRetryFallbackHandler.postDelayed(runnable, blankScreenRetryFallbackMs)
    }

    private fun cancelBlankScreenRetryFallback() {
        blankScreenRetryFallbackRunnable?.let { blankScreenRetryFallbackHandler.removeCallbacks(it) }
        blankScreenRetryFallbackRunnable = null
    }

    companion object
}

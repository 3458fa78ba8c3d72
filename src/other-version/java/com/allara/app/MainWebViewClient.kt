/*
 * Applies the app's navigation policy to the main WebView, tracks its load state and turns WebView
 * failures into error overlays and recovery steps. Main-frame URLs pass through mayLoadMainFrame
 * at every stage: URL loading, request interception, page start and finish, and HTTP errors.
 * Account-integration callback URLs are accepted only after a login URL for the same integration
 * has loaded. Load progress is recorded in shared fields on MainActivity, and its timers and
 * overlays are driven from there. A pending web logout changes how requests, page finishes and
 * errors are handled until it is finalized.
 */
package com.allara.app

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayInputStream

/**
 * WebView callbacks for one WebView. `target` can differ from activity.webView after a renderer
 * recovery, so most callbacks compare against activity.webView. The fixture values are used only
 * in shouldInterceptRequest to answer allowed main-frame requests with local HTML.
 */
internal class MainWebViewClient(
    private val activity: MainActivity,
    private val target: WebView,
    private val fixtureResponses: Bundle?,
    private val fixtureHtml: String?,
    private val fixtureUrl: String?,
) : WebViewClient() {
    @Volatile private var activeIntegration: InAppBrowserPolicy.AccountIntegration? = null

    /**
     * A null or disallowed URL is rejected. Allowed non-callback URLs pass. A callback URL passes
     * only if its integration equals activeIntegration, so while the field is null every callback
     * URL is refused.
     */
    private fun mayLoadMainFrame(url: String?): Boolean {
        if (url == null || !activity.isAllowedMainWebViewUrl(url)) return false
        val integration = InAppBrowserPolicy.integrationForCallbackUrl(url) ?: return true
        return integration == activeIntegration
    }

    /**
     * Does nothing for a WebView that is no longer the activity's current one. Otherwise it marks
     * the load as failed and cancels the ready timeout, so the blocked-navigation overlay is not
     * replaced by a later timeout result.
     */
    private fun showBlockedNavigation() {
        if (target !== activity.webView) return
        activity.currentMainFrameLoadFailed = true
        activity.hasReachedWebReadyProxy = false
        activity.cancelWebReadyTimeout()
        activity.showWebErrorOverlay(
            activity.getString(R.string.in_app_browser_navigation_blocked),
            null,
            true,
        )
    }

    /**
     * Returns true to cancel the WebView's own load. A pending-logout redirect is checked first
     * and wins over every policy decision that follows.
     */
    private fun handleMainFrameNavigation(url: String, hasGesture: Boolean): Boolean {
        if (activity.handlePendingWebLogoutPlainLoginRedirect(Uri.parse(url), "shouldOverrideUrlLoading")) return true
        if (mayLoadMainFrame(url)) {
            // Remembering the integration here lets its callback URL pass mayLoadMainFrame later
            // in the same flow.
            InAppBrowserPolicy.integrationForLoginUrl(url)?.let { activeIntegration = it }
            return false
        }
        // A callback URL that failed the check belongs to a different integration, or none is
        // active; it is blocked rather than opened anywhere else.
        if (InAppBrowserPolicy.integrationForCallbackUrl(url) != null) {
            showBlockedNavigation()
            return true
        }

        // target.url is still the page the navigation starts from, so the external-open decision
        // depends on the source page, not the destination.
        val currentUrl = target.url
        if (target === activity.webView && activity.isAllowedMainWebViewUrl(currentUrl)) {
            val trustedApp = activity.isTrustedAppUrl(currentUrl)
            if (trustedApp && activity.openInAppBrowser(url)) return true
            // && binds tighter than ||, so a user gesture alone is enough for any scheme. Without
            // one, only http(s) targets from trusted app pages go out. For example, a tap on a
            // mailto: link opens externally, while a script redirect from an untrusted page is
            // blocked.
            if (hasGesture || trustedApp && Uri.parse(url).scheme in setOf("https", "http")) {
                activity.openUrlExternally(url)
                return true
            }
        }
        showBlockedNavigation()
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val webRequest = request ?: return false
        // Subframe navigations skip the main-frame policy. Returning true cancels schemes outside
        // this set: a subframe loading https proceeds, while one loading a custom scheme is
        // cancelled.
        if (!webRequest.isForMainFrame) return webRequest.url.scheme !in setOf("https", "http", "about", "data", "blob")
        return handleMainFrameNavigation(webRequest.url.toString(), webRequest.hasGesture())
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Older WebViews pass no gesture information, so external opening depends only on the
        // trusted-page rule. A null URL is cancelled.
        return url?.let { handleMainFrameNavigation(it, hasGesture = false) } ?: true
    }

    /**
     * Answers blocked main-frame requests itself and serves fixture HTML. For every request, it
     * also watches for the session call that ends a pending web logout.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        if (request?.isForMainFrame == true) {
            val url = request.url.toString()
            // An empty 403 response takes the place of the page, so a disallowed main-frame URL
            // never goes to the network even if earlier checks were bypassed.
            if (!mayLoadMainFrame(url)) return WebResourceResponse(
                "text/plain",
                "UTF-8",
                403,
                "Forbidden",
                emptyMap(),
                ByteArrayInputStream(ByteArray(0)),
            )
            // The Bundle is looked up by the exact URL string first. fixtureHtml is used only when
            // the URL equals fixtureUrl exactly. This code is reached only for main-frame URLs
            // that passed the policy check.
            val html = fixtureResponses?.getString(url) ?: fixtureHtml.takeIf { url == fixtureUrl }
            if (html != null) {
                return WebResourceResponse(
                    "text/html",
                    "UTF-8",
                    ByteArrayInputStream(html.toByteArray(Charsets.UTF_8)),
                )
            }
        }

        // This check applies to subresource requests as well, since fetch calls to the session
        // endpoint are not main-frame loads.
        val traceId = activity.pendingWebLogoutTraceId
        if (traceId != null) {
            val url = request?.url?.toString().orEmpty()
            val apiBase = activity.appConfig.apiBaseUrl
            val trustedBase = apiBase?.let { NativeFeatureOrigin.trustedOrigin(it) }
            // False whenever the API base URL is missing or trustedOrigin yields null for it.
            val sameBaseOrigin = trustedBase != null && NativeFeatureOrigin.trustedOrigin(url) == trustedBase
            val path = request?.url?.path
            // A path ending in /device/session counts only from a trusted app URL or from the API
            // base origin. Each matching request schedules finalization with a 1500 ms delay.
            if (path?.endsWith("/device/session") == true && (activity.isTrustedAppUrl(url) || sameBaseOrigin)) {
                // When no origin was recorded, the same default label is used as in onPageFinished
                // and onReceivedError.
                val origin = activity.pendingWebLogoutOrigin ?: "pin_activity_result"
                LogoutDebug.log(
                    traceId,
                    "MainActivity.shouldInterceptRequest",
                    "pendingWebLogout=true saw request method=${request?.method} url=$url -> schedule finalize",
                )
                activity.schedulePendingWebLogoutFinalize(traceId, origin, "saw:/device/session", 1500L)
            }
        }
        // The default WebViewClient result is null, which lets WebView load the request normally.
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * Resets per-load state and starts the web-ready timeout for each allowed main-frame load.
     * Blocked pages are stopped before any of that happens.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (view !== activity.webView) return
        if (!mayLoadMainFrame(url)) {
            view?.stopLoading()
            // Blank and about:blank starts are stopped silently, so an empty page does not raise
            // the blocked overlay.
            if (url.isNullOrBlank() || url == "about:blank") return
            showBlockedNavigation()
            return
        }

        val pageUrl = url ?: activity.appConfig.webViewUrl
        // On non-callback pages the field is overwritten with integrationForLoginUrl's result, so
        // moving on from the login page replaces the remembered integration. Callback pages keep
        // it, so a reload of the callback still matches.
        if (InAppBrowserPolicy.integrationForCallbackUrl(pageUrl) == null) {
            activeIntegration = InAppBrowserPolicy.integrationForLoginUrl(pageUrl)
        }
        // If the pending-logout handler takes the redirect, the load is stopped and none of the
        // per-load state below is reset.
        if (activity.handlePendingWebLogoutPlainLoginRedirect(url?.let(Uri::parse), "onPageStarted")) {
            view?.stopLoading()
            return
        }
        // These flags describe only the current load, so they are cleared before the new id is
        // issued.
        activity.hasReachedWebReadyProxy = false
        activity.waitsForWebReadyBridge = false
        activity.currentMainFrameLoadFailed = false
        activity.currentPageFinished = false
        activity.cancelLegacyPageFinishedReadyFallback()
        // Each start gets a new id. The id is passed to scheduleWebReadyTimeout and to the
        // page-finished fallback, which ties those timers to this load.
        activity.currentLoadId += 1
        activity.currentLoadStartedAtMs = System.currentTimeMillis()
        NativeSentryDiagnostics.webViewLoadStarted(pageUrl, activity.webViewDiagnostics)
        NativeSentryDiagnostics.webViewPageStarted(pageUrl)
        activity.scheduleWebReadyTimeout(
            activity.currentLoadId,
            activity.initialWebReadyTimeoutMs(pageUrl),
        )
        // While a web logout is pending, an overlay that is already showing stays in place.
        if (activity.pendingWebLogoutTraceId == null) activity.hideWebErrorOverlay()
        activity.showLoader()
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        // The runtime script is injected as soon as a trusted page is visible. onPageFinished
        // injects it again unless the load failed or a logout is pending.
        if (view === activity.webView && activity.isTrustedAppUrl(url)) {
            activity.injectMobileRuntimeJavaScript(target)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (view !== activity.webView) return
        // Blocked pages return before currentPageFinished is set, so they never count as finished.
        if (!mayLoadMainFrame(url)) return

        activity.currentPageFinished = true
        val pageUrl = url ?: view?.url ?: activity.appConfig.webViewUrl
        // Null when no start time was recorded for this load.
        val loadDurationMs = activity.currentLoadStartedAtMs?.let { System.currentTimeMillis() - it }
        NativeSentryDiagnostics.webViewPageFinished(pageUrl, loadDurationMs)
        // A failed load keeps its error overlay: both ready timers are cancelled and no script is
        // injected.
        if (activity.currentMainFrameLoadFailed) {
            activity.cancelWebReadyTimeout()
            activity.cancelLegacyPageFinishedReadyFallback()
            return
        }

        // During a pending logout, the page finish never injects the script or schedules the ready
        // fallback.
        val logoutTraceId = activity.pendingWebLogoutTraceId
        if (logoutTraceId != null) {
            val origin = activity.pendingWebLogoutOrigin ?: "pin_activity_result"
            val targetUrl = activity.pendingWebLogoutTargetUrl
            LogoutDebug.log(
                logoutTraceId,
                "MainActivity.onPageFinished",
                "pendingWebLogout=true stage=${activity.pendingWebLogoutStage} url=$url target=$targetUrl",
            )
            // Stage 0 becomes 1 on the first finish of a /mobile/logout page. A 3500 ms timeout is
            // posted only if none is pending, so repeated finishes do not stack timeouts.
            if (url.orEmpty().contains("/mobile/logout") && activity.pendingWebLogoutStage == 0) {
                activity.pendingWebLogoutStage = 1
                if (activity.pendingWebLogoutTimeoutRunnable == null) {
                    val timeoutRunnable = Runnable {
                        // If the logout trace was cleared or replaced in the meantime, the
                        // runnable does nothing. onReceivedError clears it and also removes the
                        // callback.
                        if (activity.pendingWebLogoutTraceId != logoutTraceId) return@Runnable
                        LogoutDebug.log(
                            logoutTraceId,
                            "MainActivity.performPinLogoutViaWeb",
                            "timeout after /mobile/logout -> finalizeLogoutAfterWebLogout()",
                        )
                        // Pending-logout state is cleared before finalizing, so any callback that
                        // arrives afterwards sees no logout in progress.
                        activity.pendingWebLogoutTraceId = null
                        activity.pendingWebLogoutOrigin = null
                        activity.pendingWebLogoutTargetUrl = null
                        activity.pendingWebLogoutStage = 0
                        activity.pendingWebLogoutFinalizeScheduled = false
                        activity.pendingWebLogoutTimeoutRunnable = null
                        activity.finalizeLogoutAfterWebLogout(logoutTraceId, origin, "timeout")
                    }
                    activity.pendingWebLogoutTimeoutRunnable = timeoutRunnable
                    activity.pendingWebLogoutHandler.postDelayed(timeoutRunnable, 3500L)
                }
            }
            return
        }

        if (activity.isTrustedAppUrl(url)) activity.injectMobileRuntimeJavaScript(target)
        // The fallback is tied to the current load id from onPageStarted.
        activity.scheduleLegacyPageFinishedReadyFallback(activity.currentLoadId)
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        Log.e("WebViewErrorLegacy", "code=$errorCode, desc=$description, url=${activity.redactUrlForLog(failingUrl)}")
        activity.currentMainFrameLoadFailed = true
        activity.hasReachedWebReadyProxy = false
        activity.cancelWebReadyTimeout()
        activity.showWebErrorOverlay(
            message = activity.mapWebLoadError(errorCode, description),
            failingUrl = failingUrl ?: view?.url ?: activity.appConfig.webViewUrl,
        )
        activity.captureNavigationFailureOnce(errorCode, description, failingUrl)
        activity.nativeFeatureExtension?.onWebViewNetworkError("hrm_cabinet", errorCode)
    }

    /**
     * With a logout pending, any error, main-frame or not, ends the logout at once. The pending
     * timeout is removed so finalization runs only once from here.
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        val logoutTraceId = activity.pendingWebLogoutTraceId
        if (logoutTraceId != null) {
            val origin = activity.pendingWebLogoutOrigin ?: "pin_activity_result"
            val targetUrl = activity.pendingWebLogoutTargetUrl
            LogoutDebug.log(
                logoutTraceId,
                "MainActivity.onReceivedError",
                "pendingWebLogout=true isMainFrame=${request?.isForMainFrame ?: false} url=${activity.redactUrlForLog(request?.url?.toString())} target=${activity.redactUrlForLog(targetUrl)} -> finalizeLogoutAfterWebLogout(error)",
            )
            activity.pendingWebLogoutTraceId = null
            activity.pendingWebLogoutOrigin = null
            activity.pendingWebLogoutTargetUrl = null
            activity.pendingWebLogoutStage = 0
            activity.pendingWebLogoutFinalizeScheduled = false
            activity.pendingWebLogoutTimeoutRunnable?.let { activity.pendingWebLogoutHandler.removeCallbacks(it) }
            activity.pendingWebLogoutTimeoutRunnable = null
            activity.finalizeLogoutAfterWebLogout(logoutTraceId, origin, "onReceivedError")
            return
        }

        val isMainFrame = request?.isForMainFrame ?: false
        val failingUrl = request?.url?.toString()
        val errorCode = error?.errorCode
        val description = error?.description?.toString()
        Log.e(
            "WebViewError",
            "code=$errorCode, desc=$description, url=${activity.redactUrlForLog(failingUrl)}, isMainFrame=$isMainFrame",
        )
        // A main-frame error cancels the blank-screen retry as well as the ready timeout before
        // the overlay is shown.
        if (isMainFrame) {
            activity.nativeFeatureExtension?.onWebViewNetworkError("hrm_cabinet", errorCode)
            activity.currentMainFrameLoadFailed = true
            activity.hasReachedWebReadyProxy = false
            activity.cancelWebReadyTimeout()
            activity.cancelBlankScreenRetryFallback()
            activity.captureNavigationFailureOnce(errorCode, description, failingUrl ?: view?.url ?: activity.appConfig.webViewUrl)
            activity.showWebErrorOverlay(
                message = activity.mapWebLoadError(errorCode, description),
                failingUrl = failingUrl ?: view?.url ?: activity.appConfig.webViewUrl,
            )
            return
        }
        // A subresource error fails the page only for a critical resource that fails before
        // web-ready is reached. Later or non-critical failures are only logged. The overlay shows
        // the page URL, not the resource URL.
        if (
            activity.isCriticalWebAppResource(failingUrl) &&
            !activity.hasReachedWebReadyProxy
        ) {
            activity.nativeFeatureExtension?.onWebViewNetworkError("hrm_cabinet", errorCode)
            activity.currentMainFrameLoadFailed = true
            activity.hasReachedWebReadyProxy = false
            activity.cancelWebReadyTimeout()
            activity.cancelBlankScreenRetryFallback()
            activity.captureNavigationFailureOnce(
                errorCode,
                description,
                failingUrl ?: view?.url ?: activity.appConfig.webViewUrl,
                true,
            )
            activity.showWebErrorOverlay(
                message = activity.mapWebLoadError(errorCode, description),
                failingUrl = view?.url ?: activity.appConfig.webViewUrl,
            )
        }
    }

    /**
     * The SSL error is reported first. Then the request is either allowed, in the debug emulator
     * case, or cancelled, and an overlay appears only for errors on the WebView's own host.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        val failingUrl = error?.url ?: view?.url ?: activity.appConfig.webViewUrl
        // This may be null. It is kept separate from failingUrl so the host comparison does not use
        // the fallback.
        val sslErrorUrl = error?.url
        val webViewUrl = view?.url ?: activity.appConfig.webViewUrl
        val sameHost = activity.isCurrentWebViewHost(sslErrorUrl, webViewUrl)
        NativeSentryDiagnostics.webViewSslError(error?.primaryError, failingUrl, sameHost, activity.webViewDiagnostics)
        // Only debug builds on API 24 or lower running on a probable emulator proceed past the
        // certificate error.
        if (BuildConfig.DEBUG && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N && activity.isProbablyEmulator()) {
            handler?.proceed()
            return
        }

        handler?.cancel()
        if (sameHost) activity.nativeFeatureExtension?.onWebViewNetworkError("hrm_cabinet", null, true)
        // A certificate error from another host is cancelled and logged but leaves the page state
        // alone. runCatching turns a failed host parse into null.
        if (!sameHost) {
            Log.w(
                "WebViewError",
                "Blocked third-party SSL error host=${runCatching { Uri.parse(error?.url).host }.getOrNull()} code=${error?.primaryError}",
            )
            return
        }
        activity.currentMainFrameLoadFailed = true
        activity.hasReachedWebReadyProxy = false
        activity.cancelWebReadyTimeout()
        activity.hideLoader()
        activity.showWebErrorOverlay(
            message = activity.getString(R.string.web_error_secure_connection),
            failingUrl = failingUrl,
        )
    }

    /**
     * Replaces the dead WebView with a fresh one. Whether the fresh view reloads at once, shows an
     * overlay, or waits for resume depends on foreground state and on the recovery attempt count.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        val candidateUrl = runCatching { view?.url }.getOrNull()
        // The current URL is reused only if it passes the policy and is not a callback URL, since
        // a one-time callback would not survive a reload. Otherwise the configured start URL is
        // used.
        val failingUrl = if (
            candidateUrl != null &&
            mayLoadMainFrame(candidateUrl) &&
            InAppBrowserPolicy.integrationForCallbackUrl(candidateUrl) == null
        ) {
            candidateUrl
        } else {
            activity.appConfig.webViewUrl
        }
        val didCrash = detail?.didCrash()
        val recoveryAttempt = activity.trackRenderProcessGone()
        val foreground = activity.isWebViewRecoveryAllowedNow()
        // For example, with a limit of 2, attempts 1 and 2 in the foreground reload immediately.
        // Attempt 3 recreates the WebView without loading anything and shows the load-failed
        // overlay.
        val reloadImmediately = foreground && recoveryAttempt <= activity.maxImmediateRenderProcessRecoveries
        val action = when {
            reloadImmediately -> "recreate_and_reload"
            !foreground -> "recreate_deferred_until_resume"
            else -> "recreate_without_reload"
        }
        // The URL is kept for later only when recovery is deferred to resume. In every other case
        // it is cleared.
        activity.pendingRenderProcessRecoveryUrl = failingUrl.takeIf { !foreground }
        NativeSentryDiagnostics.webViewRenderProcessGone(didCrash, failingUrl, activity.webViewDiagnostics)
        NativeSentryDiagnostics.webViewRecoveryAction(action, "render_process_gone", failingUrl, recoveryAttempt, didCrash)
        Log.w(
            "MainActivity",
            "WebView render process gone; didCrash=$didCrash url=$failingUrl attempt=$recoveryAttempt foreground=$foreground action=$action",
        )

        // State is reset synchronously. The fresh WebView is attached on the UI thread and
        // receives a URL only when reloading immediately.
        activity.resetWebViewStateForRendererRecovery()
        activity.runOnUiThread {
            activity.attachFreshWebView(initialUrl = if (reloadImmediately) failingUrl else null)
            if (foreground && !reloadImmediately) {
                activity.showWebErrorOverlay(
                    activity.getString(R.string.web_error_load_failed),
                    failingUrl,
                )
            } else if (!foreground) {
                activity.hideLoader()
            }
        }
        // Returning true keeps the app alive; a fresh WebView replaces the dead renderer.
        return true
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        // Only main-frame responses with status 400 or above are handled here.
        if (request?.isForMainFrame != true) return
        val statusCode = errorResponse?.statusCode ?: return
        if (statusCode < 400) return

        val failingUrl = request.url?.toString() ?: view?.url ?: activity.appConfig.webViewUrl
        // A disallowed URL shows the blocked overlay instead of the HTTP error.
        if (!mayLoadMainFrame(failingUrl)) {
            showBlockedNavigation()
            return
        }
        val isHelpCenterOrCallbackPage = InAppBrowserPolicy.isHelpCenterUrl(failingUrl) ||
            InAppBrowserPolicy.integrationForCallbackUrl(failingUrl) != null
        // A 5xx always fails the load. A 4xx fails it only on help-center or callback pages: a 404
        // there shows the overlay, while a 404 elsewhere is only reported.
        if (statusCode >= 500 || isHelpCenterOrCallbackPage) {
            activity.currentMainFrameLoadFailed = true
            activity.hasReachedWebReadyProxy = false
            activity.cancelWebReadyTimeout()
            NativeSentryDiagnostics.webViewHttpError(
                statusCode,
                failingUrl,
                activity.webViewDiagnostics,
            )
            activity.showWebErrorOverlay(
                activity.getString(R.string.web_error_http_status, statusCode),
                failingUrl,
            )
        } else {
            NativeSentryDiagnostics.webViewHttpError(
                statusCode,
                failingUrl,
                activity.webViewDiagnostics,
            )
        }
    }
}

package com.allara.app

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class PopupWebViewClient(
    private val activity: MainActivity,
    private val popup: WebView,
    private val opener: WebView,
    private val isUserGesture: Boolean,
) : WebViewClient() {
    private fun routePopup(requestedUrl: String?) {
        if (!activity.popupWebViews.contains(popup)) return
        if (requestedUrl.isNullOrBlank() || requestedUrl == "about:blank") return
        val openerUrl = opener.url
        // Popups from another WebView or a disallowed page are not routed, only destroyed.
        val hasTrustedOpener =
            opener == activity.webView && activity.isAllowedMainWebViewUrl(openerUrl)
        if (hasTrustedOpener) {
            when {
                activity.isTrustedAppUrl(requestedUrl) || InAppBrowserPolicy.isBankIdUrl(requestedUrl) ->
                    activity.loadMainWebViewUrl(requestedUrl)

                activity.isTrustedAppUrl(openerUrl) && activity.openInAppBrowser(requestedUrl) -> Unit

                // Without a user gesture, only https links from a trusted app page leave the app.
                isUserGesture || (
                    activity.isTrustedAppUrl(openerUrl) &&
                        Uri.parse(requestedUrl).scheme == "https"
                    ) -> activity.openUrlExternally(requestedUrl)

                else -> Unit
            }
        }
        // Reached on every path, so a popup never outlives its first real navigation.
        activity.destroyPopupWebView(popup)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (request?.isForMainFrame == true) {
            routePopup(request.url.toString())
        }
        // Always true: the popup never loads anything itself, and subframe requests are dropped
        // unrouted.
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        routePopup(url)
        return true
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Any load that got past shouldOverrideUrlLoading is stopped and the popup destroyed.
        if (url != "about:blank") {
            view?.stopLoading()
            activity.destroyPopupWebView(popup)
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        val pageUrl = runCatching { view?.url }.getOrNull()
        NativeSentryDiagnostics.webViewRecoveryAction(
            action = "destroy_popup",
            reason = "render_process_gone",
            pageUrl = pageUrl,
            crash = detail?.didCrash(),
        )
        activity.destroyPopupWebView(view ?: popup)
        return true
    }
}

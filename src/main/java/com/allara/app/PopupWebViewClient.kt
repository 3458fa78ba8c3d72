/*
 * Stops a popup WebView from showing pages itself: a real navigation is sent to the browser or the
 * main WebView, and the popup is destroyed. Both shouldOverrideUrlLoading variants return true, so
 * the popup never loads the URL. onPageStarted destroys the popup for any page other than
 * about:blank. A crashed renderer is reported before the popup is destroyed.
 */
package com.allara.app

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class PopupWebViewClient(
    private val activity: MainActivity,
    private val popup: WebView,
    private val baseHost: String?,
) : WebViewClient() {
    private fun routePopup(requestedUrl: String?) {
        if (!activity.popupWebViews.contains(popup)) return
        // Skipping about:blank keeps the blank first page of a new window from closing it.
        if (requestedUrl.isNullOrBlank() || requestedUrl == "about:blank") return
        // Routed as onCreateWindow routes a tapped link: the in-app browser, outside for another
        // scheme or host, else the main WebView.
        if (!MainActivity.openInBrowserOrWebView(activity, baseHost, requestedUrl)) {
            activity.webView.loadUrl(requestedUrl)
        }
        activity.destroyPopupWebView(popup)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Subframe navigations are swallowed without closing the popup.
        if (request?.isForMainFrame == true) {
            routePopup(request.url.toString())
        }
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        routePopup(url)
        return true
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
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
            url = pageUrl,
            didCrash = detail?.didCrash(),
        )
        activity.destroyPopupWebView(view ?: popup)
        // Returning true tells WebView that the crash was handled, so the app process is not
        // killed.
        return true
    }
}

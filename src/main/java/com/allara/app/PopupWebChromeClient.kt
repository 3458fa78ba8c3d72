/*
 * Sends a popup's window.close to MainActivity.destroyPopupWebView, using the popup this client
 * was built for when WebView passes no window.
 */
package com.allara.app

import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * A popup's window.close destroys it.
 */
internal class PopupWebChromeClient(
    private val activity: MainActivity,
    private val popup: WebView,
) : WebChromeClient() {
    override fun onCloseWindow(window: WebView?) {
        activity.destroyPopupWebView(window ?: popup)
    }
}

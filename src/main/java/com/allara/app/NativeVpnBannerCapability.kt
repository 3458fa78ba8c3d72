/*
 * Exposed to page JavaScript, isManaged always returns true.
 */
package com.allara.app

import android.webkit.JavascriptInterface

internal object NativeVpnBannerCapability {
    @JavascriptInterface
    fun isManaged(): Boolean = true
}

/*
 * Tags each logout step with a trace id in the debug log so related lines can be matched. Only id
 * prefixes and lengths, and cookie names, are logged.
 */
package com.allara.app

import android.util.Log
import android.webkit.CookieManager
import java.util.UUID

/**
 * Logout trace logging. Ids are shown by their first characters and length, cookies by name.
 */
internal object LogoutDebug {
    private const val TAG = "LogoutDebug"

    /**
     * For example, the prefix "logout" gives "logout-" followed by the first eight characters of a
     * random UUID.
     */
    fun newTraceId(prefix: String): String = "$prefix-${UUID.randomUUID().toString().take(8)}"

    fun log(traceId: String, caller: String, message: String) {
        Log.d(TAG, "[$traceId] $caller: $message")
    }

    fun idSummary(id: String?): String {
        if (id.isNullOrEmpty()) return "<none>"
        // For example, "abcdef123" becomes "abcd...(len=9)".
        return "${id.take(4)}...(len=${id.length})"
    }

    fun cookieSummary(url: String?): String {
        // Any failure reaching CookieManager counts as no cookies. For example, "a=1; b=2" gives
        // count=2 names=[a, b].
        val cookies = runCatching { CookieManager.getInstance().getCookie(url) }.getOrNull()
        if (cookies.isNullOrBlank()) return "none"
        val names = cookies.split(";").map { it.substringBefore("=").trim() }.filter { it.isNotEmpty() }
        return "count=${names.size} names=$names"
    }
}

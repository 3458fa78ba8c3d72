/*
 * Holds five strings describing a WebView error and turns them into an ordered fingerprint list.
 */
package com.allara.app

internal data class WebViewErrorGroup(
    val family: String,
    val reason: String,
    val scope: String,
    val resource: String,
    val party: String,
) {
    /**
     * Fixed order behind the "webview-v3" prefix, so equal fields and applicationId give equal
     * lists.
     */
    fun fingerprint(applicationId: String): List<String> =
        listOf("webview-v3", applicationId, family, reason, scope, resource, party)
}

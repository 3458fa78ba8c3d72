/*
 * Recognises https VIEW intents that carry a host and tells whether a link points at the master
 * host. It turns the link's path into a web-view URL by passing it to PushNavigationResolver as a
 * "path" extra.
 */
package com.allara.app

import android.content.Intent
import android.net.Uri

/**
 * https links to the web app's host that open MainActivity (its manifest intent-filter).
 */
internal object SmsAppLinkResolver {

    fun isAppLinkIntent(intent: Intent?): Boolean {
        val data = intent?.data ?: return false
        // All three must hold, so an http link or one without a host is not treated as an app
        // link.
        return intent.action == Intent.ACTION_VIEW &&
            data.scheme == "https" &&
            !data.host.isNullOrBlank()
    }

    /**
     * A link to the master deployment's host; MainActivity reloads its config for it.
     */
    fun isDebugMasterLink(uri: Uri?): Boolean {
        val host = uri?.host ?: return false
        // The host comparison ignores letter case.
        return host.equals(Uri.parse(ConfigManager.MASTER_WEB_VIEW_URL).host, ignoreCase = true)
    }

    /**
     * The link's path becomes the web-view route on the configured base, validated and built as
     * PushNavigationResolver does for a push's path. Null when the link has no usable route.
     */
    fun resolveUrl(baseWebViewUrl: String, intent: Intent?): String? {
        if (!isAppLinkIntent(intent)) return null
        val path = intent?.data?.path ?: return null
        // A throwaway intent carries the path so the push resolver's checks apply unchanged. For
        // example, /tasks/5 becomes the "path" extra.
        return PushNavigationResolver.resolveUrl(baseWebViewUrl, Intent().putExtra("path", path))
    }
}

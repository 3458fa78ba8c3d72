/*
 * Chooses the deployment the app connects to. loadConfig returns master's fixed web and API
 * addresses unless the dev-deployment preferences name QA and also hold a QA URL. In that case the
 * QA URL becomes the web view address and its origin becomes the API base. DevDeploymentActivity
 * writes these preferences through saveDevDeployment, and they stay until overwritten.
 */
package com.allara.app

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.net.Uri

/**
 * Master is the production deployment. A dev build may save master or a QA stand with a typed
 * URL (DevDeploymentActivity); a saved choice is what loadConfig returns.
 */
object ConfigManager {
    const val DEPLOYMENT_MASTER = "master"
    const val DEPLOYMENT_QA = "qa"

    // The production addresses are not part of these sources: placeholders stand in for them.
    internal const val MASTER_WEB_VIEW_URL = "https://app.allara.example/mobile/login"
    private const val MASTER_API_BASE_URL = "https://api.allara.example"

    private const val PREFS_NAME = "dev_deployment"
    private const val KEY_DEPLOYMENT = "deployment"
    private const val KEY_QA_URL = "qa_url"

    fun loadConfig(context: Context): AppConfig {
        val prefs = prefs(context)
        val qaUrl = prefs.getString(KEY_QA_URL, null)
        // Both conditions must hold, so QA saved without a URL falls through to the master config
        // rather than building one from a missing address.
        if (prefs.getString(KEY_DEPLOYMENT, null) == DEPLOYMENT_QA && qaUrl != null) {
            // The QA stand serves its backend on its own origin.
            val uri = Uri.parse(qaUrl)
            val origin = if (uri.scheme != null && !uri.host.isNullOrBlank()) {
                "${uri.scheme}://${uri.encodedAuthority}"
            } else null
            return AppConfig(webViewUrl = qaUrl, apiBaseUrl = origin)
        }
        return AppConfig(webViewUrl = MASTER_WEB_VIEW_URL, apiBaseUrl = MASTER_API_BASE_URL)
    }

    fun isDevBuild(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * Only the deployment key is tested, so a saved master choice counts as saved.
     */
    fun hasSavedDevDeployment(context: Context): Boolean =
        prefs(context).contains(KEY_DEPLOYMENT)

    /**
     * A null qaUrl, as saved for master, removes the stored URL under SharedPreferences editor
     * rules. apply writes in the background, but later reads in this process already see the new
     * values.
     */
    fun saveDevDeployment(context: Context, deployment: String, qaUrl: String?) {
        prefs(context).edit()
            .putString(KEY_DEPLOYMENT, deployment)
            .putString(KEY_QA_URL, qaUrl)
            .apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}

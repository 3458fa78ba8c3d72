package com.allara.app

/**
 * The deployment the app talks to. apiBaseUrl is null where the backend lives on the web app's
 * own address, so callers fall back to webViewUrl.
 */
data class AppConfig(
    val webViewUrl: String,
    val apiBaseUrl: String? = null
)

package com.allara.app

import org.json.JSONObject

/**
 * Contract for optional native modules; the main application reaches them only
 * through this interface.
 */
internal interface NativeFeatureExtension {
    val actions: Set<String>
        get() = emptySet()

    val capabilities: JSONObject

    fun handleMessage(action: String, payload: JSONObject): Boolean

    /**
     * Every member except capabilities and handleMessage has a no-op default, so modules override
     * only what they need.
     */
    fun initialUrlForReturn(): String? = null

    fun onResume() = Unit

    fun onWebViewConfigured(url: String) = Unit

    fun onLogout() = Unit

    fun onDestroy() = Unit
}

package com.allara.app

import java.net.URI

internal object NativeFeatureOrigin {
    fun trustedOrigin(appUrl: String): String? = runCatching {
        val uri = URI(appUrl)
        if (!uri.scheme.equals("https", ignoreCase = true)) return null
        val host = uri.host?.takeIf { it.isNotBlank() && uri.rawUserInfo == null } ?: return null
        val port = uri.port.takeUnless { it == -1 } ?: 443
        if (port != 443) return null
        "https://${host.lowercase()}"
    }.getOrNull()
}

/*
 * Works out which in-app service an entry URL opens and whether a later URL may load inside it or
 * matches the app or main document. Every check first passes through secureUri, so a URL that is
 * not https, has no host, carries user info or uses a port other than 443 is never matched.
 */
package com.allara.app

import java.net.URI

internal object InAppBrowserPolicy {

    enum class Service(val navigationDomains: Set<String>) {
        TBANK(setOf("tbank.ru", "tbank-online.com")),
        ALFA(setOf("alfabank.ru")),
        MOY_NALOG(setOf("lknpd.nalog.ru", "gosuslugi.ru")),
        GOSUSLUGI(setOf("gosuslugi.ru", "lknpd.nalog.ru"))
    }

    fun serviceForEntryUrl(url: String): Service? {
        val host = secureUri(url)?.host?.lowercase() ?: return null
        return when (host) {
            "smz.tbank.ru", "smz.tbank-online.com" -> Service.TBANK
            "semp.alfabank.ru" -> Service.ALFA
            "lknpd.nalog.ru" -> Service.MOY_NALOG
            else -> if (host == "gosuslugi.ru" || host.endsWith(".gosuslugi.ru")) {
                Service.GOSUSLUGI
            } else null
        }
    }

    fun isAllowedNavigation(url: String, service: Service): Boolean {
        val host = secureUri(url)?.host?.lowercase() ?: return false
        // A dot is required before a subdomain match, so "a.tbank.ru" passes for TBANK but
        // "eviltbank.ru" does not.
        return service.navigationDomains.any { domain ->
            host == domain || host.endsWith(".$domain")
        }
    }

    fun isSameOrigin(url: String, appUrl: String): Boolean {
        val uri = secureUri(url) ?: return false
        val appUri = secureUri(appUrl) ?: return false
        return uri.host.equals(appUri.host, ignoreCase = true)
    }

    fun isMainDocumentUrl(url: String, mainDocumentUrl: String): Boolean {
        val uri = secureUri(url) ?: return false
        val main = secureUri(mainDocumentUrl) ?: return false
        val uriPath = uri.rawPath.orEmpty().ifEmpty { "/" }
        val mainPath = main.rawPath.orEmpty().ifEmpty { "/" }
        return uri.host.equals(main.host, ignoreCase = true) &&
            uriPath == mainPath &&
            uri.rawQuery == main.rawQuery
    }

    private fun secureUri(rawUrl: String): URI? = runCatching {
        val uri = URI(rawUrl)
        val port = uri.port.takeUnless { it == -1 } ?: 443
        if (!uri.scheme.equals("https", ignoreCase = true) ||
            uri.host.isNullOrBlank() ||
            uri.rawUserInfo != null ||
            port != 443
        ) {
            null
        } else uri
    }.getOrNull()
}

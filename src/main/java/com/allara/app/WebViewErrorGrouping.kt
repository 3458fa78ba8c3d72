/*
 * Sorts WebView failures (HTTP statuses, navigation errors, TLS errors, console messages,
 * blank-screen timeouts and renderer exits) into WebViewErrorGroup values made of family, reason,
 * scope, resource type and party. Each public entry point first derives a reason from a code or
 * from message text. It then hands off to group, directly or through document, which classifies
 * the party from the URL's host. Hosts are read only from http or https URLs, and resource types
 * come from the URL path. The object keeps no mutable state, so its methods can be called in any
 * order.
 */
package com.allara.app

import android.net.http.SslError
import android.webkit.WebViewClient
import java.net.URI

/**
 * Stateless classifier. Every field is a read-only lookup table or pattern shared by all calls.
 */
internal object WebViewErrorGrouping {
    private val browserError = Regex("")
    /**
     * Matches an http or https URL up to the first whitespace, quote or angle bracket. It is used
     * both to strip URLs from message text before keyword matching and to pull chunk URLs out of
     * console messages.
     */
    private val webUrl = Regex("""https?://[^\s"'<>]+""", RegexOption.IGNORE_CASE)
    // Chunk names are captured only from a restricted character set.
    private val chunkName = Regex(
        """\bloading (?:css )?chunk\s+([a-z0-9_.-]{1,128})\s+failed\b""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * A chunk URL is accepted only if resource() classifies its path as one of these types.
     */
    private val chunkAssetTypes = setOf("script", "stylesheet")

    /**
     * These hosts count as first party in group even when the caller's firstPartyHosts set leaves
     * them out. Matching is exact, so subdomains of these hosts do not qualify.
     */
    private val appHosts =
        setOf(
            "app.vendor-one.example",
            "app.vendor-two.example",
            "api.vendor-one.example",
            "api.vendor-two.example",
            "static.vendor-one.example",
            "static.vendor-two.example",
            "app.partner-one.example",
            "app.partner-two.example",
            "api.partner-two.example",
        )

    /**
     * Read only by isKnownWidget. A host matches an entry either exactly or as a subdomain of it.
     */
    private val externalWidgets =
        setOf(
            "help.vendor-two.example",
            "help.vendor-one.example",
            "id.sber.ru",
            "online.sberbank.ru",
            "mc.yandex.ru",
            "yastatic.net",
            "smartcaptcha.cloud.yandex.ru",
            "smartcaptcha.yandexcloud.net",
            "captcha-api.yandex.ru",
            "pusher.com",
            "ibperformance.tbank.ru",
        )

    // These reasons describe expected network/navigation conditions.
    private val routineNavigationReasons =
        setOf(
            "offline",
            "dns",
            "timeout",
            "connection",
            "network_io",
            "network_changed",
            "cancelled",
        )

    /**
     * Groups by status class, so 404 gives reason "http_4xx" and 503 gives "http_5xx". A code
     * outside 100..599, such as 42, gives "http_unknown". The scope is always main_frame with a
     * document resource.
     */
    fun http(code: Int, url: String?, firstPartyHosts: Set<String>): WebViewErrorGroup {
        val statusClass = if (code in 100..599) "${code / 100}xx" else "unknown"
        return document("", "http_$statusClass", url, firstPartyHosts)
    }

    fun navigation(
        code: Int?,
        description: String?,
        url: String?,
        criticalResource: Boolean,
        firstPartyHosts: Set<String>,
    ): WebViewErrorGroup {
        // The reason comes from the description text first and falls back to the numeric code.
        val reason = navigationReason(code, description)
        // TLS reasons get a separate family from ordinary navigation failures.
        val family = if (reason.startsWith("tls_")) "" else "webview_navigation_failure"
        // A failed critical resource is grouped under its own scope, with a resource type derived
        // from its URL. Any other failure is treated as the page document itself.
        return if (criticalResource) {
            group(family, reason, "critical_resource", resource(url), url, firstPartyHosts)
        } else {
            document(family, reason, url, firstPartyHosts)
        }
    }

    /**
     * Checks the reason only, whatever the family or scope. So a TLS failure is never routine,
     * while a "timeout" from a critical resource is.
     */
    fun isRoutineNavigationFailure(group: WebViewErrorGroup): Boolean = group.reason in routineNavigationReasons

    fun ssl(
        code: Int?,
        url: String?,
        mainFrame: Boolean,
        firstPartyHosts: Set<String>,
    ): WebViewErrorGroup {
        // The three certificate date codes collapse into a single reason. A null or unrecognised
        // code gives tls_certificate_unknown.
        val reason =
            when (code) {
                SslError.SSL_NOTYETVALID -> "tls_certificate_date"
                SslError.SSL_DATE_INVALID -> "tls_certificate_date"
                SslError.SSL_EXPIRED -> "tls_certificate_date"
                SslError.SSL_IDMISMATCH -> "tls_certificate_hostname"
                SslError.SSL_UNTRUSTED -> "tls_certificate_authority"
                SslError.SSL_INVALID -> "tls_certificate_invalid"
                else -> "tls_certificate_unknown"
            }
        // A main-frame SSL error is scoped to the document. A subresource error uses scope
        // "resource", with a type taken from its URL path.
        return if (mainFrame) {
            document("", reason, url, firstPartyHosts)
        } else {
            group("", reason, "resource", resource(url), url, firstPartyHosts)
        }
    }

    /**
     * Result of console(). chunk and chunkUrl are filled only when the message is recognised as a
     * chunk-load failure.
     */
    data class ConsoleError(
        val group: WebViewErrorGroup,
        val chunk: String? = null,
        val chunkUrl: String? = null,
    )

    fun console(message: String?, source: String?, firstPartyHosts: Set<String>): ConsoleError {
        val raw = message.orEmpty()
        /**
         * URLs are removed before lowercasing, so keywords that appear only inside a URL cannot
         * trigger a match. The raw message is kept for URL and chunk-name extraction.
         */
        val text = raw.replace(webUrl, "").lowercase()
        val loadsChunk = text.contains("chunkloaderror") ||
            text.contains("css_chunk_load_failed") ||
            text.contains("loading chunk") ||
            text.contains("loading css chunk") ||
            text.contains("failed to fetch dynamically imported module") ||
            text.contains("importing a module script failed")
        if (loadsChunk) {
            // Takes the first URL in the raw message whose path is a script or stylesheet. For
            // example, a ".png" URL is skipped and a later ".js" URL is chosen.
            val chunkUrl = webUrl.findAll(raw)
                .map { it.value.trimEnd(*charArrayOf()) }
                .firstOrNull { resource(it) in chunkAssetTypes }
            // CSS wording in the message decides the type before the URL does. For example,
            // "Loading CSS chunk 7 failed" yields stylesheet even when no URL is present.
            val resourceType = when {
                "loading css chunk" in text || "css_chunk_load_failed" in text -> "stylesheet"
                chunkUrl != null -> resource(chunkUrl)
                else -> "script"
            }
            // Timeout wording wins over "missing". When no chunk URL was found, the party is
            // judged from the console source instead.
            return ConsoleError(
                group("webview_console_error", when {
                    "timeout" in text || "timed out" in text -> "chunk_timeout"
                    "missing" in text -> "chunk_missing"
                    else -> "chunk_load"
                }, "console", resourceType, chunkUrl ?: source, firstPartyHosts),
                chunk = chunkName.find(raw)?.groupValues?.get(1),
                chunkUrl = chunkUrl,
            )
        }
        /**
         * The first match wins, so order matters. CORS is tested before "failed to fetch", and
         * React errors #418/#423 before the generic React case. A message containing both
         * "typeerror" and "failed to fetch" therefore gives fetch_failed.
         */
        val reason = when {
            "has been blocked by cors policy" in text || "access to fetch" in text -> "cors"
            "maximum call stack" in text -> "stack_overflow"
            "maximum update depth" in text -> "react_update_depth"
            "minified react error #418" in text ||
                "minified react error #423" in text ||
                "hydration failed" in text -> "react_hydration"
            "minified react error" in text -> "react_error"
            "failed to fetch" in text || "fetcherror" in text -> "fetch_failed"
            "typeerror" in text -> "type_error"
            "referenceerror" in text -> "reference_error"
            "syntaxerror" in text -> "syntax_error"
            "rangeerror" in text -> "range_error"
            "script error" in text -> "script_error"
            else -> "javascript_error"
        }
        /**
         * For ordinary console errors, both the resource type and the party are derived from the
         * source URL.
         */
        return ConsoleError(
            group("webview_console_error", reason, "console", resource(source), source, firstPartyHosts),
        )
    }

    /**
     * Fixed family and reason. Only the party varies, depending on the page URL.
     */
    fun blankScreen(url: String?, firstPartyHosts: Set<String>): WebViewErrorGroup =
        document("webview_blank_screen_timeout", "ready_timeout", url, firstPartyHosts)

    fun renderer(didCrash: Boolean?): WebViewErrorGroup {
        // A null didCrash is treated the same as false.
        val reason = if (didCrash == true) "renderer_crash" else "renderer_exit"
        // Built directly rather than through group, because there is no URL. The party is
        // therefore always unknown.
        return WebViewErrorGroup(
            family = "webview_render_process_gone",
            reason = reason,
            scope = "renderer",
            resource = "none",
            party = "unknown",
        )
    }

    fun host(url: String?): String? = uri(url)?.host?.lowercase()?.trimEnd(*charArrayOf())

    /**
     * Requires a dot boundary for subdomains, so "a.yastatic.net" matches but "xyastatic.net" does
     * not. A null or non-http URL returns false.
     */
    fun isKnownWidget(url: String?): Boolean {
        val host = host(url) ?: return false
        return externalWidgets.any { host == it || host.endsWith(".$it") }
    }

    /**
     * Shorthand for the main_frame scope with a document resource. It is shared by the http,
     * navigation, ssl and blankScreen paths.
     */
    private fun document(
        family: String,
        reason: String,
        pageUrl: String?,
        firstPartyHosts: Set<String>,
    ): WebViewErrorGroup = group(family, reason, "main_frame", "document", pageUrl, firstPartyHosts)

    private fun group(
        family: String,
        reason: String,
        scope: String,
        resource: String,
        url: String?,
        firstPartyHosts: Set<String>,
    ): WebViewErrorGroup {
        // A null host, from a missing, blank, unparsable or non-http URL, makes the party unknown.
        val host = host(url)
        val party =
            when {
                host == null -> "unknown"
                // A host is first party if the caller's set, the built-in appHosts or the fixed
                // domain suffix accepts it. Everything else with a host is external.
                host in firstPartyHosts || host in appHosts || host.endsWith(".front.vendor-three.example") -> "first_party"
                else -> "external"
            }
        return WebViewErrorGroup(family, reason, scope, resource, party)
    }

    private fun uri(url: String?): URI? {
        if (url.isNullOrBlank()) return null
        // A malformed URL makes the URI constructor throw. runCatching turns that into null rather
        // than letting it propagate.
        val parsed = runCatching { URI(url.trim()) }.getOrNull()
        // Only http and https are accepted. A scheme-less or other-scheme URL yields null, and
        // therefore no host.
        return parsed?.takeIf { it.scheme.equals("https", true) || it.scheme.equals("http", true) }
    }

    /**
     * Classifies by the extension of the path, which ignores the query and fragment.
     * "/a/main.js?v=1" gives script and "/img/logo.png" gives other.
     */
    private fun resource(url: String?): String {
        if (url == null) return "unknown"
        // An unparsable URL, or an opaque one whose path is null, gives "unknown".
        val path = runCatching { URI(url.trim()).path.lowercase() }.getOrNull() ?: return "unknown"
        return when (path.substringAfterLast('.')) {
            "js", "mjs", "cjs" -> "script"
            "css" -> "stylesheet"
            "html", "htm", "pdf" -> "document"
            else -> if (path.substringAfterLast('/').contains('.')) "other" else "document"
        }
    }

    private fun navigationReason(code: Int?, description: String?): String {
        // URLs are stripped and the text uppercased before the token search, so text inside a URL
        // cannot supply the token. A null description is treated as empty.
        val token = browserError.find(webUrl.replace(description.orEmpty(), "").uppercase())?.value
        return when (token) {
            "ERR_NAME_NOT_RESOLVED" -> "dns"
            "ERR_DNS_TIMED_OUT" -> "dns"
            "ERR_INTERNET_DISCONNECTED" -> "offline"
            "ERR_ADDRESS_UNREACHABLE" -> "connection"
            "ERR_NETWORK_CHANGED" -> "network_changed"
            "ERR_CONNECTION_TIMED_OUT", "ERR_TIMED_OUT" -> "timeout"
            "ERR_CONNECTION_REFUSED", "ERR_CONNECTION_RESET", "ERR_CONNECTION_FAILED",
            "ERR_CONNECTION_CLOSED", "ERR_PROXY_CONNECTION_FAILED" -> "connection"
            "ERR_SSL_PROTOCOL_ERROR" -> "tls_protocol"
            "ERR_CERT_AUTHORITY_INVALID" -> "tls_certificate_authority"
            "ERR_CERT_DATE_INVALID" -> "tls_certificate_date"
            "ERR_CERT_COMMON_NAME_INVALID" -> "tls_certificate_hostname"
            "ERR_CERT_REVOKED" -> "tls_certificate_revoked"
            "ERR_CERT_INVALID" -> "tls_certificate_invalid"
            "ERR_BAD_SSL_CLIENT_AUTH_CERT" -> "tls_client_certificate"
            "ERR_SSL_CLIENT_AUTH_CERT_NEEDED" -> "tls_client_certificate"
            "ERR_SSL_VERSION_OR_CIPHER_MISMATCH" -> "tls_cipher"
            "ERR_CACHE_MISS" -> "cache"
            "ERR_CACHE_READ_FAILURE" -> "cache"
            "ERR_BLOCKED_BY_CLIENT", "ERR_ACCESS_DENIED", "ERR_BLOCKED_BY_RESPONSE" -> "blocked"
            "ERR_DISALLOWED_URL_SCHEME", "ERR_UNKNOWN_URL_SCHEME" -> "unsupported_scheme"
            "ERR_UNSAFE_REDIRECT", "ERR_TOO_MANY_REDIRECTS" -> "redirect"
            "ERR_INVALID_RESPONSE" -> "invalid_response"
            "ERR_EMPTY_RESPONSE" -> "empty_response"
            "ERR_QUIC_PROTOCOL_ERROR", "ERR_HTTP2_PROTOCOL_ERROR" -> "http_protocol"
            "ERR_ENCODING_CONVERSION_FAILED", "ERR_CONTENT_DECODING_FAILED" -> "content_decoding"
            "ERR_CONTENT_LENGTH_MISMATCH", "ERR_INCOMPLETE_CHUNKED_ENCODING" -> "response_truncated"
            "ERR_INVALID_URL" -> "invalid_url"
            "ERR_FILE_NOT_FOUND" -> "file_not_found"
            "ERR_ABORTED" -> "cancelled"
            else ->
                when (code) {
                    WebViewClient.ERROR_HOST_LOOKUP -> "dns"
                    WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME -> "unsupported_authentication"
                    WebViewClient.ERROR_AUTHENTICATION -> "authentication"
                    WebViewClient.ERROR_PROXY_AUTHENTICATION -> "proxy_authentication"
                    WebViewClient.ERROR_CONNECT -> "connection"
                    WebViewClient.ERROR_IO -> "network_io"
                    WebViewClient.ERROR_TIMEOUT -> "timeout"
                    WebViewClient.ERROR_REDIRECT_LOOP -> "redirect"
                    WebViewClient.ERROR_UNSUPPORTED_SCHEME -> "unsupported_scheme"
                    WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> "tls_protocol"
                    WebViewClient.ERROR_BAD_URL -> "invalid_url"
                    WebViewClient.ERROR_FILE -> "file_io"
                    WebViewClient.ERROR_FILE_NOT_FOUND -> "file_not_found"
                    WebViewClient.ERROR_TOO_MANY_REQUESTS -> "too_many_requests"
                    WebViewClient.ERROR_UNSAFE_RESOURCE -> "blocked"
                    else -> "unknown"
                }
        }
    }
}

/*
 * Turns a push-notification intent into a WebView URL. It searches the intent's extras for a route
 * under a fixed set of key names, checks that route, and puts it as the "url" query parameter on
 * the base page. The search walks Bundles and JSON-object strings up to a fixed depth.
 * normalizePath strips any query or fragment, may unwrap a base64 JSON payload, and checks every
 * segment. Any failure at any step gives null rather than a partial URL.
 */
package com.allara.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import org.json.JSONObject

internal object PushNavigationResolver {
    /**
     * At each level these keys are tried before any nested value; the first one whose value passes
     * normalizeValue wins.
     */
    private val pathKeys = setOf("path", "push_path", "pushPath", "route", "deeplink", "deepLink")
    /**
     * Plain routes such as "orders" also match, so a decode is only attempted; its result is used
     * only when it starts with "{".
     */
    private val base64Pattern = Regex("[A-Za-z0-9+/]+={0,2}")
    /**
     * One segment of letters or digits in any script, or _ . @ ~ -; an empty segment fails.
     */
    private val routeSegment = Regex("[\\p{L}\\p{N}_.@~-]+")

    fun resolveUrl(baseWebViewUrl: String, intent: Intent?): String? {
        val path = validatedPath(intent) ?: return null
        val baseUri = runCatching { Uri.parse(baseWebViewUrl) }.getOrNull() ?: return null
        val scheme = baseUri.scheme?.takeIf { it == "http" || it == "https" } ?: return null
        val authority = baseUri.encodedAuthority?.takeIf { it.isNotBlank() } ?: return null
        val basePath = baseUri.encodedPath?.takeIf { it.isNotBlank() } ?: "/mobile/login"

        return Uri.Builder()
            .scheme(scheme)
            .encodedAuthority(authority)
            .encodedPath(basePath)
            .appendQueryParameter("url", path)
            .appendQueryParameter("date", System.currentTimeMillis().toString())
            .build()
            .toString()
    }

    internal fun validatedPath(intent: Intent?): String? {
        return runCatching {
            intent?.extras?.let { findPath(it, 0) }?.let(::normalizePath)
        }.getOrNull()
    }

    /**
     * Direct keys are tried in a first pass and nested values in a second, so a match at a
     * shallower level beats a deeper one; depth above 4 stops the search.
     */
    private fun findPath(bundle: Bundle, depth: Int): String? {
        if (depth > 4) return null
        for (key in bundle.keySet()) {
            val value = bundle.get(key)
            if (key in pathKeys) normalizeValue(value)?.let { return it }
        }
        for (key in bundle.keySet()) {
            when (val value = bundle.get(key)) {
                is Bundle -> findPath(value, depth + 1)?.let { return it }
                is String -> findPath(value, depth + 1)?.let { return it }
            }
        }
        return null
    }

    private fun findPath(rawJson: String, depth: Int): String? {
        // Strings over 16384 characters, or not wrapped in braces, are skipped without parsing; a
        // parse error gives null.
        if (depth > 4 || rawJson.length > 16_384) return null
        val trimmed = rawJson.trim()
        if (!(trimmed.startsWith("{") && trimmed.endsWith("}"))) return null
        return runCatching { findPath(JSONObject(trimmed), depth) }.getOrNull()
    }

    /**
     * JSONArray values are not searched.
     */
    private fun findPath(json: JSONObject, depth: Int): String? {
        if (depth > 4) return null
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key in pathKeys) normalizeValue(json.opt(key))?.let { return it }
        }
        val nested = json.keys()
        while (nested.hasNext()) {
            when (val value = json.opt(nested.next())) {
                is JSONObject -> findPath(value, depth + 1)?.let { return it }
                is String -> findPath(value, depth + 1)?.let { return it }
            }
        }
        return null
    }

    private fun normalizeValue(value: Any?): String? {
        // Only strings qualify, so a numeric route is ignored; control characters or more than
        // 4096 characters reject the value.
        if (value !is String || value.length > 4_096 || value.any(Char::isISOControl)) return null
        return value.trim().takeIf { it.isNotEmpty() }
    }

    /**
     * A single leading slash is ignored. "a//b" fails on its empty segment, and so does an empty
     * route. A first segment of "doc-loading", in any case, is refused.
     */
    private fun isSafeRoute(value: String): Boolean =
        value.removePrefix("/").split('/').all {
            it.matches(routeSegment) && it != "." && it != ".."
        } && !value.removePrefix("/").substringBefore('/').equals("doc-loading", ignoreCase = true)

    private fun normalizePath(rawPath: String): String? {
        val pathWithoutQuery = rawPath.trim().substringBefore("?").substringBefore("#")
        // A leading "//" would make a scheme-relative URL.
        if (pathWithoutQuery.startsWith("//")) return null

        val path = pathWithoutQuery.removePrefix("/").removeSuffix("/")

        // A base64 path may wrap a JSON payload whose "url" is the route to validate.
        val decoded = path.takeIf { it.matches(base64Pattern) }?.let {
            runCatching {
                String(Base64.decode(it, Base64.DEFAULT), Charsets.UTF_8)
            }.getOrNull()
        }
        // A missing or non-string "url" in decoded JSON rejects the whole path.
        val unwrapped = if (decoded != null && decoded.trimStart().startsWith("{")) {
            runCatching { JSONObject(decoded).opt("url") as? String }.getOrNull() ?: return null
        } else {
            pathWithoutQuery.removeSuffix("/")
        }

        // The stripped path is returned, even when a decoded "url" was the value checked; for
        // example, "/orders/5/?x=1" yields "orders/5".
        return path.takeIf { isSafeRoute(unwrapped) }
    }
}

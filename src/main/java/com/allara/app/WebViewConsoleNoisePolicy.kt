/*
 * Decides whether a WebView console message is expected noise from blocked telemetry or from a
 * known third-party performance probe. A cross-origin failure counts when its blocked URL is HTTPS
 * on the default port, has no user info or fragment, and matches one of two telemetry hosts and
 * paths. Otherwise only the exact fetch-failure message counts, and only when its source is one
 * specific HTTPS host.
 */
package com.allara.app

import java.net.URI

internal object WebViewConsoleNoisePolicy {
  fun isTelemetryNoise(message: String?, sourceId: String?): Boolean {
    // Null, empty or whitespace-only messages are never noise.
    val normalized = message?.trim()?.ifEmpty { null } ?: return false
    val blockedUrl = browserRequestError.find(normalized)?.groupValues?.get(2)?.let(::secureHttpUri)
    if (blockedUrl != null && isTelemetryEndpoint(blockedUrl)) return true

    if (!tbankPerformanceError.matches(normalized)) return false
    return secureHttpUri(sourceId)?.host?.lowercase() == "sso-forms-prod.t-static.ru"
  }

  private fun isTelemetryEndpoint(url: URI): Boolean =
    when (url.host.lowercase()) {
      "sentry.app-vendor.example" -> sentryEnvelopePath.matches(url.rawPath ?: "")
      "otlp.app-vendor.example" -> url.rawPath == "/v1/traces" || url.rawPath == "/v1/traces/"
      else -> false
    }

  private fun secureHttpUri(value: String?): URI? {
    if (value == null) return null
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    return uri.takeIf {
      it.scheme.equals("https", ignoreCase = true) &&
        !it.host.isNullOrBlank() &&
        it.rawUserInfo == null &&
        it.rawFragment == null &&
        (it.port == -1 || it.port == 443)
    }
  }

  // Allows an optional `Uncaught ` or `Uncaught (in promise) ` prefix.
  private val tbankPerformanceError = Regex(
    """^(?:Uncaught(?: \(in promise\))? )?TypeError: Failed to fetch \(ibperformance\.tbank\.ru\) \[object Object\]$"""
  )
  // Cross-origin request failure; group 2 is the blocked request URL.
  private val browserRequestError = Regex(
    """^Access to (?:fetch|XMLHttpRequest) at (['"])(https?://[^'"\s]+)\1 from origin (['"])[^'"\s]+\3(?:\s|$)""",
    RegexOption.IGNORE_CASE
  )
  /**
   * The pattern has no anchors, but it is used with matches, so the whole raw path must have this
   * shape, such as /api/42/envelope/.
   */
  private val sentryEnvelopePath = Regex("""/api/[0-9]+/envelope/""")
}

/*
 * Turns native app and WebView lifecycle signals into sanitized diagnostic records and reports
 * them to Sentry as breadcrumbs, plus events for errors judged actionable. Public callbacks build
 * a data map, usually starting from webViewContext, and pass it to recordBreadcrumb or
 * captureEvent, or through recordWebViewError, which filters noise and de-duplicates per
 * WebViewDiagnosticSession before choosing between an event and a breadcrumb. Every record goes
 * through sanitizedData and then record. record stamps the diagnostic code and policy tags, keeps
 * the latest record for tests, and calls Sentry only when the SDK is enabled. configureScope
 * should run first: it stores the application context that record needs to look up a diagnostic
 * code, and it sets scope-wide tags and a hashed device user.
 */
package com.allara.app

import android.content.Context
import android.os.Build
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import io.sentry.Breadcrumb
import io.sentry.IScope
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.Message
import io.sentry.protocol.User
import java.net.URI
import java.security.MessageDigest

/**
 * Stateless apart from three volatile fields, so callbacks may arrive from any thread that can see
 * the singleton.
 */
internal object NativeSentryDiagnostics {
    private const val TAG = "NativeSentryDiagnostics"
    /**
     * Upper bound on every sanitized data value; longer strings are cut to this many characters in
     * sanitizedValue.
     */
    private const val MAX_STRING_LENGTH = 200
    private const val CATEGORY = "android-native"
    /**
     * Sent as a tag on every record and used as the first element of every event fingerprint, so
     * changing it regroups all captured events in Sentry.
     */
    const val DIAGNOSTIC_POLICY = "webview-v2"

    /**
     * Written by record even when Sentry is disabled, so tests can inspect the last record without
     * a live SDK.
     */
    @Volatile
    private var lastRecord: NativeSentryDiagnosticRecord? = null

    /**
     * Resolved lazily by currentWebViewVersion; stays null until the first lookup.
     */
    @Volatile
    private var cachedWebViewVersion: String? = null

    /**
     * Null until configureScope runs; while null, currentDiagnosticCode returns null and records
     * carry no diagnostic_code.
     */
    @Volatile
    private var applicationContext: Context? = null

    fun configureScope(context: Context) {
        // Stored before the enabled check so diagnostic codes are attached to records even when
        // Sentry is off.
        applicationContext = context.applicationContext
        if (!Sentry.isEnabled()) {
            return
        }

        // The raw device id never reaches Sentry; only its 16-hex-character fingerprint is used
        // for the tag and the user id.
        val sessionDeviceId = fingerprint(DeviceManager.getDeviceId(context))
        val diagnosticCode = DeviceManager.getDiagnosticCode(context)
        Sentry.configureScope { scope ->
            scope.setCommonDiagnosticTags()
            scope.setTag("session_device_id", sessionDeviceId)
            scope.setTag("diagnostic_code", diagnosticCode)
            scope.setContexts("diagnostics", mapOf("diagnostic_code" to diagnosticCode))
            // The user id is the hashed device, for example "device:" followed by 16 hex
            // characters, so events from one device group under one user.
            scope.user = User().apply {
                id = "device:$sessionDeviceId"
            }
        }
    }

    fun activityCreated(activityName: String) {
        recordBreadcrumb(
            name = "activity_created",
            data = mapOf("activity" to activityName)
        )
    }

    fun webViewCreated(url: String?) {
        recordBreadcrumb(
            name = "webview_created",
            data = webViewContext(url)
        )
    }

    /**
     * When a session is given, its counts so far are summarised before beginLoad is called, so the
     * summary describes the load that is being replaced.
     */
    fun webViewLoadStarted(url: String?, session: WebViewDiagnosticSession? = null) {
        if (session != null) {
            recordWebViewSummary(session, "next_load")
            session.beginLoad()
        }
        recordBreadcrumb(
            name = "webview_url_load_start",
            data = webViewContext(url)
        )
    }

    fun webViewDestroyed(session: WebViewDiagnosticSession) {
        recordWebViewSummary(session, "destroyed")
    }

    fun webViewPageStarted(url: String?) {
        recordBreadcrumb(
            name = "webview_page_started",
            data = webViewContext(url)
        )
    }

    fun webViewPageFinished(url: String?, loadDurationMs: Long?) {
        recordBreadcrumb(
            name = "webview_page_finished",
            data = webViewContext(url) + buildMap {
                // The key is omitted rather than sent as null when no duration is known.
                if (loadDurationMs != null) {
                    put("load_duration_ms", loadDurationMs)
                }
            }
        )
    }

    fun webViewBootstrapStarted(url: String?) {
        recordBreadcrumb(
            name = "webview_bootstrap_started",
            data = webViewContext(url)
        )
    }

    fun webViewReady(url: String?, loadDurationMs: Long?, source: String) {
        recordBreadcrumb(
            name = "webview_ready",
            data = webViewContext(url) + buildMap {
                if (loadDurationMs != null) {
                    put("load_duration_ms", loadDurationMs)
                }
                // ready_source is always present, while load_duration_ms appears only when
                // measured.
                put("ready_source", source)
            }
        )
    }

    fun webViewBootstrapFailed(url: String?) {
        recordBreadcrumb(
            name = "webview_bootstrap_failed",
            level = NativeSentryDiagnosticRecord.Level.WARNING,
            data = webViewContext(url)
        )
    }

    /**
     * Only 5xx statuses are actionable; a 404 becomes a filtered warning breadcrumb, while a 503
     * can become an event.
     */
    fun webViewHttpError(statusCode: Int, url: String?, session: WebViewDiagnosticSession? = null) {
        // The status code is added after the context map, so it sits alongside the device and
        // build keys.
        val data = webViewContext(url) + mapOf("status_code" to statusCode)
        // The signature combines the status code and the sanitized URL, so the same status on URLs
        // that differ only in query string counts as one signature.
        recordWebViewError(
            name = "webview_http_error",
            data = data,
            actionable = statusCode >= 500,
            signature = "http|$statusCode|${sanitizedUrl(url)}",
            session = session
        )
    }

    fun webViewNavigationFailure(
        errorCode: Int?,
        description: String?,
        url: String?,
        session: WebViewDiagnosticSession? = null,
        pageUrl: String? = null,
        isCriticalResourceFailure: Boolean = false
    ) {
        val data = webViewContext(url) + buildMap {
            if (errorCode != null) {
                put("error_code", errorCode)
            }
            if (!description.isNullOrBlank()) {
                put("error_description", description)
            }
            // failure_scope is always set, and the signature below reads it back from this map.
            put("failure_scope", if (isCriticalResourceFailure) "critical_resource" else "main_frame")
            if (pageUrl != null) {
                put("page_url", pageUrl)
            }
        }
        // For a critical-resource content-decoding failure reported as ERROR_UNKNOWN, only the
        // host goes into the signature, so failures on different paths of one host share a
        // signature. In every other case the sanitized URL is used.
        val sourceSignature = if (
            isCriticalResourceFailure &&
            errorCode == WebViewClient.ERROR_UNKNOWN &&
            description.equals("net::ERR_CONTENT_DECODING_FAILED", ignoreCase = true)
        ) {
            // httpHost returns null for non-http(s) or unparsable URLs, which appears as "null" in
            // the signature string.
            httpHost(url.orEmpty())
        } else {
            sanitizedUrl(url)
        }
        // The description goes into the signature as given, so the same code with different
        // wording produces different signatures.
        recordWebViewError(
            name = "webview_navigation_failure",
            data = data,
            actionable = shouldCaptureWebViewNavigationFailure(errorCode, description),
            signature = "navigation|${data["failure_scope"]}|$errorCode|$description|$sourceSignature",
            session = session,
            pageUrl = pageUrl
        )
    }

    fun webViewSslError(
        errorCode: Int?,
        url: String?,
        isMainFrameFailure: Boolean = true,
        session: WebViewDiagnosticSession? = null
    ) {
        // error_description is fixed as "ssl_error" because no text from the SSL error is passed
        // in.
        val data = webViewContext(url) + buildMap {
            if (errorCode != null) {
                put("error_code", errorCode)
            }
            put("error_description", "ssl_error")
            put("is_main_frame_failure", isMainFrameFailure)
        }
        // Only main-frame SSL failures are actionable; subresource failures become filtered
        // breadcrumbs.
        recordWebViewError(
            name = "webview_ssl_error",
            data = data,
            actionable = isMainFrameFailure,
            signature = "ssl|$errorCode|${sanitizedUrl(url)}",
            session = session
        )
    }

    fun webViewRenderProcessGone(didCrash: Boolean?, url: String?) {
        val data = webViewContext(url) + buildMap {
            if (didCrash != null) {
                put("did_crash", didCrash)
            }
        }
        // Only a confirmed crash becomes an error event; false or unknown (null) is kept as a
        // warning breadcrumb.
        if (didCrash == true) {
            captureEvent(
                name = "webview_render_process_gone",
                level = NativeSentryDiagnosticRecord.Level.ERROR,
                data = data
            )
        } else {
            recordBreadcrumb(
                name = "webview_render_process_gone",
                level = NativeSentryDiagnosticRecord.Level.WARNING,
                data = data
            )
        }
    }

    fun webViewRecoveryAction(
        action: String,
        reason: String,
        url: String?,
        attempt: Int? = null,
        didCrash: Boolean? = null
    ) {
        // Recovery actions are always warning breadcrumbs, never events, so they add context to a
        // later event without creating their own.
        recordBreadcrumb(
            name = "webview_recovery_action",
            level = NativeSentryDiagnosticRecord.Level.WARNING,
            data = webViewContext(url) + buildMap {
                put("action", action)
                put("reason", reason)
                if (attempt != null) {
                    put("attempt", attempt)
                }
                if (didCrash != null) {
                    put("did_crash", didCrash)
                }
            }
        )
    }

    /**
     * Unlike the other WebView callbacks, this one builds data without webViewContext, so no build
     * or device keys are added here beyond what record attaches.
     */
    fun webViewConsoleError(
        message: String?,
        sourceId: String?,
        lineNumber: Int?,
        session: WebViewDiagnosticSession? = null,
        pageUrl: String? = null
    ) {
        // console_message and source_id may be null; sanitizedValue drops null entries, so they
        // vanish from the record.
        val data = buildMap {
            put("console_message", message)
            put("source_id", sourceId)
            if (lineNumber != null) {
                put("line_number", lineNumber)
            }
            if (pageUrl != null) {
                put("page_url", pageUrl)
            }
        }
        // The signature uses the sanitized source, the line number and the message with URLs
        // stripped of query and fragment, so cache-busting parameters do not split duplicates.
        recordWebViewError(
            name = "webview_console_error",
            data = data,
            actionable = shouldCaptureWebViewConsoleError(message, sourceId),
            signature = "console|${sanitizedUrl(sourceId)}|$lineNumber|${normalizedConsoleMessage(message.orEmpty())}",
            session = session,
            pageUrl = pageUrl
        )
    }

    /**
     * Always an error event, with no session de-duplication. The diagnostics map is added last, so
     * any of its keys that clash with context keys replace the context values.
     */
    fun webViewBlankScreenTimeout(url: String?, timeoutSeconds: Long, diagnostics: Map<String, Any?> = emptyMap()) {
        captureEvent(
            name = "webview_blank_screen_timeout",
            level = NativeSentryDiagnosticRecord.Level.ERROR,
            data = webViewContext(url) + mapOf("timeout_seconds" to timeoutSeconds) + diagnostics
        )
    }

    /**
     * The route goes under pin_route, which sanitizedValue does not redact because only the exact
     * key "pin" is redacted.
     */
    fun pinLifecycle(name: String, route: String? = null, webViewReady: Boolean? = null) {
        recordBreadcrumb(
            name = name,
            data = buildMap {
                if (!route.isNullOrBlank()) {
                    put("pin_route", route)
                }
                if (webViewReady != null) {
                    put("webview_ready_proxy", webViewReady)
                }
            }
        )
    }

    fun biometricLifecycle(
        name: String,
        webViewReady: Boolean? = null,
        errorCode: Int? = null,
        errorDescription: CharSequence? = null
    ) {
        val data = buildMap {
            if (webViewReady != null) {
                put("webview_ready_proxy", webViewReady)
            }
            if (errorCode != null) {
                put("error_code", errorCode)
            }
            if (!errorDescription.isNullOrBlank()) {
                put("error_description", errorDescription)
            }
        }

        // The level comes from the name suffix; for example "biometric_auth_failed" or
        // "biometric_prompt_cancelled" becomes WARNING, and anything else is INFO.
        val level = if (
            name.endsWith("_failed") ||
            name.endsWith("_error") ||
            name.endsWith("_cancelled")
        ) {
            NativeSentryDiagnosticRecord.Level.WARNING
        } else {
            NativeSentryDiagnosticRecord.Level.INFO
        }

        recordBreadcrumb(name = name, level = level, data = data)
    }

    /**
     * Every value becomes a string. Entries whose sanitized value is null, for example null
     * values, empty strings or blank URLs, are dropped from the map.
     */
    fun sanitizedData(data: Map<String, Any?>): Map<String, String> {
        return data.mapNotNull { (key, value) ->
            sanitizedValue(value, key)?.let { key to it }
        }.toMap()
    }

    fun sanitizedUrl(rawUrl: String?): String? {
        // Null, empty or whitespace-only input returns null, so callers can omit the key.
        val normalized = rawUrl?.trim().orEmpty()
        if (normalized.isEmpty()) {
            return null
        }

        // Any parse failure is replaced by a fixed marker rather than echoing the raw string.
        return try {
            val parsed = URI(normalized)
            URI(
                parsed.scheme,
                null,
                parsed.host,
                parsed.port,
                parsed.path,
                null,
                null
            ).toString()
        } catch (e: Exception) {
            "<redacted-invalid-url>"
        }
    }

    /**
     * Returns the first 8 bytes of the SHA-256 digest as 16 lowercase hex characters. The empty
     * input maps to the literal "empty" instead of being hashed.
     */
    fun fingerprint(value: String): String {
        if (value.isEmpty()) {
            return "empty"
        }

        // Masking with 0xff keeps negative bytes as two hex digits; for example, byte -1 formats
        // as "ff" rather than a sign-extended value.
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .take(8)
            .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    internal fun lastRecordedForTests(): NativeSentryDiagnosticRecord? = lastRecord

    /**
     * Applies rejection rules in order, and the first match returns false. A message that passes
     * all of them is captured only if it contains one of the error keywords at the end. Matching
     * is on lowercased text.
     */
    internal fun shouldCaptureWebViewConsoleError(message: String?, sourceId: String?): Boolean {
        val normalizedMessage = message?.lowercase().orEmpty()
        val normalizedSource = sourceId?.lowercase().orEmpty()

        // Blank or null messages are never captured.
        if (normalizedMessage.isBlank()) {
            return false
        }

        // Telemetry noise is decided by WebViewConsoleNoisePolicy, which receives the original,
        // non-lowercased arguments.
        if (WebViewConsoleNoisePolicy.isTelemetryNoise(message, sourceId)) {
            return false
        }

        // httpHost gives null for non-http(s) or unparsable sources, and null never
        // matches this set.
        if (httpHost(normalizedSource) in setOf(
                "help.konsol.ru",
                "help.konsol.pro",
                "smartcaptcha.yandexcloud.net",
            )
        ) {
            return false
        }

        // Covers scripts served from the listed external hosts, and resource-load errors that
        // mention them.
        if (isKnownExternalConsoleNoise(
                source = normalizedSource,
                message = normalizedMessage,
            )
        ) {
            return false
        }

        // Rejects one fixed message emitted from the vendor Sentry bundle.
        if (
            (
                normalizedSource.contains("/vendor-sentry-") ||
                    normalizedSource.contains("/static/js/vendor-sentry-")
                ) &&
            normalizedMessage.trim() == "failed to fetch data: не нашли экземпляр"
        ) {
            return false
        }

        // Content-security-policy reports are dropped only when both listed keywords also appear.
        if (
            normalizedMessage.contains("content security policy") &&
            normalizedMessage.contains("pusher") &&
            normalizedMessage.contains("sockjs")
        ) {
            return false
        }

        // Messages already containing "[filtered]" are never captured.
        if (normalizedMessage.contains("[filtered]")) {
            return false
        }

        // Fetch errors that mention a connectivity hint reflect the device's network, not a page
        // bug.
        if (
            normalizedMessage.contains("fetcherror") &&
            (
                normalizedMessage.contains("проверьте соединение") ||
                    normalizedMessage.contains("check your connection") ||
                    normalizedMessage.contains("check your internet")
                )
        ) {
            return false
        }

        // Rejects one missing-global error coming from the listed captcha host.
        if (
            normalizedSource.contains("smartcaptcha.cloud.yandex.ru") &&
            normalizedMessage.contains("react is not defined")
        ) {
            return false
        }

        // Allowlist step: for example "Uncaught TypeError: x is undefined" is captured, while a
        // plain console.error("oops") returns false here.
        return listOf(
            "uncaught",
            "typeerror",
            "referenceerror",
            "syntaxerror",
            "rangeerror",
            "chunkloaderror",
            "script error",
            "has been blocked by cors policy",
            "access to fetch",
            "maximum call stack",
            "maximum update depth"
        ).any { normalizedMessage.contains(it) }
    }

    /**
     * Connectivity failures, recognised by WebViewClient code or by a network error phrase in the
     * description, are not actionable. Every other failure is actionable, including a null code
     * with a null description.
     */
    internal fun shouldCaptureWebViewNavigationFailure(errorCode: Int?, description: String?): Boolean {
        val normalizedDescription = description?.lowercase().orEmpty()

        // Коды WebViewClient: host lookup, connect, I/O, timeout.
        if (errorCode in setOf(
                WebViewClient.ERROR_HOST_LOOKUP,
                WebViewClient.ERROR_CONNECT,
                WebViewClient.ERROR_IO,
                WebViewClient.ERROR_TIMEOUT,
            )
        ) {
            return false
        }

        // Description checks catch connectivity failures reported under other codes, such as
        // ERROR_UNKNOWN with "net::ERR_NAME_NOT_RESOLVED".
        if (
            listOf(
                "err_internet_disconnected",
                "err_name_not_resolved",
                "err_timed_out",
                "err_connection_timed_out",
                "err_connection_reset",
                "err_connection_closed",
                "err_network_changed",
                "err_address_unreachable",
                "err_connection_refused",
                "err_proxy_connection_failed"
            ).any(normalizedDescription::contains)
        ) {
            return false
        }

        return true
    }

    /**
     * Returns the host only for http or https URIs. Parse failures, other schemes, and URIs
     * without a parsable authority all give null.
     */
    private fun httpHost(source: String): String? {
        return runCatching { URI(source.trim()) }
            .getOrNull()
            ?.takeIf { it.scheme == "https" || it.scheme == "http" }
            ?.host
    }

    // Шум сторонних сервисов: источник с внешнего домена или ошибка загрузки ресурса, упоминающая такой домен.
    private fun isKnownExternalConsoleNoise(
        source: String,
        message: String
    ): Boolean {
        // Substring checks, so subdomains and any path containing a listed name also match.
        val hasExternalSource = source.contains("id.sber.ru") ||
            source.contains("online.sberbank.ru") ||
            source.contains("mc.yandex.ru") ||
            source.contains("yastatic.net") ||
            source.contains("smartcaptcha.cloud.yandex.ru") ||
            source.contains("captcha-api.yandex.ru") ||
            source.contains("pusher.com") ||
            source.contains("sockjs")

        if (hasExternalSource) {
            // Phrases typical of blocked or failed resource loads.
            val isResourceLoadFailure = message.contains("cors") ||
                message.contains("has been blocked by cors policy") ||
                message.contains("access to fetch") ||
                message.contains("failed to fetch") ||
                message.contains("failed to load resource") ||
                message.contains("unable to load") ||
                message.contains("could not load") ||
                message.contains("clickstream") ||
                message.contains("logo") ||
                message.contains("theme")

            return isResourceLoadFailure || source.isNotBlank()
        }

        // When the source is not external, the message must both name a listed host and describe a
        // load failure; either alone is not enough.
        return (
            message.contains("id.sber.ru") ||
                message.contains("online.sberbank.ru") ||
                message.contains("mc.yandex.ru") ||
                message.contains("yastatic.net") ||
                message.contains("smartcaptcha.cloud.yandex.ru") ||
                message.contains("captcha-api.yandex.ru") ||
                message.contains("pusher.com") ||
                message.contains("sockjs")
            ) && (
                message.contains("cors") ||
                    message.contains("has been blocked by cors policy") ||
                    message.contains("access to fetch") ||
                    message.contains("failed to fetch") ||
                    message.contains("failed to load resource") ||
                    message.contains("unable to load") ||
                    message.contains("could not load") ||
                    message.contains("clickstream") ||
                    message.contains("logo") ||
                    message.contains("theme")
                )
    }

    /**
     * Central path for WebView errors. Non-actionable errors become filtered warnings; actionable
     * ones are de-duplicated through the session and become either one error event or duplicate
     * warnings.
     */
    private fun recordWebViewError(
        name: String,
        data: Map<String, Any?>,
        actionable: Boolean,
        signature: String,
        session: WebViewDiagnosticSession?,
        pageUrl: String? = null
    ) {
        // The load id links this record to the session summary breadcrumbs.
        val contextualData = data + buildMap {
            if (session != null) {
                put("webview_load_id", session.loadId)
            }
        }
        // Filtered errors still count in the session, so the summary's filtered_count reflects
        // them.
        if (!actionable) {
            session?.recordFiltered()
            recordBreadcrumb(
                name = name,
                level = NativeSentryDiagnosticRecord.Level.WARNING,
                data = contextualData + ("diagnostic_disposition" to "filtered")
            )
            return
        }

        // The signature is hashed so long URLs and messages fit in the fingerprint and the session
        // key.
        val signatureFingerprint = fingerprint(signature)
        // The session key also includes the sanitized page URL, so the same error on two pages
        // counts separately within a load. The Sentry grouping below ignores the page.
        val decision = session?.record(fingerprint("${sanitizedUrl(pageUrl)}|$signatureFingerprint"))
        // A null decision (no session) is treated as capture, so errors without a session are
        // never suppressed.
        val shouldCapture = decision?.capture != false
        // Without a session, counts default to occurrence 1 and duplicate 0.
        val dataWithCount = contextualData + buildMap {
            put("occurrence_count", decision?.occurrenceCount ?: 1)
            put("duplicate_count", decision?.suppressedCount ?: 0)
            put("diagnostic_disposition", if (shouldCapture) "captured" else "duplicate")
        }

        // The event fingerprint is policy, name and signature hash, so Sentry groups occurrences
        // across pages and loads by signature.
        if (shouldCapture) {
            captureEvent(
                name = name,
                level = NativeSentryDiagnosticRecord.Level.ERROR,
                data = dataWithCount,
                fingerprint = listOf(DIAGNOSTIC_POLICY, name, signatureFingerprint)
            )
        } else {
            // Suppressed duplicates still leave a breadcrumb that carries the running counts.
            recordBreadcrumb(
                name = name,
                level = NativeSentryDiagnosticRecord.Level.WARNING,
                data = dataWithCount
            )
        }
    }

    /**
     * Summarises a session's captured, duplicate and filtered counts. A session that recorded
     * nothing produces no breadcrumb.
     */
    private fun recordWebViewSummary(session: WebViewDiagnosticSession, reason: String) {
        val summary = session.summary()
        val totalRecorded = summary.capturedCount + summary.suppressedCount + summary.filteredCount
        if (totalRecorded == 0) {
            return
        }
        recordBreadcrumb(
            name = "webview_diagnostic_summary",
            data = mapOf(
                "webview_load_id" to session.loadId,
                "reason" to reason,
                "captured_count" to summary.capturedCount,
                "duplicate_count" to summary.suppressedCount,
                "filtered_count" to summary.filteredCount
            )
        )
    }

    private fun normalizedConsoleMessage(message: String): String {
        // The URL match stops at whitespace, quotes and angle brackets. A match that fails to
        // parse becomes the invalid-URL marker.
        return message.replace(
            Regex("https?://[^\\s\"'<>]+", RegexOption.IGNORE_CASE)
        ) { match ->
            sanitizedUrl(match.value).orEmpty()
        }.trim()
    }

    /**
     * Sanitizes data here, before record adds diagnostic_code, so that added value bypasses key
     * redaction and truncation.
     */
    private fun recordBreadcrumb(
        name: String,
        level: NativeSentryDiagnosticRecord.Level = NativeSentryDiagnosticRecord.Level.INFO,
        data: Map<String, Any?> = emptyMap()
    ) {
        record(
            NativeSentryDiagnosticRecord(
                kind = NativeSentryDiagnosticRecord.Kind.BREADCRUMB,
                name = name,
                category = CATEGORY,
                level = level,
                data = sanitizedData(data)
            )
        )
    }

    /**
     * An event still produces a breadcrumb in record; the event is sent in addition to it.
     */
    private fun captureEvent(
        name: String,
        level: NativeSentryDiagnosticRecord.Level,
        data: Map<String, Any?> = emptyMap(),
        fingerprint: List<String> = emptyList()
    ) {
        record(
            NativeSentryDiagnosticRecord(
                kind = NativeSentryDiagnosticRecord.Kind.EVENT,
                name = name,
                category = CATEGORY,
                level = level,
                data = sanitizedData(data),
                fingerprint = fingerprint
            )
        )
    }

    /**
     * Data and tags gain diagnostic_code only when an application context is known. The policy tag
     * is always added.
     */
    private fun record(record: NativeSentryDiagnosticRecord) {
        val diagnosticCode = currentDiagnosticCode()
        val recordWithDiagnosticCode = record.copy(
            data = if (diagnosticCode == null) {
                record.data
            } else {
                record.data + ("diagnostic_code" to diagnosticCode)
            },
            tags = if (diagnosticCode == null) {
                record.tags
            } else {
                record.tags + ("diagnostic_code" to diagnosticCode)
            }
        )
        val recordWithPolicy = recordWithDiagnosticCode.copy(
            tags = recordWithDiagnosticCode.tags + ("diagnostic_policy" to DIAGNOSTIC_POLICY)
        )
        // Stored before the enabled check so tests and callers see the final shape whether or not
        // Sentry runs.
        lastRecord = recordWithPolicy
        if (!Sentry.isEnabled()) {
            return
        }

        // Any SDK exception is logged and swallowed, so diagnostics can never crash the caller.
        runCatching {
            val breadcrumb = Breadcrumb().apply {
                type = "navigation"
                category = recordWithPolicy.category
                message = recordWithPolicy.name
                level = recordWithPolicy.level.toSentryLevel()
                recordWithPolicy.data.forEach { (key, value) -> setData(key, value) }
            }
            // Every record, event or not, is first added as a breadcrumb, so an event's own
            // breadcrumb precedes it in the trail.
            Sentry.addBreadcrumb(breadcrumb)

            // Only EVENT records are captured; tags and fingerprint apply to events alone.
            if (recordWithPolicy.kind == NativeSentryDiagnosticRecord.Kind.EVENT) {
                val event = SentryEvent().apply {
                    this.level = recordWithPolicy.level.toSentryLevel()
                    message = Message().apply {
                        formatted = recordWithPolicy.name
                    }
                    setCommonDiagnosticTags()
                    setTag("diagnostic_event", "true")
                    setTag("diagnostic_name", recordWithPolicy.name)
                    recordWithPolicy.tags.forEach { (key, value) -> setTag(key, value) }
                    // An empty fingerprint leaves Sentry's default grouping in place.
                    if (recordWithPolicy.fingerprint.isNotEmpty()) {
                        fingerprints = recordWithPolicy.fingerprint
                    }
                    if (diagnosticCode != null) {
                        contexts["diagnostics"] = mapOf("diagnostic_code" to diagnosticCode)
                    }
                    // Data goes to both breadcrumb data and event extras, so it is visible either
                    // way.
                    recordWithPolicy.data.forEach { (key, value) -> setExtra(key, value) }
                }
                Sentry.captureEvent(event)
            }
        }.onFailure { error ->
            Log.e(TAG, "Failed to record native Sentry diagnostic", error)
        }
    }

    /**
     * Looked up on each record rather than cached, so a diagnostic code that changes is picked up
     * on the next record.
     */
    private fun currentDiagnosticCode(): String? {
        val context = applicationContext ?: return null
        return DeviceManager.getDiagnosticCode(context)
    }

    /**
     * Shared device and build context for WebView records. android_version and os_version carry
     * the same value, as do version_code and build_number.
     */
    private fun webViewContext(url: String?): Map<String, Any?> {
        return buildMap {
            put("android_version", Build.VERSION.RELEASE.orEmpty())
            put("os_version", Build.VERSION.RELEASE.orEmpty())
            put("device_model", listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim())
            put("webview_context", "Android WebView")
            put("webview_version", currentWebViewVersion())
            put("wl", BuildConfig.FLAVOR)
            put("application_id", BuildConfig.APPLICATION_ID)
            put("store", BuildConfig.STORE)
            put("app_version", BuildConfig.VERSION_NAME)
            put("version_code", BuildConfig.VERSION_CODE)
            put("build_number", BuildConfig.VERSION_CODE)
            // The url key is present only when the sanitized URL is non-null.
            sanitizedUrl(url)?.let { put("url", it) }
        }
    }

    /**
     * Scope-wide tags set once in configureScope. They apply to later events only if the scope was
     * configured while Sentry was enabled.
     */
    private fun IScope.setCommonDiagnosticTags() {
        setTag("diagnostic_policy", DIAGNOSTIC_POLICY)
        setTag("platform", CATEGORY)
        setTag("wl", BuildConfig.FLAVOR)
        setTag("application_id", BuildConfig.APPLICATION_ID)
        setTag("app_version", BuildConfig.VERSION_NAME)
        setTag("version_code", BuildConfig.VERSION_CODE.toString())
        setTag("build_number", BuildConfig.VERSION_CODE.toString())
        setTag("build_type", BuildConfig.BUILD_TYPE)
        setTag("store", BuildConfig.STORE)
        setTag("android_version", Build.VERSION.RELEASE.orEmpty())
        setTag("os_version", Build.VERSION.RELEASE.orEmpty())
        setTag("device_model", listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim())
        setTag("webview_version", currentWebViewVersion())
    }

    /**
     * Sets the same tag set directly on each event, so events carry it even when configureScope
     * never ran. Keep it in step with the scope version.
     */
    private fun SentryEvent.setCommonDiagnosticTags() {
        setTag("diagnostic_policy", DIAGNOSTIC_POLICY)
        setTag("platform", CATEGORY)
        setTag("wl", BuildConfig.FLAVOR)
        setTag("application_id", BuildConfig.APPLICATION_ID)
        setTag("app_version", BuildConfig.VERSION_NAME)
        setTag("version_code", BuildConfig.VERSION_CODE.toString())
        setTag("build_number", BuildConfig.VERSION_CODE.toString())
        setTag("build_type", BuildConfig.BUILD_TYPE)
        setTag("store", BuildConfig.STORE)
        setTag("android_version", Build.VERSION.RELEASE.orEmpty())
        setTag("os_version", Build.VERSION.RELEASE.orEmpty())
        setTag("device_model", listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim())
        setTag("webview_version", currentWebViewVersion())
    }

    /**
     * Resolves the WebView package version once and caches it. "unknown" is also cached, so a
     * failed lookup is not retried.
     */
    private fun currentWebViewVersion(): String {
        cachedWebViewVersion?.let { return it }

        // getCurrentWebViewPackage exists only from API 26; older devices report "unknown".
        val resolvedVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching { WebView.getCurrentWebViewPackage()?.versionName }.getOrNull()
        } else {
            null
        } ?: "unknown"

        cachedWebViewVersion = resolvedVersion
        return resolvedVersion
    }

    /**
     * Applies key rules before value rules: redaction first, then device-id hashing, then URL or
     * console normalisation. The result is limited to MAX_STRING_LENGTH, so a 250-character value
     * keeps its first 200 characters.
     */
    private fun sanitizedValue(value: Any?, key: String): String? {
        if (value == null) {
            return null
        }

        val normalizedKey = key.lowercase()
        // Key matching is case-insensitive and mostly by substring, so "auth_token" or
        // "Set-Cookie" are redacted. "pin" must match exactly, so "pin_route" passes.
        if (
            normalizedKey.contains("cookie") ||
            normalizedKey.contains("authorization") ||
            normalizedKey.contains("password") ||
            normalizedKey.contains("secret") ||
            normalizedKey.contains("token") ||
            normalizedKey == "pin"
        ) {
            return "redacted"
        }

        // Any key containing device_id, such as session_device_id, is hashed rather than sent raw.
        if (normalizedKey.contains("device_id") || normalizedKey.contains("deviceid")) {
            return "fingerprint:${fingerprint(value.toString())}"
        }

        // For URL keys, a blank value returns null so the entry is dropped. An unparsable URL
        // returns the invalid-URL marker instead.
        val string = when (normalizedKey) {
            "url", "source_id", "page_url" -> sanitizedUrl(value.toString()) ?: return null
            "console_message" -> normalizedConsoleMessage(value.toString())
            else -> value.toString()
        }
        // Empty strings are dropped so records never carry empty values.
        if (string.isEmpty()) {
            return null
        }
        return if (string.length > MAX_STRING_LENGTH) {
            string.take(MAX_STRING_LENGTH)
        } else {
            string
        }
    }

    /**
     * One-to-one mapping; adding a Level constant makes this when non-exhaustive until it is
     * handled.
     */
    private fun NativeSentryDiagnosticRecord.Level.toSentryLevel(): SentryLevel {
        return when (this) {
            NativeSentryDiagnosticRecord.Level.INFO -> SentryLevel.INFO
            NativeSentryDiagnosticRecord.Level.WARNING -> SentryLevel.WARNING
            NativeSentryDiagnosticRecord.Level.ERROR -> SentryLevel.ERROR
        }
    }
}

package com.allara.app

/**
 * Native-side diagnostic record projected for Sentry. Data, tags and fingerprint default to
 * empty, so a breadcrumb needs only kind, name, category and level.
 */
internal data class NativeSentryDiagnosticRecord(
    val kind: Kind,
    val name: String,
    val category: String,
    val level: Level,
    val data: Map<String, String>,
    val tags: Map<String, String> = emptyMap(),
    val fingerprint: List<String> = emptyList()
) {
    enum class Kind { BREADCRUMB, EVENT }
    enum class Level { INFO, WARNING, ERROR }
}

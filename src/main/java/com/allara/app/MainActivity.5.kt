package com.allara.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient.ERROR_CONNECT
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import android.webkit.WebViewClient.ERROR_IO
import android.webkit.WebViewClient.ERROR_TIMEOUT
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import org.json.JSONObject

// This file is an excerpt of MainActivity. It holds the web-view loading, PIN migration,
// push-navigation resolution and web-ready timeout handling. The listed members are declared elsewhere in the class:
//   fun injectMobileRuntimeJavaScript(view: WebView? = null)
//   private fun markWebReady(source: String)
//   private fun webReadyTimeoutDiagnostics(loadId: Int): Map<String, Any?>
//   private fun isWebViewRecoveryAllowedNow(): Boolean
//   private fun recoverFromBlankScreenTimeout(url: String)
//   private fun schedulePendingWebLogoutFinalize(traceId: String, origin: String, reason: String, delayMs: Long)
//   private fun startPinActivity(mode: String)
//   fun redactUrlForLog(url: String): String
//   private fun debugWebReadyTimeoutOverrideMs(): Long?
//   private fun shouldUseWebReadyBridge(): Boolean
class MainActivity : AppCompatActivity() {

    companion object

    private lateinit var appConfig: AppConfig
    internal lateinit var webView: WebView
    private var pendingPushNavigationUrl: String? = null

    private val webReadyTimeoutMs: Long
    private val webBootstrapReadyTimeoutMs: Long
    private val legacyPageFinishedReadyFallbackMs: Long
    private val pendingWebLogoutWebReadyFinalizeDelayMs: Long

    private val webReadyTimeoutHandler = Handler(Looper.getMainLooper())
    private var webReadyTimeoutRunnable: Runnable? = null
    private val webReadyFallbackHandler = Handler(Looper.getMainLooper())
    private var webReadyFallbackRunnable: Runnable? = null
    private var currentLoadId: Int = 0
    private var currentWebReadyTimeoutMs: Long = 0L
    private var currentWebReadyTimeoutProfile: String? = null
    private var hasReachedWebReadyProxy: Boolean = false
    private var waitsForWebReadyBridge: Boolean = false
    private var currentMainFrameLoadFailed: Boolean = false
    /**
     * Bekleyen web logout isteginin {@code traceId} degeri.
     * Doluyken web-ready geldiginde loader korunur ve finalize planlanir.
     */
    private var pendingWebLogoutTraceId: String? = null
    /**
     * Bekleyen logout isteginin kaynagi; finalize cagrisina baglam olarak iletilir.
     */
    private var pendingWebLogoutOrigin: String? = null
    private var pendingWebLogoutStage: Int = 0

    private fun mapWebLoadError(
        errorCode: Int?,
        description: String?
    ): String {
        val details = description.orEmpty()

        return when {
            // The TLS text check runs before the error-code checks, so a matching description
            // overrides the code.
            details.contains("ERR_SPDY_INADEQUATE_TRANSPORT_SECURITY") ||
                details.contains("INADEQUATE_TRANSPORT_SECURITY") -> {
                Log.e("WebViewError", "SSL/TLS configuration issue detected")
                getString(R.string.web_error_secure_connection)
            }
            errorCode == ERROR_HOST_LOOKUP -> getString(R.string.web_error_host_lookup)
            // Connection-type errors read as "no connection" only when no suitable network exists.
            // Otherwise the generic load-failure text is shown.
            errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT || errorCode == ERROR_IO ->
                if (isNetworkAvailable()) getString(R.string.web_error_load_failed)
                else getString(R.string.web_error_no_connection)
            else -> getString(R.string.web_error_load_failed)
        }
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        // Only the transport type is checked. A network on any transport other than Wi-Fi,
        // cellular or Ethernet counts as unavailable.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun authenticateAndLoad() {
        // Runs only when no PIN exists yet and migration has not already been marked done.
        if (!PinManager.hasPin(this) && !PinManager.isRnPinMigrationDone(this)) {
            val migrated = tryMigratePinFromReactNative()
            // Marked done whether or not a PIN was found, so migration runs at most once per
            // install and a failed attempt is never retried.
            PinManager.markRnPinMigrationDone(this)
            Log.d("MainActivity", "RN PIN migration attempted, success=$migrated")
        }

        if (PinManager.hasPin(this)) {
            startPinActivity("enter")
        } else if (PinManager.isPinSetupInProgress(this)) {
            // PIN hala kurulmamis kullanici installation ekranina yonlendiriliyor.
            Log.d("MainActivity", "PIN setup in progress, forcing installation screen")
            startPinActivity("installation")
        } else {
            // A pending push URL forces a load, so it replaces a page that is already shown.
            loadContent(force = pendingPushNavigationUrl != null)
        }
    }

    /**
     * Eski React Native uygulamasindan PIN verisini migrate eder.
     * Iki kaynagi dener: RN storage veritabanlari (RKStorage, AsyncStorage)
     * ve SharedPreferences XML dosyalari.
     */
    private fun tryMigratePinFromReactNative(): Boolean {
        // RN storage veritabanlarini sirayla dene (RKStorage oncelikli, AsyncStorage fallback).
        for (dbName in listOf("RKStorage", "AsyncStorage")) {
            try {
                val dbPath = getDatabasePath(dbName)
                // A missing database is skipped without logging.
                if (dbPath?.exists() != true) {
                    continue
                }

                val db = android.database.sqlite.SQLiteDatabase.openDatabase(
                    dbPath.path,
                    null,
                    android.database.sqlite.SQLiteDatabase.OPEN_READONLY
                )

                db.use { database ->
                    val cursor = database.rawQuery(
                        "SELECT key, value FROM catalystLocalStorage WHERE key LIKE ? OR key LIKE ?",
                        arrayOf("%authStore%", "%pincode%")
                    )

                    cursor.use { c ->
                        while (c.moveToNext()) {
                            // Rows with a null value are skipped.
                            val value = c.getString(1) ?: continue
                            // The first valid PIN ends the search. Remaining databases and the
                            // shared_prefs scan are skipped.
                            if (tryExtractAndSavePinFromJson(value)) return true
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "RN PIN migration (db=$dbName) failed", e)
            }
        }

        // RN storage SharedPreferences XML dosyalarindan da dene.
        try {
            val prefsDir = File(applicationInfo.dataDir, "shared_prefs")
            if (prefsDir.exists()) {
                prefsDir.listFiles()?.forEach { file ->
                    if (!file.name.endsWith(".xml")) return@forEach
                    try {
                        val content = file.readText()
                        // Only files that mention either key are scanned for JSON.
                        if (!content.contains("authStore") && !content.contains("pincode")) return@forEach

                        // Non-greedy match: each match runs from a brace to the nearest closing
                        // brace. Only flat objects come out whole; a nested fragment fails to
                        // parse and is skipped.
                        val jsonRegex = "\\{[\\s\\S]*?\\}".toRegex()
                        jsonRegex.findAll(content).forEach { match ->
                            if (tryExtractAndSavePinFromJson(match.value)) return true
                        }
                    } catch (e: Exception) {
                        // Dosya okuma hatasi sessizce yutulur; sonraki dosyaya gecilir.
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "RN PIN migration (shared_prefs) failed", e)
        }

        return false
    }

    /**
     * Verilen JSON string'inden "pincode" alanini çıkarír, gecerliliğini dogrular
     * (PinManager uzunluk kontrolu ve yalnizca rakam) ve yeni sistemde kaydeder.
     * @return PIN başarılı sekilde çıkarıldıysa ve kaydedildiyse true.
     */
    private fun tryExtractAndSavePinFromJson(jsonStr: String): Boolean {
        return try {
            var json = JSONObject(jsonStr)
            // Dogrudan pincode veya biometricIsUse iceren kokse kullan, yoksa nested
            // yapilari acmayi dene (authStore, state gibi persisted state katmanlari).
            if (!json.has("pincode") && !json.has("biometricIsUse")) {
                if (json.has("authStore")) {
                    json = json.getJSONObject("authStore")
                } else if (json.has("state")) {
                    json = json.getJSONObject("state")
                }
            }

            // A numeric pincode is turned into text, so a stored 1234 becomes "1234". Leading
            // zeros a number cannot hold are not restored. A literal "null" or blank string counts
            // as no PIN.
            val pinValue =
                when (val rawPinValue = json.opt("pincode")) {
                    is String -> rawPinValue
                    is Number -> rawPinValue.toString()
                    else -> null
                }?.takeIf { it.isNotBlank() && it.lowercase() != "null" }

            // The PIN must pass the length check and contain digits only.
            if (!pinValue.isNullOrEmpty() && PinManager.validatePinLength(pinValue) && pinValue.all { it.isDigit() }) {
                PinManager.savePin(this, pinValue)
                // Biometrics default to off when the flag is absent.
                val biometricIsUse = json.optBoolean("biometricIsUse", false)
                PinManager.setBiometricEnabled(this, biometricIsUse)
                Log.d("MainActivity", "RN PIN migrated successfully (biometric=$biometricIsUse)")
                return true
            }
            false
        } catch (e: Exception) {
            // Any parse error counts as no PIN, so the caller moves on to the next candidate.
            false
        }
    }

    private fun resolvePushNavigationUrl(intent: Intent?): String? {
        // App-link intents take precedence over push extras and are not logged here.
        if (SmsAppLinkResolver.isAppLinkIntent(intent)) {
            return SmsAppLinkResolver.resolveUrl(appConfig.webViewUrl, intent)
        }

        val resolvedUrl = PushNavigationResolver.resolveUrl(appConfig.webViewUrl, intent)
        if (resolvedUrl != null) {
            PushOpenDebug.log("MainActivity:resolved push navigation url=${redactUrlForLog(resolvedUrl)}")
        }
        return resolvedUrl
    }

    private fun takeInitialWebViewUrl(): String {
        val targetUrl = pendingPushNavigationUrl ?: appConfig.webViewUrl
        // Consumed once: later loads fall back to the configured URL.
        pendingPushNavigationUrl = null
        return targetUrl
    }

    private fun loadContent(force: Boolean = false) {
        if (force) {
            injectMobileRuntimeJavaScript()
            webView.loadUrl(takeInitialWebViewUrl())
            return
        }

        val currentUrl = webView.url
        // Without force, a page already loaded is kept. Only an empty or about:blank WebView gets
        // the initial URL.
        if (!currentUrl.isNullOrEmpty() && currentUrl != "about:blank") {
            return
        }

        injectMobileRuntimeJavaScript()
        webView.loadUrl(takeInitialWebViewUrl())
    }

    private fun isPrimaryWebViewUrl(url: String?): Boolean {
        val configuredHost = runCatching { Uri.parse(appConfig.webViewUrl).host }.getOrNull()
        val targetHost = runCatching { Uri.parse(url ?: appConfig.webViewUrl).host }.getOrNull()
        // Compares hosts only. A blank configured host never matches. A null url is checked
        // against the configured URL itself, so it matches whenever that host exists.
        return !configuredHost.isNullOrBlank() && configuredHost == targetHost
    }

    private fun initialWebReadyTimeoutMs(url: String?): Long {
        // A debug override wins over every other rule, including a pending logout.
        debugWebReadyTimeoutOverrideMs()?.let { return it }
        // During a pending web logout the default timeout is used even for the primary host.
        if (pendingWebLogoutTraceId != null) {
            return webReadyTimeoutMs
        }
        return if (isPrimaryWebViewUrl(url)) {
            webBootstrapReadyTimeoutMs
        } else {
            webReadyTimeoutMs
        }
    }

    private fun scheduleWebReadyTimeout(
        loadId: Int,
        timeoutMs: Long = webReadyTimeoutMs
    ) {
        cancelWebReadyTimeout()
        currentWebReadyTimeoutMs = timeoutMs
        // The profile is derived by value equality. If both timeouts hold the same value, the
        // label is always "web_bootstrap".
        currentWebReadyTimeoutProfile =
            if (timeoutMs == webBootstrapReadyTimeoutMs) "web_bootstrap" else "default"
        // The old timer is cancelled and the timeout values are recorded even when no new timer is
        // posted.
        if (!isWebViewRecoveryAllowedNow()) {
            return
        }

        val timeoutRunnable = Runnable {
            // Cleared first so a later cancel does not try to remove a runnable that has already
            // run.
            webReadyTimeoutRunnable = null
            // Ignores timers from an earlier load or a load that already reached web-ready.
            if (currentLoadId != loadId || hasReachedWebReadyProxy) {
                return@Runnable
            }

            val url = if (::webView.isInitialized) webView.url ?: appConfig.webViewUrl else appConfig.webViewUrl
            // Checked again when the timer fires, because the state may have changed since
            // scheduling.
            if (!isWebViewRecoveryAllowedNow()) {
                NativeSentryDiagnostics.webViewRecoveryAction(
                    "skip_background",
                    "blank_screen_timeout",
                    url
                )
                return@Runnable
            }
            NativeSentryDiagnostics.webViewBlankScreenTimeout(
                url = url,
                timeoutSeconds = timeoutMs / 1_000L,
                webContext = webReadyTimeoutDiagnostics(loadId)
            )
            recoverFromBlankScreenTimeout(url)
        }

        webReadyTimeoutRunnable = timeoutRunnable
        webReadyTimeoutHandler.postDelayed(timeoutRunnable, timeoutMs)
    }

    private fun cancelWebReadyTimeout() {
        webReadyTimeoutRunnable?.let(webReadyTimeoutHandler::removeCallbacks)
        webReadyTimeoutRunnable = null
        // Cancelling the timeout also drops the page-finished fallback.
        cancelLegacyPageFinishedReadyFallback()
    }

    private fun scheduleLegacyPageFinishedReadyFallback(loadId: Int) {
        cancelLegacyPageFinishedReadyFallback()
        val fallbackRunnable = Runnable {
            // The fallback marks ready only for legacy pages that await no bridge and whose main
            // frame did not fail.
            if (currentLoadId == loadId && !hasReachedWebReadyProxy && !waitsForWebReadyBridge && !currentMainFrameLoadFailed) {
                markWebReady("page_finished_fallback")
            }
        }
        webReadyFallbackRunnable = fallbackRunnable
        webReadyFallbackHandler.postDelayed(fallbackRunnable, legacyPageFinishedReadyFallbackMs)
    }

    private fun cancelLegacyPageFinishedReadyFallback() {
        webReadyFallbackRunnable?.let(webReadyFallbackHandler::removeCallbacks)
        webReadyFallbackRunnable = null
    }

    private fun handleWebBootstrapStarted() {
        val url = if (::webView.isInitialized) webView.url ?: appConfig.webViewUrl else appConfig.webViewUrl
        NativeSentryDiagnostics.webViewBootstrapStarted(url)

        // Legacy path: no blank-screen timeout is scheduled, only the page-finished fallback.
        if (!shouldUseWebReadyBridge()) {
            scheduleLegacyPageFinishedReadyFallback(currentLoadId)
            return
        }

        // Set before scheduling so a fallback still in flight cannot mark the page ready.
        waitsForWebReadyBridge = true
        hasReachedWebReadyProxy = false
        cancelLegacyPageFinishedReadyFallback()
        val timeoutOverrideMs = debugWebReadyTimeoutOverrideMs()
        scheduleWebReadyTimeout(currentLoadId, timeoutOverrideMs ?: webBootstrapReadyTimeoutMs)
    }

    private fun handleWebReady() {
        // Setting this flag stops any pending page-finished fallback from marking the page ready a
        // second time.
        waitsForWebReadyBridge = true
        val traceId = pendingWebLogoutTraceId
        // While a web logout is pending, markWebReady is skipped so the loader stays visible.
        if (traceId != null) {
            val origin = pendingWebLogoutOrigin ?: "pin_activity_result"
            LogoutDebug.log(
                traceId,
                "MainActivity.handleWebReady",
                "pendingWebLogout=true stage=$pendingWebLogoutStage -> keep loader and schedule finalize"
            )
            cancelWebReadyTimeout()
            cancelLegacyPageFinishedReadyFallback()
            // At stage 0 the timers are still cancelled, but no finalize is scheduled.
            if (pendingWebLogoutStage > 0) {
                schedulePendingWebLogoutFinalize(
                    traceId = traceId,
                    origin = origin,
                    reason = "webReady_after_mobile_logout",
                    delayMs = pendingWebLogoutWebReadyFinalizeDelayMs
                )
            }
            return
        }
        markWebReady("web_ready")
    }
}

package com.allara.app

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    
    private lateinit var webView: WebView
    private lateinit var loadingOverlay: View
    private lateinit var appConfig: AppConfig
    private var logoutRequested: Boolean = false
    
    private var hasReachedWebReadyProxy: Boolean = false
    private var nativeFeatureExtension: NativeFeatureExtension? = null
    private var pinAuthenticationGeneration: Int = 0
    private var logoutFinalized: Boolean = false
    private var authorizedEventReceived: Boolean = false

    // State of a web logout in progress (PIN logout through the web page)
    private var pendingWebLogoutTraceId: String? = null
    private var pendingWebLogoutOrigin: String? = null
    private var pendingWebLogoutTargetUrl: String? = null
    private var pendingWebLogoutStage: Int = 0
    private var pendingWebLogoutFinalizeScheduled: Boolean = false
    private var pendingWebLogoutTimeoutRunnable: Runnable? = null
    private val pendingWebLogoutHandler = Handler(Looper.getMainLooper())
    private val pendingWebLogoutWebReadyFinalizeDelayMs: Long
    
    /**
     * Runs the web-side logout, then native cleanup, then handleLogout. The extension is told
     * about the logout before the repeat guard, so onLogout fires on every call, including skipped
     * repeats. logoutRequested is never reset here, so only the first call gets past the guard.
     */
    private fun performLogout(traceId: String, origin: String) {
        // Notify the feature-extension layer about the logout first.
        nativeFeatureExtension?.onLogout()
        // Защита от повторных вызовов
        if (logoutRequested) {
            LogoutDebug.log(traceId, "MainActivity.performLogout", "alreadyRequested=true origin=$origin -> skip")
            return
        }
        logoutRequested = true

        val deviceIdBefore = DeviceManager.getDeviceId(this)
        val hasPinBefore = PinManager.hasPin(this)

        val logoutBaseUrl = appConfig.apiBaseUrl ?: appConfig.webViewUrl
        LogoutDebug.log(
            traceId,
            "MainActivity.performLogout",
            "start origin=$origin webViewUrl=${webView.url} configWebViewUrl=${appConfig.webViewUrl} baseUrl=$logoutBaseUrl deviceIdBefore=${LogoutDebug.idSummary(deviceIdBefore)} hasPin=$hasPinBefore logoutFinalized=$logoutFinalized"
        )
        LogoutDebug.log(traceId, "MainActivity.performLogout", "cookie(before): ${LogoutDebug.cookieSummary(logoutBaseUrl)}")
        
        // Очищаем WebView данные
        if (::webView.isInitialized) {
            // 1. Очищаем localStorage в JavaScript
            webView.evaluateJavascript("""
            (function() {
                try {
                    // ВАЖНО: сначала пытаемся сделать "нормальный" logout в веб-контексте (пока токены/сторедж живы),
                    // а уже потом чистим storage/cookies. Иначе веб может потерять авторизацию и не обновить состояние в БД.
                    if (typeof window.logout === 'function') {
                        try { window.logout(); } catch(e) {}
                    }
                    // Также отправляем событие logout
                    try { window.dispatchEvent(new Event('logout')); } catch(e) {}

                    // Затем чистим storage (с небольшой задержкой, чтобы успел уйти запрос из веба)
                    setTimeout(function() {
                      try {
                        localStorage.clear();
                        sessionStorage.clear();
                        console.log('localStorage and sessionStorage cleared');
                      } catch(e) {
                        console.error('Error clearing storage:', e);
                      }
                    }, 300);
                } catch(e) {
                    console.error('Error clearing storage:', e);
                }
            })();
            """.trimIndent()) { result ->
                LogoutDebug.log(traceId, "MainActivity.performLogout", "evaluateJavascript(clearStorage) result=$result")
            }
            
            // 2. Очищаем cookies через CookieManager
            // Используем небольшую задержку, чтобы убедиться, что JavaScript выполнился
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                // This runnable is posted with a 500 ms delay, which is later than the page's 300
                // ms storage-clearing timer. That gives window.logout and the storage clear a
                // chance to run while the cookies still exist.
                fun clearAllCookies() {
                    LogoutDebug.log(traceId, "MainActivity.performLogout", "clearingCookies()")
                    val cookieManager = CookieManager.getInstance()
                    // Удаляем все cookies без ограничений
                    cookieManager.removeAllCookies(null)
                    // flush writes the cookie removal to persistent storage, so the cleared state
                    // survives the process being killed.
                    cookieManager.flush()
                    LogoutDebug.log(traceId, "MainActivity.performLogout", "cookie(after): ${LogoutDebug.cookieSummary(logoutBaseUrl)}")
                }

                clearAllCookies()
                
                // 3. Очищаем все WebStorage данные через WebView API
                try {
                    LogoutDebug.log(traceId, "MainActivity.performLogout", "clearingWebStorage()")
                    WebStorage.getInstance().deleteAllData()
                } catch (e: Exception) {
                    Log.e("MainActivity", "[$traceId] error clearing WebStorage", e)
                }

                // 4. Очищаем кеш WebView
                webView.clearCache(true)
                webView.clearHistory()
                
                // 5. Очищаем все файлы кеша приложения (дополнительная зачистка)
                try {
                    LogoutDebug.log(traceId, "MainActivity.performLogout", "clearingAppCache(cacheDir.deleteRecursively)")
                    val cacheDir = webView.context.cacheDir
                    // cacheDir belongs to the whole app, so this deletes every cache file, not
                    // only WebView's.
                    cacheDir.deleteRecursively()
                } catch (e: Exception) {
                    Log.e("MainActivity", "[$traceId] error clearing cache", e)
                }
            }, 500) // 500ms задержка, чтобы JavaScript успел выполниться
        }
        
        // Очищаем SharedPreferences WebView
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            // This runnable is posted after the cookie runnable, with the same 500 ms delay on the
            // same main looper, so it runs after the cookie and cache clearing. handleLogout is
            // therefore the last step.
            LogoutDebug.log(traceId, "MainActivity.performLogout", "clearingWebViewSharedPrefs(name=webview)")
            webView.context.getSharedPreferences("webview", MODE_PRIVATE).edit().clear().apply()
            handleLogout(traceId, origin)
        }, 500) // Задержка, чтобы все очистки завершились
    }

    private fun buildWebLogoutUrl(): String {
        return try {
            val uri = Uri.parse(appConfig.webViewUrl)
            val path = uri.path ?: ""
            val logoutPath = when {
                path.endsWith("/mobile/login") -> {
                    path.removeSuffix("/mobile/login") + "/mobile/logout"
                }
                // Any other path loses its prefix. For example, "/app/mobile/home" becomes
                // "/mobile/logout", and the else branch gives the same result.
                path.contains("/mobile/") -> "/mobile/logout"
                else -> "/mobile/logout"
            }
            uri.buildUpon()
                .clearQuery()
                .fragment(null)
                .path(logoutPath)
                .build()
                .toString()
        } catch (_: Exception) {
            // This fallback keeps any query and fragment, unlike the Uri branch.
            appConfig.webViewUrl.replace("/mobile/login", "/mobile/logout")
        }
    }

    /**
     * Loads the web logout page and records pending state so a later redirect can finish the
     * native logout. Without a WebView it goes straight to performLogout.
     */
    private fun performPinLogoutViaWeb(traceId: String, origin: String) {
        if (!::webView.isInitialized) {
            LogoutDebug.log(traceId, "MainActivity.performPinLogoutViaWeb", "webView not initialized -> fallback performLogout()")
            performLogout(traceId, origin)
            return
        }

        val logoutUrl = buildWebLogoutUrl()
        cancelPendingPushPermissionRequest()
        hideWebErrorOverlay()
        showLoader()
        try {
            loadingOverlay.bringToFront()
            // Hides the WebView behind the overlay so the logout page is never shown. Failures are
            // ignored so the logout still proceeds.
            webView.alpha = 0f
        } catch (_: Exception) {
        }
        pendingWebLogoutTraceId = traceId
        pendingWebLogoutOrigin = origin
        pendingWebLogoutTargetUrl = logoutUrl
        pendingWebLogoutStage = 0
        pendingWebLogoutFinalizeScheduled = false
        // Cancels a timeout left by an earlier web logout so it cannot finalize this one.
        pendingWebLogoutTimeoutRunnable?.let { pendingWebLogoutHandler.removeCallbacks(it) }
        pendingWebLogoutTimeoutRunnable = null
        LogoutDebug.log(traceId, "MainActivity.performPinLogoutViaWeb", "loadUrl(logoutUrl)=$logoutUrl currentUrl=${webView.url}")
        NativeSentryDiagnostics.webViewRecoveryAction("load_url", "pin_logout", logoutUrl)
        webView.post {
            webView.loadUrl(logoutUrl)
        }
    }

    /**
     * Returns true only while a web logout is pending and the URL is a plain (non-mobile) login
     * page. The URL is logged without its query or fragment.
     */
    private fun handlePendingWebLogoutPlainLoginRedirect(url: Uri?, source: String): Boolean {
        val traceId = pendingWebLogoutTraceId ?: return false
        if (!isPlainWebLoginUrl(url)) return false
        val origin = pendingWebLogoutOrigin ?: "pin_activity_result"
        val urlText = url?.buildUpon()?.clearQuery()?.fragment(null)?.build()?.toString() ?: "unknown"
        LogoutDebug.log(
            traceId,
            "MainActivity.$source",
            "pendingWebLogout=true blocked plain web login redirect url=$urlText -> finalizeLogoutAfterWebLogout()"
        )
        NativeSentryDiagnostics.webViewRecoveryAction("stop_loading", "pin_logout_redirect", urlText)
        schedulePendingWebLogoutFinalize(traceId, origin, "blocked_plain_web_login_redirect", pendingWebLogoutWebReadyFinalizeDelayMs)
        return true
    }

    private fun isPlainWebLoginUrl(url: Uri?): Boolean {
        // Example: "/auth/login/" is trimmed to "/auth/login" and matches, while "/mobile/login"
        // is excluded. A null URL or path gives false.
        val path = url?.path?.trimEnd('/') ?: return false
        return path.endsWith("/login") && !path.endsWith("/mobile/login")
    }

    private fun schedulePendingWebLogoutFinalize(traceId: String, origin: String, reason: String, delayMs: Long) {
        // One-shot: a second redirect or timeout is ignored once finalize is scheduled.
        if (pendingWebLogoutFinalizeScheduled) return
        pendingWebLogoutFinalizeScheduled = true
        pendingWebLogoutTimeoutRunnable?.let { pendingWebLogoutHandler.removeCallbacks(it) }
        pendingWebLogoutTimeoutRunnable = null
        // Pending state is cleared before posting, so later redirects return false at the traceId
        // check. traceId and origin are passed as captured values.
        pendingWebLogoutTraceId = null
        pendingWebLogoutOrigin = null
        pendingWebLogoutTargetUrl = null
        pendingWebLogoutStage = 0
        pendingWebLogoutHandler.postDelayed({
            finalizeLogoutAfterWebLogout(traceId, origin, reason)
        }, delayMs)
    }

    private fun finalizeLogoutAfterWebLogout(traceId: String, origin: String, reason: String) {
        LogoutDebug.log(traceId, "MainActivity.finalizeLogoutAfterWebLogout", "reason=$reason -> performLogout()")
        performLogout(traceId, origin)
    }
    
    /**
     * Guarded by logoutFinalized so the session delete, ID reset and navigation happen once.
     */
    private fun handleLogout(traceId: String = LogoutDebug.newTraceId("main_handleLogout"), origin: String = "unknown") {
        // Защита от повторного вызова
        if (logoutFinalized) {
            LogoutDebug.log(traceId, "MainActivity.handleLogout", "alreadyFinalized=true origin=$origin -> skip")
            return
        }
        logoutFinalized = true

        val deviceId = DeviceManager.getDeviceId(this)
        val hasPin = PinManager.hasPin(this)
        val logoutBaseUrl = appConfig.apiBaseUrl ?: appConfig.webViewUrl
        LogoutDebug.log(traceId, "MainActivity.handleLogout", "start origin=$origin baseUrl=$logoutBaseUrl deviceIdBefore=${LogoutDebug.idSummary(deviceId)} hasPinBefore=$hasPin cookie(now): ${LogoutDebug.cookieSummary(logoutBaseUrl)}")
        
        // Errors are only logged, so the local logout continues even if the backend call fails. It
        // runs before the new device ID is generated.
        try {
            // ВАЖНО: Удаляем сессию с бэкенда при logout
            DeviceSessionApi.deleteSession(this, logoutBaseUrl)
        } catch (e: Exception) {
            Log.e("MainActivity", "[$traceId] error calling DeviceSessionApi.deleteSession", e)
        }
        
        // A fresh device ID is issued on every finalized logout, before the PIN is cleared.
        val newId = DeviceManager.generateNewDeviceId(this)
        NativeSentryDiagnostics.configureScope(this)
        
        // Удаляем PIN-данные
        PinManager.clearPin(this)
        LogoutDebug.log(traceId, "MainActivity.handleLogout", "done local logout: deviceIdAfter=${LogoutDebug.idSummary(newId)} hasPinAfter=${PinManager.hasPin(this)} -> navigate WelcomeActivity")
        
        // Переходим на WelcomeActivity
        val intent = Intent(this, WelcomeActivity::class.java)
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to this screen
        // after logout.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }
    
    private fun handleAuthorized() {
        Toast.makeText(this, "Авторизация успешна", Toast.LENGTH_SHORT).show()
        authorizedEventReceived = true
    }

    private fun handleUserName(userName: String) {
        Toast.makeText(this, "Добро пожаловать, $userName!", Toast.LENGTH_SHORT).show()
    }
    
    private fun handlePinRequired() {
        Log.d("MainActivity", "handlePinRequired called, starting PinActivity")
        // The setup flag is set before PinActivity starts.
        PinManager.setPinSetupInProgress(this, true)
        startPinActivity("installation")
    }
    
    private fun startPinActivity(mode: String) {
        // Incremented on every PIN screen launch, including repeated launches.
        pinAuthenticationGeneration++
        Log.d("MainActivity", "startPinActivity called with mode: $mode")
        NativeSentryDiagnostics.pinLifecycle("pin_screen_opened", mode, hasReachedWebReadyProxy)
        val intent = Intent(this, PinActivity::class.java)
        intent.putExtra("mode", mode)
        // The result comes back through onActivityResult with request code 1001.
        startActivityForResult(intent, 1001)
    }
}

package com.allara.app

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * This must equal the authority of the app's FileProvider. Otherwise getUriForFile throws
         * and the chooser fails.
         */
        private const val IMAGE_CAPTURE_AUTHORITY = "com.allara.allara.fileprovider"
    }

    private lateinit var appConfig: AppConfig
    lateinit var webView: WebView
    private lateinit var postMessageHandler: PostMessageHandler

    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    private var pendingCameraUri: Uri? = null
    private var pendingCameraFile: File? = null

    private var currentLoadId: Int = 0
    private val pendingWebLogoutHandler = Handler(Looper.getMainLooper())
    private lateinit var webReadyTimeoutHandler: Handler
    private lateinit var popupWebViews: MutableSet<WebView>
    private var popupWebViewTimeoutMs: Long = 0L
    private var waitsForWebReadyBridge: Boolean = false
    private var currentMainFrameLoadFailed: Boolean = false
    private var currentPageFinished: Boolean = false
    private var currentLoadStartedAtMs: Long? = null
    private var pendingWebLogoutFinalizeScheduled: Boolean = false
    private var pendingWebLogoutTimeoutRunnable: Runnable? = null
    private var pendingWebLogoutTraceId: String? = null
    private var pendingWebLogoutOrigin: String? = null
    private var pendingWebLogoutTargetUrl: String? = null
    /**
     * 0 until the first /mobile/logout page finishes during a pending logout, then 1 until the
     * pending state is cleared.
     */
    private var pendingWebLogoutStage: Int = 0
    private var hasReachedWebReadyProxy: Boolean = false
    private lateinit var webViewDiagnostics: WebViewDiagnosticSession
    private var pendingRenderProcessRecoveryUrl: String? = null
    private var maxImmediateRenderProcessRecoveries: Int = 0

    // File picker launcher for universal file selection
    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(webView: WebView) {
        installNativeFeatureBridge(webView)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // http subresources on an https page are always blocked.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Both settings are needed for onCreateWindow to be called. Without multiple-window
            // support, window.open navigates this WebView instead.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
        }

        webView.addJavascriptInterface(NativeVpnBannerCapability, "KonsolVpnBanner")
        installDocumentStartMobileRuntime(webView)

        try {
            webView.addJavascriptInterface(postMessageHandler, "AndroidPostMessage")
        } catch (_: Exception) {
        }

        webView.webChromeClient = object : android.webkit.WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: android.webkit.ConsoleMessage?): Boolean {
                consoleMessage?.message()?.let { msg ->
                    if (consoleMessage.messageLevel() == android.webkit.ConsoleMessage.MessageLevel.ERROR) {
                        // This only picks the logcat level. The Sentry call below runs for every
                        // console error and gets the same message and source to filter on.
                        if (NativeSentryDiagnostics.shouldCaptureWebViewConsoleError(msg, consoleMessage.sourceId())) {
                            Log.e("WebViewConsole", msg)
                        } else {
                            Log.d("WebViewConsole", "Suppressed noisy console error")
                        }
                        NativeSentryDiagnostics.webViewConsoleError(
                            message = msg,
                            sourceId = consoleMessage.sourceId(),
                            lineNumber = consoleMessage.lineNumber(),
                            session = webViewDiagnostics,
                            url = webView.url,
                        )
                    }
                    // Returning true marks the message as handled. Only a null message or null
                    // text falls through to false.
                    return true
                }
                return false
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?,
            ): Boolean {
                Log.d("MainActivity", "onShowFileChooser called")

                // Any earlier callback is answered with null before it is replaced. The page's
                // previous file request then ends empty instead of hanging, and a result arriving
                // later can only reach the new callback.
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = filePathCallback

                try {
                    val acceptTypes = fileChooserParams
                        ?.acceptTypes
                        ?.mapNotNull { it.trim().takeIf { v -> v.isNotEmpty() } }
                        ?: emptyList()

                    // 1) If the page specifies accept types, build the picker from them.
                    if (acceptTypes.isNotEmpty()) {
                        val allowMultiple = fileChooserParams?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE

                        val mimeTypes = acceptTypes
                            .mapNotNull { normalizeAcceptToMime(it) }
                            .distinct()

                        val wantsImages = mimeTypes.any { it == "image/*" || it.startsWith("image/") }
                        val wantsJpegPng = mimeTypes.any { it == "image/*" || it == "image/jpeg" || it == "image/jpg" }

                        // For JPEG uploads, offer an image-only picker together with the camera.
                        if (wantsImages && wantsJpegPng) {
                            val imagePickIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                                addCategory(Intent.CATEGORY_OPENABLE)
                                type = "image/*"
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                                val acceptedImageTypes = mimeTypes
                                    .filter { mime -> mime == "image/*" || mime.startsWith("image/") }
                                    .filter { mime -> mime != "image/*" }
                                if (acceptedImageTypes.isNotEmpty()) {
                                    putExtra(Intent.EXTRA_MIME_TYPES, acceptedImageTypes.toTypedArray())
                                }

                                if (allowMultiple) {
                                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                                }
                            }

                            val captureFile = File.createTempFile("wv_capture_", ".jpg", cacheDir)
                            pendingCameraFile = captureFile
                            val uri = FileProvider.getUriForFile(this@MainActivity, IMAGE_CAPTURE_AUTHORITY, captureFile)
                            pendingCameraUri = uri

                            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                                // The grant flags cover only the intent's data and clipData, not
                                // extras. Putting the output URI in clipData lets the flags apply
                                // to the EXTRA_OUTPUT file.
                                clipData = android.content.ClipData.newRawUri("photo", uri)
                                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }

                            // With no camera app, the camera fields are cleared so the result
                            // handler never treats a picked file as a capture. Only the plain
                            // picker is shown.
                            val captureApps = packageManager.queryIntentActivities(captureIntent, 0)
                            if (captureApps.isEmpty()) {
                                pendingCameraUri = null
                                pendingCameraFile = null
                                filePickerLauncher.launch(Intent.createChooser(imagePickIntent, "Выберите файл"))
                                return true
                            }

                            // The capture intent goes to the chooser only as an initial intent, so
                            // whichever camera app is picked is granted read and write access to
                            // the output URI explicitly.
                            for (info in captureApps) {
                                grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }

                            val chooser = Intent.createChooser(imagePickIntent, "Выберите источник").apply {
                                putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(captureIntent))
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }

                            filePickerLauncher.launch(chooser)
                            return true
                        }

                        val pickIntent = fileChooserParams?.createIntent()
                            ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                                addCategory(Intent.CATEGORY_OPENABLE)
                                type = "*/*"
                            }
                        pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        filePickerLauncher.launch(pickIntent)
                        return true
                    }

                    // 2) If page doesn't specify accept types, still prefer Camera + Files.
                    val allowMultiple = fileChooserParams?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
                    val openDocIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "*/*"
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "application/pdf"))
                        if (allowMultiple) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }

                    val captureFile = File.createTempFile("wv_capture_", ".jpg", cacheDir)
                    pendingCameraFile = captureFile
                    val uri = FileProvider.getUriForFile(this@MainActivity, IMAGE_CAPTURE_AUTHORITY, captureFile)
                    pendingCameraUri = uri

                    val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                        putExtra(MediaStore.EXTRA_OUTPUT, uri)
                        clipData = android.content.ClipData.newRawUri("photo", uri)
                        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                    val captureApps = packageManager.queryIntentActivities(captureIntent, 0)
                    if (captureApps.isEmpty()) {
                        pendingCameraUri = null
                        pendingCameraFile = null
                        filePickerLauncher.launch(Intent.createChooser(openDocIntent, "Выберите файл"))
                        return true
                    }
                    for (info in captureApps) {
                        grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                    val chooser = Intent.createChooser(openDocIntent, "Выберите источник").apply {
                        putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(captureIntent))
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    filePickerLauncher.launch(chooser)
                    return true
                } catch (e: Exception) {
                    Log.e("MainActivity", "Error launching file picker", e)
                    fileUploadCallback?.onReceiveValue(null)
                    fileUploadCallback = null
                    pendingCameraUri = null
                    pendingCameraFile = null
                    return false
                }
            }

            // Maps one accept token to a MIME type, or null to drop it. For example, ".JPG" gives
            // "image/jpeg", "image/png" is kept as is, and ".docx", "image" or blank give null.
            private fun normalizeAcceptToMime(accept: String): String? {
                val a = accept.lowercase().trim()
                return when {
                    a.isBlank() -> null
                    a.contains("/") -> a
                    a.startsWith(".") -> when (a) {
                        ".pdf" -> "application/pdf"
                        ".png" -> "image/png"
                        ".jpg", ".jpeg" -> "image/jpeg"
                        else -> null
                    }
                    else -> null
                }
            }

            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: android.os.Message?,
            ): Boolean {
                Log.d("MainActivity", "onCreateWindow called: isUserGesture=$isUserGesture isDialog=$isDialog")

                val baseHost = Uri.parse(appConfig.webViewUrl).host
                // The hit-test extra holds the tapped link's URL. It is usually empty for windows
                // opened by script, which then take the popup path below.
                val hitTestUrl = try {
                    val hit = view?.hitTestResult
                    hit?.extra
                } catch (_: Exception) {
                    null
                }

                Log.d("MainActivity", "onCreateWindow hitTestResult.extra=${redactUrlForLog(hitTestUrl)}")

                if (!hitTestUrl.isNullOrBlank()) {
                    // Returning false tells WebView that no new window was created. The URL is
                    // handled here instead, either outside or in the main WebView.
                    if (openInBrowserOrWebView(this@MainActivity, baseHost, hitTestUrl)) {
                        // Already opened in the in-app browser or externally
                        return false
                    }
                    // Fallback: load within main WebView
                    this@MainActivity.webView.loadUrl(hitTestUrl)
                    return false
                }

                // Without a hit-test URL, host the popup in its own WebView.
                val popupContext = view?.context ?: this@MainActivity
                // The popup gets only JavaScript and DOM storage. None of the bridges, runtime
                // scripts or mixed-content rules of the main WebView are installed on it.
                val popupWebView = WebView(popupContext)
                popupWebView.settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                }

                popupWebView.webViewClient = PopupWebViewClient(this@MainActivity, popupWebView, baseHost)
                popupWebView.webChromeClient = PopupWebChromeClient(this@MainActivity, popupWebView)
                popupWebView.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
                    try {
                        Log.d(
                            "MainActivity",
                            "Popup DownloadListener: url=${redactUrlForLog(url)}, mime=$mimeType, contentDispositionLength=${contentDisposition?.length ?: 0}"
                        )
                        postMessageHandler.postMessage(
                            JSONObject()
                                .put("action", "downloadUrl")
                                .put("downloadUrl", url)
                                .toString()
                        )
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Popup DownloadListener error", e)
                    } finally {
                        // After any download attempt, the popup is destroyed whether or not
                        // posting the message succeeded.
                        destroyPopupWebView(popupWebView)
                    }
                }

                // The popup is registered before the transport check, and the failure path below
                // hands it back to destroyPopupWebView.
                popupWebViews.add(popupWebView)

                val transport = resultMsg?.obj as? WebView.WebViewTransport
                if (transport == null) {
                    Log.w("MainActivity", "onCreateWindow: WebViewTransport is null; returning false")
                    destroyPopupWebView(popupWebView)
                    return false
                }

                // The new WebView must be set on the transport and the message sent before
                // returning true. Otherwise WebView has no window to load the popup into.
                transport.webView = popupWebView
                resultMsg?.sendToTarget()

                // The popup is destroyed after popupWebViewTimeoutMs whether or not it is still in
                // use.
                webReadyTimeoutHandler.postDelayed({ destroyPopupWebView(popupWebView) }, popupWebViewTimeoutMs)
                Log.d("MainActivity", "onCreateWindow: popup transport configured; returning true")
                return true
            }

            // Opens the URL in the in-app browser, or externally for non-http(s) schemes and foreign hosts.
            private fun openInBrowserOrWebView(activity: MainActivity, baseHost: String?, url: String): Boolean {
                if (activity.openInAppBrowser(url)) {
                    return true
                }
                val uri = Uri.parse(url)
                val scheme = uri.scheme
                val isExternalScheme = scheme != null && scheme != "http" && scheme != "https"
                val isOtherHost = uri.host != null && uri.host != baseHost
                if (!isExternalScheme && !isOtherHost) {
                    return false
                }
                Log.d("MainActivity", "Opening externally: ${activity.redactUrlForLog(url)}")
                activity.openUrlExternally(url)
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {

            // Null schemes and http/https return false so WebView loads them. If no app handles
            // the scheme, the failure is logged and false lets WebView try.
            private fun tryOpenExternal(uri: Uri?): Boolean {
                val scheme = uri?.scheme ?: return false
                if (scheme == "http" || scheme == "https") return false
                return try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                    true
                } catch (_: Exception) {
                    Log.w("MainActivity", "No app found for scheme=$scheme uri=$uri")
                    false
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // The pending logout redirect check runs before any in-app browser or external
                // routing.
                if (handlePendingWebLogoutPlainLoginRedirect(request?.url, "shouldOverrideUrlLoading(req)")) {
                    return true
                }
                // Only main-frame navigations can go to the in-app browser. Iframe navigations
                // stay in the WebView.
                if (request?.isForMainFrame == true) {
                    val url = request.url.toString()
                    if (openInAppBrowser(url)) {
                        return true
                    }
                }
                // Handle non-http(s) schemes via ACTION_VIEW.
                if (tryOpenExternal(request?.url)) {
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            @Deprecated("Deprecated in Java")
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // A null or blank URL gives a null Uri, which skips the external check.
                val uri = url?.takeIf { it.isNotBlank() }?.let(Uri::parse)
                if (handlePendingWebLogoutPlainLoginRedirect(uri, "shouldOverrideUrlLoading(str)")) {
                    return true
                }
                if (url != null && openInAppBrowser(url)) {
                    return true
                }
                if (uri != null && tryOpenExternal(uri)) {
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // This callback runs off the main thread. It only watches requests and always
                // returns the default response, so no request is changed. Any request URL
                // containing "/device/session", including subresources, schedules the finalize.
                val traceId = pendingWebLogoutTraceId
                if (traceId != null && request != null) {
                    val url = request.url?.toString().orEmpty()
                    if (url.contains("/device/session")) {
                        val origin = pendingWebLogoutOrigin ?: "pin_activity_result"
                        LogoutDebug.log(
                            traceId,
                            "MainActivity.shouldInterceptRequest",
                            "pendingWebLogout=true saw request method=${request.method} url=$url -> schedule finalize"
                        )
                        schedulePendingWebLogoutFinalize(traceId, origin, "saw:/device/session", delayMs = 1500L)
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Runtime scripts are injected at page start and again at commit, even when the
                // load is then stopped for the logout redirect.
                view?.let { injectMobileRuntimeJavaScript(it) }
                // A stopped redirect returns before the per-load reset, so currentLoadId and the
                // load timers stay with the previous load.
                if (handlePendingWebLogoutPlainLoginRedirect(url?.let(Uri::parse), "onPageStarted")) {
                    view?.stopLoading()
                    return
                }

                hasReachedWebReadyProxy = false
                waitsForWebReadyBridge = false
                currentMainFrameLoadFailed = false
                currentPageFinished = false
                cancelLegacyPageFinishedReadyFallback()
                // Each load gets a new id, so the web-ready timeout and fallback scheduled with an
                // older id can be told apart from the current load.
                currentLoadId += 1
                currentLoadStartedAtMs = System.currentTimeMillis()
                val resolvedUrl = url ?: view?.url ?: appConfig.webViewUrl
                NativeSentryDiagnostics.webViewLoadStarted(resolvedUrl, webViewDiagnostics)
                NativeSentryDiagnostics.webViewPageStarted(resolvedUrl)
                scheduleWebReadyTimeout(currentLoadId, initialWebReadyTimeoutMs(resolvedUrl))
                // While a web logout is pending, any error overlay already shown is kept.
                if (pendingWebLogoutTraceId == null) {
                    hideWebErrorOverlay()
                }
                showLoader()
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                view?.let { injectMobileRuntimeJavaScript(it) }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                currentPageFinished = true
                val resolvedUrl = url ?: view?.url ?: appConfig.webViewUrl
                NativeSentryDiagnostics.webViewPageFinished(resolvedUrl, currentLoadStartedAtMs?.takeIf { currentLoadStartedAtMs != null }?.let { System.currentTimeMillis() - it })
                // A failed main-frame load gets no auth injection and no ready fallback, and its
                // timers are cancelled.
                if (currentMainFrameLoadFailed) {
                    cancelWebReadyTimeout()
                    cancelLegacyPageFinishedReadyFallback()
                    return
                }

                // Пока идёт web-logout, после /mobile/logout ставим таймаут на завершение logout.
                val traceId = pendingWebLogoutTraceId
                if (traceId != null) {
                    val origin = pendingWebLogoutOrigin ?: "pin_activity_result"
                    val expectedTarget = pendingWebLogoutTargetUrl
                    LogoutDebug.log(
                        traceId,
                        "MainActivity.onPageFinished",
                        "pendingWebLogout=true stage=$pendingWebLogoutStage url=$url target=$expectedTarget"
                    )

                    // Stage goes from 0 to 1 on the first finished /mobile/logout page, so only
                    // one 3500 ms timeout is armed per logout.
                    if (url?.contains("/mobile/logout") == true) {
                        if (pendingWebLogoutStage == 0) {
                            pendingWebLogoutStage = 1
                            if (pendingWebLogoutTimeoutRunnable == null) {
                                val timeout = Runnable {
                                    // A timeout left over from an earlier logout trace does
                                    // nothing. All pending fields are cleared before finalizing,
                                    // so no other path finalizes the same trace again.
                                    if (pendingWebLogoutTraceId != traceId) return@Runnable
                                    LogoutDebug.log(
                                        traceId,
                                        "MainActivity.performPinLogoutViaWeb",
                                        "timeout after /mobile/logout -> finalizeLogoutAfterWebLogout()"
                                    )
                                    pendingWebLogoutTraceId = null
                                    pendingWebLogoutOrigin = null
                                    pendingWebLogoutTargetUrl = null
                                    pendingWebLogoutStage = 0
                                    pendingWebLogoutFinalizeScheduled = false
                                    pendingWebLogoutTimeoutRunnable = null
                                    finalizeLogoutAfterWebLogout(traceId, origin, "timeout")
                                }
                                pendingWebLogoutTimeoutRunnable = timeout
                                // Завершаем logout по таймауту, если он не завершился раньше.
                                pendingWebLogoutHandler.postDelayed(timeout, 3500L)
                            }
                        }
                    }
                    // During a pending logout, pages get no auth injection and no ready fallback.
                    return
                }

                injectAuthJavaScript()
                scheduleLegacyPageFinishedReadyFallback(currentLoadId)
            }

            @Deprecated("Deprecated in Java")
            @Suppress("DEPRECATION")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                Log.e("WebViewErrorLegacy", "code=$errorCode, desc=$description, url=${redactUrlForLog(failingUrl)}")
                // On API 23 and later, WebView calls this overload only through the newer
                // overload's super call. The newer overload below does not call super.
                currentMainFrameLoadFailed = true
                hasReachedWebReadyProxy = false
                cancelWebReadyTimeout()
                val message = mapWebLoadError(errorCode, description)
                showWebErrorOverlay(message, failingUrl ?: view?.url ?: appConfig.webViewUrl)
                captureNavigationFailureOnce(errorCode, description, failingUrl)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // Если мы ждём завершения logout-потока и WebView "упал" на загрузке,
                // всё равно завершаем logout.
                val traceId = pendingWebLogoutTraceId
                // During a pending logout, any load error, main frame or subresource, ends the
                // logout at once. The timeout is removed so it cannot finalize a second time.
                if (traceId != null) {
                    val origin = pendingWebLogoutOrigin ?: "pin_activity_result"
                    val expectedTarget = pendingWebLogoutTargetUrl
                    LogoutDebug.log(
                        traceId,
                        "MainActivity.onReceivedError",
                        "pendingWebLogout=true isMainFrame=${request?.isForMainFrame == true} url=${redactUrlForLog(request?.url?.toString())} target=${redactUrlForLog(expectedTarget)} -> finalizeLogoutAfterWebLogout(error)"
                    )

                    // Сбрасываем pending-состояние.
                    pendingWebLogoutTraceId = null
                    pendingWebLogoutOrigin = null
                    pendingWebLogoutTargetUrl = null
                    pendingWebLogoutStage = 0
                    pendingWebLogoutFinalizeScheduled = false
                    pendingWebLogoutTimeoutRunnable?.let { pendingWebLogoutHandler.removeCallbacks(it) }
                    pendingWebLogoutTimeoutRunnable = null

                    finalizeLogoutAfterWebLogout(traceId, origin, "onReceivedError")
                    return
                }

                val isMainFrame = request?.isForMainFrame == true
                val failingUrl = request?.url?.toString()
                val errorCode = error?.errorCode
                val description = error?.description?.toString()
                Log.e("WebViewError", "code=$errorCode, desc=$description, url=${redactUrlForLog(failingUrl)}, isMainFrame=$isMainFrame")
                if (isMainFrame) {
                    currentMainFrameLoadFailed = true
                    hasReachedWebReadyProxy = false
                    cancelWebReadyTimeout()
                    cancelBlankScreenRetryFallback()
                    captureNavigationFailureOnce(errorCode, description, failingUrl ?: view?.url ?: appConfig.webViewUrl)
                    val message = mapWebLoadError(errorCode, description)
                    showWebErrorOverlay(message, failingUrl ?: view?.url ?: appConfig.webViewUrl)
                    return
                }

                // A critical resource failing before the web-ready point counts as a main-frame
                // failure. After that point, such failures are only logged.
                if (isCriticalWebAppResource(failingUrl) && !hasReachedWebReadyProxy) {
                    currentMainFrameLoadFailed = true
                    hasReachedWebReadyProxy = false
                    cancelWebReadyTimeout()
                    cancelBlankScreenRetryFallback()
                    captureNavigationFailureOnce(errorCode, description, failingUrl ?: view?.url ?: appConfig.webViewUrl, isMainFrame = true)
                    val message = mapWebLoadError(errorCode, description)
                    // The overlay gets the page URL rather than the resource URL.
                    showWebErrorOverlay(message, view?.url ?: appConfig.webViewUrl)
                }
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: android.net.http.SslError?,
            ) {
                val failingUrl = error?.url ?: view?.url ?: appConfig.webViewUrl
                // The SSL error URL is compared against the current page URL to decide whether the
                // overlay is shown.
                val isTrustedHost = this@MainActivity.isCurrentWebViewHost(error?.url, view?.url ?: appConfig.webViewUrl)
                NativeSentryDiagnostics.webViewSslError(error?.primaryError, failingUrl, isTrustedHost, webViewDiagnostics)

                // Certificate errors are accepted only on emulators at API 24 or lower. Everywhere
                // else the request is cancelled. Errors on other hosts are cancelled without an
                // overlay.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N && isProbablyEmulator()) {
                    handler?.proceed()
                } else {
                    handler?.cancel()
                    if (!isTrustedHost) {
                        val failingHost = runCatching { Uri.parse(error?.url).host }.getOrNull()
                        Log.w("WebViewError", "Blocked third-party SSL error host=$failingHost code=${error?.primaryError}")
                        return
                    }
                    currentMainFrameLoadFailed = true
                    hasReachedWebReadyProxy = false
                    cancelWebReadyTimeout()
                    hideLoader()
                    showWebErrorOverlay(
                        getString(R.string.web_error_secure_connection),
                        failingUrl,
                    )
                }
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                val isMainFrame = request?.isForMainFrame == true
                val statusCode = errorResponse?.statusCode
                // Only main-frame statuses of 400 and above are considered. A 4xx is reported but
                // leaves the page shown, while a 5xx replaces it with the error overlay.
                if (!isMainFrame || statusCode == null || statusCode < 400) {
                    return
                }
                if (statusCode >= 500) {
                    currentMainFrameLoadFailed = true
                    hasReachedWebReadyProxy = false
                    cancelWebReadyTimeout()
                    NativeSentryDiagnostics.webViewHttpError(statusCode, request?.url?.toString() ?: view?.url ?: appConfig.webViewUrl, webViewDiagnostics)
                    showWebErrorOverlay(
                        getString(R.string.web_error_http_status, statusCode),
                        request?.url?.toString() ?: view?.url ?: appConfig.webViewUrl,
                    )
                } else {
                    NativeSentryDiagnostics.webViewHttpError(statusCode, request?.url?.toString() ?: view?.url ?: appConfig.webViewUrl, webViewDiagnostics)
                }
            }

            // Returning true keeps the app process alive after the renderer is gone. The old
            // WebView is not reused and a fresh one is attached.
            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                val crashedWebViewUrl = runCatching { view?.url }.getOrNull() ?: appConfig.webViewUrl
                val didCrash = detail?.didCrash()
                val recoveryAttempt = trackRenderProcessGone()
                val foregroundRecoveryAllowed = isWebViewRecoveryAllowedNow()
                // For example, with maxImmediateRenderProcessRecoveries = 2, attempts 1 and 2
                // reload the URL, and attempt 3 attaches an empty WebView under the error overlay.
                val immediateReloadAllowed =
                    foregroundRecoveryAllowed && recoveryAttempt <= maxImmediateRenderProcessRecoveries
                val recoveryAction = when {
                    immediateReloadAllowed -> "recreate_and_reload"
                    !foregroundRecoveryAllowed -> "recreate_deferred_until_resume"
                    else -> "recreate_without_reload"
                }
                // The crashed URL is kept only when recovery is deferred, so the next resume can
                // load it.
                pendingRenderProcessRecoveryUrl = if (foregroundRecoveryAllowed) null else crashedWebViewUrl
                NativeSentryDiagnostics.webViewRenderProcessGone(didCrash, crashedWebViewUrl)
                NativeSentryDiagnostics.webViewRecoveryAction(
                    action = recoveryAction,
                    reason = "render_process_gone",
                    url = crashedWebViewUrl,
                    recoveryAttempt = recoveryAttempt,
                    didCrash = didCrash,
                )
                Log.w(
                    "MainActivity",
                    "WebView render process gone; didCrash=$didCrash url=$crashedWebViewUrl attempt=$recoveryAttempt foreground=$foregroundRecoveryAllowed action=$recoveryAction",
                )
                // Per-load and logout state is reset before the fresh WebView is attached, so
                // callbacks from the new WebView start clean.
                resetWebViewStateForRendererRecovery()
                runOnUiThread {
                    attachFreshWebView(url = crashedWebViewUrl.takeIf { immediateReloadAllowed })
                    if (foregroundRecoveryAllowed && !immediateReloadAllowed) {
                        showWebErrorOverlay(getString(R.string.web_error_load_failed), crashedWebViewUrl)
                    } else if (!foregroundRecoveryAllowed) {
                        hideLoader()
                    }
                }
                return true
            }
        }

        // The WebView never downloads anything itself. Only the URL is forwarded as a downloadUrl
        // action, and the user agent and length are ignored.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            try {
                Log.d("MainActivity", "DownloadListener: url=${redactUrlForLog(url)}, mime=$mimeType, contentDispositionLength=${contentDisposition?.length ?: 0}")
                postMessageHandler.postMessage(
                    JSONObject()
                        .put("action", "downloadUrl")
                        .put("downloadUrl", url)
                        .toString()
                )
            } catch (e: Exception) {
                Log.e("MainActivity", "DownloadListener error", e)
            }
        }
    }
}

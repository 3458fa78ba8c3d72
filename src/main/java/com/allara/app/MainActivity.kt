package com.allara.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewClient.ERROR_CONNECT
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import android.webkit.WebViewClient.ERROR_IO
import android.webkit.WebViewClient.ERROR_TIMEOUT
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.util.Locale
import org.json.JSONObject

/**
 * The activity keeps its state as plain fields touched only from main-looper callbacks and
 * Handlers. Per-load flags (hasReachedWebReadyProxy, waitsForWebReadyBridge, currentPageFinished,
 * currentMainFrameLoadFailed) are reset in onPageStarted and read by delayed runnables that also
 * compare currentLoadId. The pendingWebLogout* group describes one web logout in progress and is
 * cleared as a whole when it ends. The primary WebView in webView can be swapped by
 * attachFreshWebView, so callbacks compare identity against it before acting.
 */
class MainActivity : AppCompatActivity(R.layout.activity_main) {

    companion object {
        const val EXTRA_DEBUG_WEBVIEW_URL = "extra_debug_webview_url"
        const val EXTRA_DEBUG_WEB_READY_TIMEOUT_MS = "extra_debug_web_ready_timeout_ms"
        /**
         * Request code passed by startPinActivity; onActivityResult ignores results that carry any
         * other code.
         */
        private const val REQUEST_CODE_PIN = 1001

        /**
         * FileProvider authority used by getUriForFile for camera temp files. If no provider with
         * this authority is declared for the app, getUriForFile throws, and onShowFileChooser's
         * catch then cancels the upload with a null result.
         */
        private const val IMAGE_CAPTURE_AUTHORITY = "com.allara.allara.fileprovider"

        // Opens the URL in the in-app browser, or externally for non-http(s) schemes and foreign hosts.
        internal fun openInBrowserOrWebView(activity: MainActivity, baseHost: String?, url: String): Boolean {
            // openInAppBrowser is tried first; it returns true for any URL that InAppBrowserPolicy
            // recognises as an entry URL, even when a browser is already open and the URL is
            // dropped.
            if (activity.openInAppBrowser(url)) {
                return true
            }
            val uri = Uri.parse(url)
            val scheme = uri.scheme
            val isExternalScheme = scheme != null && scheme != "http" && scheme != "https"
            // Hosts are compared as exact strings, and a URL with no host counts as the same host.
            // So a link to a subdomain of the base host still counts as another host and is opened
            // externally.
            val isOtherHost = uri.host != null && uri.host != baseHost
            // Returning false tells onCreateWindow to load the URL in the main WebView instead.
            if (!isExternalScheme && !isOtherHost) {
                return false
            }
            Log.d("MainActivity", "Opening externally: ${activity.redactUrlForLog(url)}")
            // openUrlExternally may drop blocked schemes without opening anything, yet this still
            // returns true, so the caller won't load the URL itself either.
            activity.openUrlExternally(url)
            return true
        }
    }
    
    /**
     * Replaced by attachFreshWebView on renderer recovery; code that holds an older reference
     * checks it with !== webView before touching the page.
     */
    internal lateinit var webView: WebView
    private lateinit var appConfig: AppConfig
    /**
     * Holds at most one pending file chooser request. It has to be answered once:
     * onShowFileChooser answers an older one with null before replacing it, filePickerLauncher
     * answers and clears it, and onDestroy answers with null.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    private lateinit var loadingOverlay: View
    /**
     * Set to true once the page reports bootstrap start, ready or bootstrap failure. While true,
     * the one-second page-finished fallback stops marking the page ready, so readiness is left to
     * the page itself.
     */
    private var waitsForWebReadyBridge: Boolean = false
    /**
     * Restored from the saved state and cleared in inAppBrowserLauncher's result. While true,
     * openInAppBrowser swallows any further entry URL without opening a second browser.
     */
    private var inAppBrowserOpen: Boolean = false
    /**
     * True once markWebReady has run for the current load. Reset in onPageStarted, on main-frame
     * failures and on renderer recovery; every ready timeout and fallback checks it before acting.
     */
    private var hasReachedWebReadyProxy: Boolean = false
    private var nativeFeatureExtension: NativeFeatureExtension? = null
    /**
     * True only after addWebMessageListener succeeded on the current primary WebView.
     * mobileRuntimeJavaScript reads it to decide whether to advertise the extension's capabilities
     * to the page.
     */
    private var nativeFeatureBridgeAvailable: Boolean = false
    private lateinit var postMessageHandler: PostMessageHandler
    private lateinit var webErrorOverlay: View
    private lateinit var webErrorContentScroll: ScrollView
    private lateinit var webErrorMessage: TextView
    private lateinit var webErrorDiagnosticCode: TextView
    /**
     * Incremented in onPageStarted. Runnables capture the value when scheduled and do nothing once
     * it has changed, so a timer from an earlier page can't act on a newer one.
     */
    private var currentLoadId: Int = 0
    /**
     * Null until the first page starts and again after resetWebViewStateForRendererRecovery;
     * resumeWebReadyMonitoringIfNeeded does nothing while it is null.
     */
    private var currentLoadStartedAtMs: Long? = null
    private var currentPageFinished: Boolean = false
    /**
     * Set by the error callbacks. While true, markWebReady returns early, so a late ready signal
     * can't hide the error overlay.
     */
    private var currentMainFrameLoadFailed: Boolean = false
    /**
     * Set by the page's authorized message or after a PIN result that forces a load. markWebReady
     * consumes it together with userAuthenticatedWithPin to ask for push permission once.
     */
    private var authorizedEventReceived: Boolean = false
    private var webReadyTimeoutRunnable: Runnable? = null
    private var webReadyFallbackRunnable: Runnable? = null
    private var blankScreenRetryFallbackRunnable: Runnable? = null
    /**
     * Target of the retry button; blank and about:blank values are stored as null, and the retry
     * then falls back to the configured URL.
     */
    private var lastFailedMainFrameUrl: String? = null
    /**
     * Together with lastBlankScreenRetryUrl, limits recoverFromBlankScreenTimeout to one automatic
     * reload per URL within blankScreenRetryWindowMs.
     */
    private var lastBlankScreenRetryAtMs: Long = 0L
    private var lastBlankScreenRetryUrl: String? = null
    /**
     * Timestamp of the last renderer loss; trackRenderProcessGone counts losses that arrive within
     * renderProcessGoneWindowMs of the previous one.
     */
    private var lastRenderProcessGoneAtMs: Long = 0L
    /**
     * Set only when the renderer is lost while the activity isn't resumed; onResume reloads this
     * URL in the fresh WebView and clears it.
     */
    private var pendingRenderProcessRecoveryUrl: String? = null
    private var renderProcessGoneCount: Int = 0
    /**
     * This value and currentWebReadyTimeoutProfile only feed the diagnostics map built when a
     * ready timeout fires.
     */
    private var currentWebReadyTimeoutMs: Long = 15_000L
    private var currentWebReadyTimeoutProfile: String = "default"
    /**
     * Set when PinActivity is cancelled without logout; onPostResume then finishes the activity,
     * so the content isn't shown without a PIN.
     */
    private var finishAfterPinCancellation: Boolean = false
    /**
     * Maintained by onResume, onPause and onDestroy; isWebViewRecoveryAllowedNow depends on it to
     * defer timeouts and reloads while in the background.
     */
    private var isMainActivityResumed: Boolean = false
    /**
     * One-shot guard for handleLogout, and logoutRequested below guards performLogout; neither is
     * reset because a finished logout ends this activity.
     */
    private var logoutFinalized: Boolean = false
    private var logoutRequested: Boolean = false
    /**
     * Push or app-link URL waiting for PIN authentication; takeInitialWebViewUrl returns it once
     * and clears it.
     */
    private var pendingPushNavigationUrl: String? = null
    /**
     * Delayed permission request from maybeAskPushPermissionOnFirstLaunch; a non-null value also
     * stops a second request from being queued.
     */
    private var pendingPushPermissionRunnable: Runnable? = null
    /**
     * Makes schedulePendingWebLogoutFinalize one-shot; only onDestroy resets it, and the timeout
     * and error paths of a pending logout set it back to false.
     */
    private var pendingWebLogoutFinalizeScheduled: Boolean = false
    /**
     * Bekleyen logout isteginin kaynagi; finalize cagrisina baglam olarak iletilir.
     */
    private var pendingWebLogoutOrigin: String? = null
    /**
     * 0 until the /mobile/logout page finishes, then 1. handleWebReady schedules the finalize only
     * at stage 1 or above, so a ready signal from the page before logout doesn't end the logout
     * early.
     */
    private var pendingWebLogoutStage: Int = 0
    /**
     * Logged for diagnostics only; no decision in this class depends on it.
     */
    private var pendingWebLogoutTargetUrl: String? = null
    /**
     * The 3500 ms fallback armed after /mobile/logout finishes; removed when another path
     * schedules or performs the finalize first.
     */
    private var pendingWebLogoutTimeoutRunnable: Runnable? = null
    /**
     * Bekleyen web logout isteginin {@code traceId} degeri.
     * Doluyken web-ready geldiginde loader korunur ve finalize planlanir.
     */
    private var pendingWebLogoutTraceId: String? = null
    /**
     * Bumped each time a PIN screen starts or re-authentication is forced. The post-PIN task in
     * onActivityResult captures it and does nothing if it has changed, so an outdated PIN result
     * can't load content.
     */
    private var pinAuthenticationGeneration: Int = 0
    /**
     * Limits the permission dialog to one launch per activity instance; the value isn't saved
     * across recreation.
     */
    private var pushPermissionDialogShownThisSession: Boolean = false
    /**
     * Set only by a successful PIN result; markWebReady asks for push permission only when this
     * and authorizedEventReceived are both true.
     */
    private var userAuthenticatedWithPin: Boolean = false

    // State of a web logout in progress (PIN logout through the web page)
    private val pendingWebLogoutHandler = Handler(Looper.getMainLooper())
    /**
     * Delay before finalizing after a ready signal or a blocked login redirect, which gives the
     * logout page time to finish its own requests.
     */
    private val pendingWebLogoutWebReadyFinalizeDelayMs = 750L
    private val logTagFcm = "FCM_DEBUG"
    /**
     * Besides ready timeouts, this handler also runs popup destruction and the popup lifetime
     * timer; onDestroy clears all of them through removeCallbacksAndMessages.
     */
    private val webReadyTimeoutHandler = Handler(Looper.getMainLooper())
    private val webReadyFallbackHandler = Handler(Looper.getMainLooper())
    private val blankScreenRetryFallbackHandler = Handler(Looper.getMainLooper())
    /**
     * Popup WebViews still alive. destroyPopupWebView acts only on members, so the download
     * listener and the 30-second timer can both call it and the popup is destroyed only once.
     */
    internal val popupWebViews: MutableSet<WebView> = linkedSetOf()
    /**
     * Fixed lifetime of a popup WebView after onCreateWindow hands it over, whether or not it is
     * still in use.
     */
    private val popupWebViewTimeoutMs = 30_000L
    /**
     * Ready timeout for pages off the configured host and during a web logout, while
     * webBootstrapReadyTimeoutMs applies to pages on the configured host and after a bootstrap
     * start message.
     */
    private val webReadyTimeoutMs = 15_000L
    private val webBootstrapReadyTimeoutMs = 70_000L
    /**
     * Delay after onPageFinished before a page that never talks to the bridge is marked ready.
     */
    private val legacyPageFinishedReadyFallbackMs = 1_000L
    private val pushPermissionHandler = Handler(Looper.getMainLooper())
    /**
     * Shared diagnostics session passed to every NativeSentryDiagnostics call about this WebView.
     */
    private val webViewDiagnostics = WebViewDiagnosticSession()
    /**
     * A URL that timed out and was reloaded automatically isn't reloaded again within this window.
     */
    private val blankScreenRetryWindowMs = 60_000L
    /**
     * After an automatic reload, the error overlay appears if the page isn't ready within this
     * time.
     */
    private val blankScreenRetryFallbackMs = 30_000L
    private val renderProcessGoneWindowMs = 60_000L
    /**
     * Worked example: the first renderer loss while resumed is reloaded at once; a second loss
     * within 60 s gets a fresh blank WebView and the error overlay instead.
     */
    private val maxImmediateRenderProcessRecoveries = 1

    /**
     * Result of InAppBrowserActivity; the returned URL is loaded in the main WebView only when the
     * result is OK, both lateinit fields are set and the URL has the same origin as the configured
     * web app.
     */
    private val inAppBrowserLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            inAppBrowserOpen = false
            // The returned URL travels as the result intent's data URI; a missing intent or data
            // yields null and nothing is loaded.
            val returnedUrl = result.data?.data?.toString()
            if (result.resultCode == RESULT_OK &&
                returnedUrl != null &&
                this::appConfig.isInitialized &&
                ::webView.isInitialized &&
                InAppBrowserPolicy.isSameOrigin(returnedUrl, appConfig.webViewUrl)
            ) {
                webView.loadUrl(returnedUrl)
            }
        }
    
    /**
     * Both outcomes record prevPushStatus. A denial sends an empty token to the page, so the page
     * still gets a fcmToken message and can tell that no token is available.
     */
    private val requestPushPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            savePrevPushStatus(true)
            sendFcmTokenToHandler()
        } else {
            savePrevPushStatus(false)
            sendEmptyFcmTokenToHandler()
        }
    }
    
    /**
     * Set whenever the chooser also offers the camera; filePickerLauncher uses it only when the
     * picker returned no URIs, and clears both fields after every result.
     */
    private var pendingCameraUri: Uri? = null
    private var pendingCameraFile: File? = null

    // File picker launcher for universal file selection
    private val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val resultCode = result.resultCode
            // The callback is read first; without a pending request the result is dropped and
            // nothing else in this block runs.
            val data = result.data
            val callback = fileUploadCallback ?: return@registerForActivityResult
            // Only logged here; the camera decision is re-evaluated below once the parsed list
            // turns out empty.
            val hasCameraFile = pendingCameraFile?.let { it.exists() && it.length() > 0L } ?: false
            Log.d(
                "MainActivity",
                "fileChooserResult code=$resultCode dataUriPresent=${data?.data != null} clipCount=${data?.clipData?.itemCount ?: 0} hasExtraStream=${data?.extras?.containsKey(Intent.EXTRA_STREAM) == true} pendingCameraReady=$hasCameraFile"
            )
            // A non-OK result yields null, which the page sees as a cancelled selection.
            val results =
                if (resultCode == Activity.RESULT_OK) {
                    // URIs are collected from four places in order because pickers and camera apps
                    // return results in different fields; duplicates are removed afterwards.
                    val parsedUris = mutableListOf<Uri>()

                    // 1) Standard callback parser
                    val parsed =
                        WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                    // parseResult may return null, for example when the intent carries no URI, so
                    // the other sources are still read.
                    if (parsed != null) {
                        parsedUris.addAll(parsed.filterNotNull())
                    }

                    // 2) Single file payload
                    data?.data?.let { parsedUris.add(it) }

                    // 3) Multi-file payload from clipData
                    data?.clipData?.let { clip ->
                        for (i in 0 until clip.itemCount) {
                            // Each clip item may lack a URI; such items are skipped.
                            clip.getItemAt(i)?.uri?.let { parsedUris.add(it) }
                        }
                    }

                    // 4) Fallback payload from EXTRA_STREAM
                    data?.extras?.let { bundle ->
                        val stream = bundle.get(Intent.EXTRA_STREAM)
                        // EXTRA_STREAM can hold one Uri or a list; any other type, including a
                        // list of non-Uri values, contributes nothing.
                        when (stream) {
                            is Uri -> parsedUris.add(stream)
                            is ArrayList<*> -> {
                                stream.filterIsInstance<Uri>().forEach { parsedUris.add(it) }
                            }
                        }
                    }

                    // distinct keeps the first occurrence in order. Example: parseResult gives
                    // [a], data.data is a and clipData holds [a, b]; the collected list [a, a, a,
                    // b] becomes [a, b].
                    val deduplicated = parsedUris.distinct().toTypedArray()
                    if (deduplicated.isNotEmpty()) {
                        Log.d("MainActivity", "fileChooserResult parsedUriCount=${deduplicated.size}")
                        deduplicated
                    } else {
                        // Keep camera fallback only when parser returned nothing.
                        val cameraReady =
                            pendingCameraFile?.let { it.exists() && it.length() > 0L } ?: false
                        Log.d("MainActivity", "fileChooserResult parsedUris empty, cameraFallback=$cameraReady")
                        if (cameraReady) {
                            // pendingCameraUri being null here gives null, the same as a cancelled
                            // selection.
                            pendingCameraUri?.let { arrayOf(it) }
                        } else {
                            null
                        }
                    }
                } else {
                    null
                }
            // Delivering a value, including null, completes the page's file input request;
            // clearing the fields afterwards lets the next onShowFileChooser start fresh.
            callback.onReceiveValue(results)
            fileUploadCallback = null
            pendingCameraUri = null
            pendingCameraFile = null
        }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created first because onStart, which follows onCreate, starts it.
        vpnBannerController = VpnBannerController(this)
        // Restores the flag so a browser opened before recreation still blocks a second launch
        // until its result arrives.
        inAppBrowserOpen = savedInstanceState?.getBoolean("in_app_browser_open") == true
        NativeSentryDiagnostics.activityCreated("MainActivity")
        PushOpenContextStore.captureLaunchIntent(this, intent)
        
        supportActionBar?.hide()
        
        setupStatusBar()

        // appConfig must be loaded before the extension, resolvePushNavigationUrl and
        // attachFreshWebView, since each of them reads appConfig.webViewUrl.
        appConfig = ConfigManager.loadConfig(this).withDebugTestWebViewUrl(intent)
        
        // The extension's messages go to the page through emitNativeFeatureMessage.
        nativeFeatureExtension = NativeFeatureLoader.create(this, OnCreateFeatureRef(this))
        // The extension is told the configured web app URL before any page loads.
        nativeFeatureExtension?.onWebViewConfigured(appConfig.webViewUrl)

        // Preserve push-intent URL across PIN/auth flow.
        pendingPushNavigationUrl = resolvePushNavigationUrl(intent)

        // Only when no push or app-link URL is pending is the extension asked for its return URL;
        // a failure there gives null. The extra is removed so later reads of this intent don't
        // treat it as a return again.
        if (intent?.getBooleanExtra(NativeFeatureLoader.EXTRA_RETURN_TO_APP, false) == true) {
            if (pendingPushNavigationUrl == null) {
                pendingPushNavigationUrl = runCatching { nativeFeatureExtension?.initialUrlForReturn() }.getOrNull()
            }
            intent.removeExtra(NativeFeatureLoader.EXTRA_RETURN_TO_APP)
        }
        
        // The container's id is webView; the actual WebView is created and added by
        // attachFreshWebView.
        val webViewContainer = findViewById<FrameLayout>(R.id.webView)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        webErrorOverlay = findViewById(R.id.webErrorOverlay)
        webErrorContentScroll = findViewById(R.id.webErrorContentScroll)
        webErrorMessage = findViewById(R.id.webErrorMessage)
        webErrorDiagnosticCode = findViewById(R.id.webErrorDiagnosticCode)
        // Runs after the overlay views are found, because setupWebErrorOverlay returns early while
        // the overlay isn't set.
        setupWebErrorOverlay()
        
        showLoader()
        
        // A null URL creates and configures the WebView without loading, because the first load
        // waits for the PIN decision below.
        attachFreshWebView(webViewContainer, null)
        
        // Saved state with from_pin_setup skips the PIN screen and loads at once, unless the
        // intent is an SMS app link, which always goes through authenticateAndLoad.
        if (savedInstanceState?.getBoolean("from_pin_setup", false) == true && 
            !SmsAppLinkResolver.isAppLinkIntent(intent)) {
            Log.d("MainActivity", "Returning from PIN setup, loading content directly")
            isReturningFromPinSetup = true
            // The WebView is new and has no URL, so the non-forced loadContent still loads the
            // initial URL.
            loadContent()
        } else {
            authenticateAndLoad()
        }

        setupBackPressedHandler()
    }

    private lateinit var vpnBannerController: VpnBannerController

    override fun onStart() {
        super.onStart()
        vpnBannerController.start()
    }

    override fun onStop() {
        vpnBannerController.stop()
        super.onStop()
    }
    
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            // Replaces the activity's intent so later getIntent calls see this one.
            setIntent(intent)
        }

        // A return-to-app intent is handled only when an extension exists. It asks for the PIN
        // again when the PIN timed out or setup is unfinished, and otherwise just brings back the
        // current page; either way push handling below is skipped.
        if (nativeFeatureExtension != null &&
            intent?.getBooleanExtra(NativeFeatureLoader.EXTRA_RETURN_TO_APP, false) == true
        ) {
            intent.removeExtra(NativeFeatureLoader.EXTRA_RETURN_TO_APP)
            if ((PinManager.hasPin(this) && PinManager.shouldRequirePinDueToTimeout(this)) || PinManager.isPinSetupInProgress(this)) {
                finishAfterPinCancellation = false
                // Bumping the generation makes any pending post-PIN task from an earlier result
                // return without loading.
                pinAuthenticationGeneration++
                userAuthenticatedWithPin = false
                isReturningFromPinSetup = false
                authenticateAndLoad()
            }
            return
        }
        
        if (SmsAppLinkResolver.isAppLinkIntent(intent) &&
            SmsAppLinkResolver.isDebugMasterLink(intent?.data)
        ) {
            // A debug master link reloads the config, but the current page isn't reloaded here;
            // only the pending URL below uses the new config.
            appConfig = ConfigManager.loadConfig(this)
            nativeFeatureExtension?.onWebViewConfigured(appConfig.webViewUrl)
        }

        PushOpenContextStore.captureLaunchIntent(this, intent)
        // A new push or app-link URL replaces the pending one; an intent without one keeps the
        // earlier pending URL.
        pendingPushNavigationUrl = resolvePushNavigationUrl(intent) ?: pendingPushNavigationUrl

        if (pendingPushNavigationUrl != null) {
            // Before the WebView or config exists, the URL stays pending and is picked up by the
            // first load.
            if (!::webView.isInitialized || !this::appConfig.isInitialized) {
                return
            }

            // App links reset PIN state and go through authentication again; the pending URL is
            // loaded after the PIN result.
            if (SmsAppLinkResolver.isAppLinkIntent(intent)) {
                finishAfterPinCancellation = false
                pinAuthenticationGeneration++
                userAuthenticatedWithPin = false
                isReturningFromPinSetup = false
                authenticateAndLoad()
                return
            }

            // For other push intents the pending URL replaces the current page at once.
            loadContent(force = true)
        }
    }
    
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so a recreated activity can skip the PIN screen it already passed.
        outState.putBoolean("from_pin_setup", isReturningFromPinSetup)
        outState.putBoolean("in_app_browser_open", inAppBrowserOpen)
    }
    
    private var isReturningFromPinSetup: Boolean = false

    private fun setupBackPressedHandler() {
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back navigation stays inside the WebView while it has history.
                if (::webView.isInitialized && webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // No more pages to go back to; let the default back handling run.
                    isEnabled = false
                    // The callback disables itself before dispatching again, so the dispatcher
                    // falls through to the default handling instead of calling this callback
                    // recursively; it is enabled again for when the activity stays open.
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        }
        onBackPressedDispatcher.addCallback(this, callback)
    }
    
    private fun setupStatusBar() {
        setupWhiteStatusBar(true)
    }

    private fun createPostMessageHandler(targetWebView: WebView): PostMessageHandler {
        // Built for one WebView; each lambda routes a page message type to a method here, and
        // onOpenExternalUrl tries the in-app browser before handing the URL to the system.
        return PostMessageHandler(
            context = this,
            webView = targetWebView,
            sendToWeb = AttachFreshWebViewFeatureRef(this),
            onLogout = { traceId, origin -> performLogout(traceId, origin) },
            onAuthorized = { handleAuthorized() },
            onUserName = { userName -> handleUserName(userName) },
            onWebBootstrapStarted = { handleWebBootstrapStarted() },
            onWebReady = { handleWebReady() },
            onWebBootstrapFailed = { handleWebBootstrapFailed() },
            onPinRequired = { handlePinRequired() },
            onPushOpenContextRequested = { handlePushOpenContextRequested() },
            onPushOpenTracked = { pushOpenId ->
                val confirmed = PushOpenContextStore.confirmTracked(this, pushOpenId)
                PushOpenDebug.log(
                    "MainActivity:pushOpenTracked ack_id=${pushOpenId ?: "none"} confirmed=$confirmed"
                )
            },
            onOpenExternalUrl = { url ->
                if (!openInAppBrowser(url)) {
                    openUrlExternally(url)
                }
            }
        )
    }

    private fun installNativeFeatureBridge(targetWebView: WebView) {
        // attachFreshWebView assigns webView before configureWebView runs, so this identity check
        // passes only for the primary WebView.
        if (targetWebView !== webView) return
        // Reset first so a failed install on a new WebView doesn't leave the flag from the
        // previous one set.
        nativeFeatureBridgeAvailable = false
        val extension = nativeFeatureExtension ?: return
        // Without an extension or a trusted origin for the configured URL, no listener is added
        // and the flag stays false.
        val allowedOrigin = NativeFeatureOrigin.trustedOrigin(appConfig.webViewUrl) ?: return
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        runCatching {
            // The listener is registered under the name NativeFeatureBridge and only for the
            // trusted origin; frames from other origins don't receive the object.
            WebViewCompat.addWebMessageListener(
                targetWebView,
                "NativeFeatureBridge",
                setOf(allowedOrigin)
            ) { sourceWebView, message, sourceOrigin, isMainFrame, _ ->
                if (!isMainFrame || sourceWebView !== webView) return@addWebMessageListener
                // Each message is checked again: it must come from the main frame of the current
                // primary WebView and have the same origin as the configured URL.
                if (!InAppBrowserPolicy.isSameOrigin(sourceOrigin.toString(), appConfig.webViewUrl)) {
                    return@addWebMessageListener
                }

                // Messages are dropped silently when the data is null, longer than 131072
                // characters (128 * 1024), not JSON, uses an action the extension doesn't list, or
                // lacks a payload object.
                val data = message.data ?: return@addWebMessageListener
                if (data.length > 128 * 1024) return@addWebMessageListener
                val envelope = runCatching { JSONObject(data) }.getOrNull() ?: return@addWebMessageListener
                val action = envelope.optString("action")
                if (action !in extension.actions) return@addWebMessageListener
                val payload = envelope.optJSONObject("payload") ?: return@addWebMessageListener

                // An exception from the extension is logged without details and not reported back
                // to the page.
                runCatching { extension.handleMessage(action, payload) }
                    .onFailure { Log.w("NativeFeatures", "Native feature request was rejected") }
            }
            // Reached only if addWebMessageListener didn't throw; an exception skips this line and
            // logs a warning instead.
            nativeFeatureBridgeAvailable = true
        }.onFailure { Log.w("NativeFeatures", "Secure native bridge is unavailable") }
    }

    internal fun emitNativeFeatureMessage(action: String, payload: JSONObject) {
        // Nothing is sent before the WebView and config exist or while the page is on another
        // origin.
        if (!::webView.isInitialized || !::appConfig.isInitialized) return
        val currentWebView = webView
        val currentUrl = currentWebView.url ?: return
        if (!InAppBrowserPolicy.isSameOrigin(currentUrl, appConfig.webViewUrl)) return

        // The __konsolNativeSource marker lets the injected auth script recognise native messages
        // and not forward them back to Android.
        val messageJson = JSONObject()
            .put("action", action)
            .put("payload", payload)
            .put("__konsolNativeSource", "android")
            .toString()
        // JSONObject.quote turns the JSON text into a JavaScript string literal, so the page
        // receives a string rather than an object, addressed to its own origin.
        val script = "window.postMessage(${JSONObject.quote(messageJson)}, window.location.origin);"

        // The checks run again inside post because the WebView can be replaced or navigate away
        // between scheduling and running.
        currentWebView.post {
            if (currentWebView !== webView) return@post
            val url = currentWebView.url ?: return@post
            if (!InAppBrowserPolicy.isSameOrigin(url, appConfig.webViewUrl)) return@post
            currentWebView.evaluateJavascript(script, null)
        }
    }

    internal fun openInAppBrowser(url: String): Boolean {
        // Only URLs that InAppBrowserPolicy maps to a service open the in-app browser; everything
        // else returns false so the caller chooses another route.
        if (InAppBrowserPolicy.serviceForEntryUrl(url) == null) return false
        if (inAppBrowserOpen) return true
        val intent = InAppBrowserActivity.createIntent(this, url, appConfig.webViewUrl)
        // Set before launching so a second request arriving before the result is swallowed.
        inAppBrowserOpen = true
        inAppBrowserLauncher.launch(intent)
        return true
    }

    internal fun openUrlExternally(url: String) {
        // A URL that can't be parsed is dropped without feedback.
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return
        val scheme = uri.scheme
        // The scheme is lowercased with Locale.ROOT before the check. A missing or blank scheme,
        // or javascript, file, content, data or about, is dropped without opening anything.
        if (scheme.isNullOrBlank() || scheme.lowercase(Locale.ROOT) in setOf(
                "javascript",
                "file",
                "content",
                "data",
                "about"
            )
        ) {
            return
        }

        try {
            // CATEGORY_BROWSABLE restricts the match to activities that accept links from a
            // browser.
            startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (_: ActivityNotFoundException) {
            // With no matching activity the user sees a short toast instead of an exception.
            Toast.makeText(this, R.string.in_app_browser_no_handler, Toast.LENGTH_SHORT).show()
        }
    }

    private fun handlePushOpenContextRequested() {
        // A null context marks the launch as regular; otherwise the notification ID and open time
        // are sent to the page.
        val pushContext = PushOpenContextStore.takeForWeb(this)
        val payloadJson = JSONObject()
        if (pushContext == null) {
            payloadJson.put("source", "regular")
            PushOpenDebug.log("MainActivity:send pushOpenContext source=regular")
        } else {
            payloadJson.put("source", "push")
            // The ID is sent as a number when it parses as a Long and as the original string
            // otherwise; for example "42" becomes 42 and "abc" stays "abc".
            payloadJson.put(
                "device_notification_id",
                pushContext.deviceNotificationId.toLongOrNull() ?: pushContext.deviceNotificationId
            )
            payloadJson.put("opened_at", pushContext.openedAt)
            PushOpenDebug.log(
                "MainActivity:send pushOpenContext source=push device_notification_id=${pushContext.deviceNotificationId} opened_at=${pushContext.openedAt}"
            )
        }

        val messageJson = JSONObject()
            .put("action", "pushOpenContext")
            .put("payload", payloadJson)
            .put("__konsolNativeSource", "android")
            .toString()

        // The outbound flag is set for the synchronous postMessage call, so the wrapped
        // window.postMessage in the auth script sees the message as native and doesn't forward it;
        // the message listener relies on the __konsolNativeSource marker instead. The flag is
        // cleared in a zero-delay timer.
        val script = """
            (function() {
                var message = ${JSONObject.quote(messageJson)};
                window.__KONSOL_ANDROID_OUTBOUND_MESSAGE__ = true;
                try {
                    window.postMessage(message, "*");
                } finally {
                    setTimeout(function() {
                        window.__KONSOL_ANDROID_OUTBOUND_MESSAGE__ = false;
                    }, 0);
                }
            })();
        """.trimIndent()

        // The script runs on the WebView's thread queue and reads webView when it runs, so after a
        // recovery it goes to the newer WebView.
        webView.post {
            webView.evaluateJavascript(script) { result ->
                PushOpenDebug.log("MainActivity:evaluateJavascript pushOpenContext result=${result ?: "null"}")
            }
        }
    }

    /**
     * Creates and configures a new primary WebView, puts it in the container and destroys the
     * previous one. The default container is the view with id webView.
     */
    private fun attachFreshWebView(
        webViewContainer: FrameLayout = findViewById(R.id.webView),
        loadUrl: String?
    ) {
        // The old WebView is kept aside so it is destroyed only after the new one is in place.
        val previousWebView = if (::webView.isInitialized) webView else null
        val nextWebView = WebView(this)
        // Assigned before configuration so installNativeFeatureBridge and mobileRuntimeJavaScript
        // treat the new view as primary.
        webView = nextWebView
        // The handler is rebuilt before configureWebView because configureWebView registers it as
        // the AndroidPostMessage JavaScript interface.
        postMessageHandler = createPostMessageHandler(nextWebView)
        configureWebView(nextWebView)
        webViewContainer.addView(
            nextWebView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        NativeSentryDiagnostics.webViewCreated(loadUrl ?: appConfig.webViewUrl)

        previousWebView?.let { destroyWebView(it, webViewContainer) }

        // A null or blank URL leaves the new WebView empty; onCreate, and renderer recovery
        // without reload, rely on this.
        if (!loadUrl.isNullOrBlank()) {
            showLoader()
            // The runtime script is evaluated before loadUrl as well; the page itself gets it
            // again from the document-start script and from onPageStarted.
            injectMobileRuntimeJavaScript(nextWebView)
            nextWebView.loadUrl(loadUrl)
        }
    }

    private fun destroyWebView(targetWebView: WebView, container: ViewGroup? = null) {
        // Each step is wrapped in its own runCatching so a failure in one doesn't skip the rest of
        // the teardown.
        runCatching {
            if (container != null) {
                container.removeView(targetWebView)
            } else {
                val parent = targetWebView.parent
                if (parent is ViewGroup) {
                    parent.removeView(targetWebView)
                }
            }
        }

        runCatching { targetWebView.stopLoading() }
        runCatching { targetWebView.webChromeClient = null }
        // A plain WebViewClient replaces the activity's client, so late callbacks from the
        // destroyed view no longer reach this activity's load tracking.
        runCatching { targetWebView.webViewClient = WebViewClient() }
        // Both JavaScript interface names added in configureWebView are removed before destroy.
        runCatching { targetWebView.removeJavascriptInterface("AndroidPostMessage") }
        runCatching { targetWebView.removeJavascriptInterface("KonsolVpnBanner") }
        runCatching { targetWebView.removeAllViews() }
        runCatching { targetWebView.destroy() }.onFailure {
            Log.w("MainActivity", "Failed to destroy WebView", it)
        }
    }

    internal fun destroyPopupWebView(targetWebView: WebView) {
        // Only tracked popups are destroyed; a WebView not in popupWebViews is left alone.
        if (!popupWebViews.contains(targetWebView)) return

        // Destruction is posted, so it happens after the current callback has returned; the remove
        // inside the post makes a second queued call a no-op.
        webReadyTimeoutHandler.post {
            if (popupWebViews.remove(targetWebView)) {
                destroyWebView(targetWebView)
            }
        }
    }

    private fun isProbablyEmulator(): Boolean {
        // Heuristic on Build fields, used only by onReceivedSslError. Because && binds tighter
        // than ||, the BRAND check counts only when DEVICE also starts with "generic".
        return Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.lowercase().contains("emulator") ||
            Build.FINGERPRINT.lowercase().contains("sdk_gphone") ||
            Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for x86") ||
            Build.MANUFACTURER.contains("Genymotion") ||
            Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic") ||
            Build.PRODUCT.contains("sdk") ||
            Build.PRODUCT.contains("emulator") ||
            Build.PRODUCT.contains("simulator")
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(webView: WebView) {
        // Installed before the settings and other interfaces; it acts only when this view is
        // already the primary one.
        installNativeFeatureBridge(webView)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // Insecure subresources on a secure page aren't loaded.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Together with multiple-window support, window.open and target links go to
            // onCreateWindow below instead of replacing the current page.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
        }

        // Exposes NativeVpnBannerCapability to page scripts as KonsolVpnBanner;
        // mobileRuntimeJavaScript advertises it as vpnBanner.
        webView.addJavascriptInterface(NativeVpnBannerCapability, "KonsolVpnBanner")
        // On WebViews that support document-start scripts, the runtime script runs before page
        // scripts on every navigation; elsewhere only the evaluateJavascript calls provide it.
        installDocumentStartMobileRuntime(webView)

        try {
            // A failure here is ignored, so the page then has no AndroidPostMessage object and its
            // messages aren't forwarded.
            webView.addJavascriptInterface(postMessageHandler, "AndroidPostMessage")
        } catch (_: Exception) {
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Every message with text is consumed by returning true, so only ERROR messages are
            // logged here and the rest produce no log at all. Error messages are reported to
            // diagnostics whether or not they are written to logcat.
            override fun onConsoleMessage(consoleMessage: android.webkit.ConsoleMessage?): Boolean {
                consoleMessage?.message()?.let { msg ->
                    if (consoleMessage.messageLevel() == android.webkit.ConsoleMessage.MessageLevel.ERROR) {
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
                            pageUrl = webView.url,
                        )
                    }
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

                // A request still pending from an earlier chooser is cancelled with null before
                // the new callback is stored.
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = filePathCallback

                try {
                    // Accept types are trimmed and empty entries dropped, so an array holding only
                    // an empty string counts as no accept types.
                    val acceptTypes = fileChooserParams
                        ?.acceptTypes
                        ?.mapNotNull { it.trim().takeIf { v -> v.isNotEmpty() } }
                        ?: emptyList()

                    // 1) If the page specifies accept types, build the picker from them.
                    if (acceptTypes.isNotEmpty()) {
                        // MODE_OPEN_MULTIPLE is the only mode that allows selecting several files.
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

                            // The temp file exists from this point with length zero; a non-zero
                            // length later shows that the camera wrote a photo.
                            val captureFile = File.createTempFile("wv_capture_", ".jpg", cacheDir)
                            pendingCameraFile = captureFile
                            // FileProvider gives the camera a content URI for the file instead of
                            // a file path.
                            val uri = FileProvider.getUriForFile(this@MainActivity, IMAGE_CAPTURE_AUTHORITY, captureFile)
                            pendingCameraUri = uri

                            // The URI is also placed in ClipData so the read and write grant flags
                            // on the intent apply to it.
                            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                                clipData = ClipData.newRawUri("photo", uri)
                                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }

                            // With no camera app, the pending camera fields are cleared and only
                            // the image picker is shown.
                            val captureApps = packageManager.queryIntentActivities(captureIntent, 0)
                            if (captureApps.isEmpty()) {
                                pendingCameraUri = null
                                pendingCameraFile = null
                                filePickerLauncher.launch(Intent.createChooser(imagePickIntent, "Выберите файл"))
                                return true
                            }

                            // Each resolved camera package is granted read and write access to the
                            // URI directly.
                            for (info in captureApps) {
                                grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }

                            // The picker is the main target and the camera appears as an extra
                            // choice through EXTRA_INITIAL_INTENTS.
                            val chooser = Intent.createChooser(imagePickIntent, "Выберите источник").apply {
                                putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(captureIntent))
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }

                            filePickerLauncher.launch(chooser)
                            return true
                        }

                        // For accept types without the JPEG case, the intent built by the platform
                        // from the page's accept types is used, or a generic open-any-file intent
                        // when it is null.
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
                    // With no accept types, the picker accepts any type but hints images and PDF
                    // through EXTRA_MIME_TYPES.
                    val openDocIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "*/*"
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "application/pdf"))
                        if (allowMultiple) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }

                    // Same camera set-up as in the JPEG branch above: temp file, content URI,
                    // capture intent with grants, and a fallback to the picker alone when no
                    // camera app resolves.
                    val captureFile = File.createTempFile("wv_capture_", ".jpg", cacheDir)
                    pendingCameraFile = captureFile
                    val uri = FileProvider.getUriForFile(this@MainActivity, IMAGE_CAPTURE_AUTHORITY, captureFile)
                    pendingCameraUri = uri

                    val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                        putExtra(MediaStore.EXTRA_OUTPUT, uri)
                        clipData = ClipData.newRawUri("photo", uri)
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
                    // Any exception, for example from createTempFile or getUriForFile, cancels the
                    // request with null and clears the camera state so the next chooser starts
                    // fresh.
                    Log.e("MainActivity", "Error launching file picker", e)
                    fileUploadCallback?.onReceiveValue(null)
                    fileUploadCallback = null
                    pendingCameraUri = null
                    pendingCameraFile = null
                    return false
                }
            }

            private fun normalizeAcceptToMime(accept: String): String? {
                // Examples: "Image/PNG" becomes "image/png", ".JPG" becomes "image/jpeg", ".gif"
                // and "pdf" without a dot give null.
                val token = accept.lowercase().trim()
                return when {
                    token.isBlank() -> null
                    token.contains("/") -> token
                    token.startsWith(".") -> when (token) {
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
                // Window requests are handled in two ways: a link URL from the hit test is routed
                // directly, while a request without one gets a popup WebView.
                Log.d("MainActivity", "onCreateWindow called: isUserGesture=$isUserGesture isDialog=$isDialog")

                // Host of the configured web app, used to decide whether a link leaves the app's
                // own site.
                val baseHost = Uri.parse(appConfig.webViewUrl).host
                val hitTestUrl = try {
                    // The hit-test extra holds the URL of the last touched link when there was
                    // one; it can be null for windows opened by script.
                    view?.hitTestResult?.extra
                } catch (_: Exception) {
                    null
                }

                Log.d("MainActivity", "onCreateWindow hitTestResult.extra=${redactUrlForLog(hitTestUrl)}")

                // With a hit-test URL no popup is created and false is returned, so the WebView
                // drops the window request after the URL has been routed or loaded in the main
                // WebView.
                if (!hitTestUrl.isNullOrBlank()) {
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
                // Popup WebViews get only JavaScript and DOM storage; they have no
                // AndroidPostMessage interface, no runtime script and no native feature bridge.
                val popupWebView = WebView(popupContext)
                popupWebView.settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                }

                // PopupWebViewClient receives the base host, and both clients receive the popup so
                // they can route URLs and close it.
                popupWebView.webViewClient = PopupWebViewClient(this@MainActivity, popupWebView, baseHost)
                popupWebView.webChromeClient = PopupWebChromeClient(this@MainActivity, popupWebView)
                // A download in a popup is forwarded as a downloadUrl message through the primary
                // postMessageHandler, and the popup is destroyed afterwards even if forwarding
                // fails.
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
                        destroyPopupWebView(popupWebView)
                    }
                }

                // Added before the transport check so destroyPopupWebView, which acts only on
                // members, can clean up in the failure case below.
                popupWebViews.add(popupWebView)

                // Without a WebViewTransport in the message the popup can't be handed over, so it
                // is destroyed and the request refused.
                val transport = resultMsg?.obj as? WebView.WebViewTransport
                if (transport == null) {
                    Log.w("MainActivity", "onCreateWindow: WebViewTransport is null; returning false")
                    destroyPopupWebView(popupWebView)
                    return false
                }

                // Placing the popup in the transport and sending the message hands it to the
                // WebView that asked for the window.
                transport.webView = popupWebView
                resultMsg?.sendToTarget()

                // The 30 s timer destroys the popup even if it is still showing content.
                webReadyTimeoutHandler.postDelayed({ destroyPopupWebView(popupWebView) }, popupWebViewTimeoutMs)
                Log.d("MainActivity", "onCreateWindow: popup transport configured; returning true")
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {

            private fun tryOpenExternal(uri: Uri?): Boolean {
                // http and https are left to the WebView; any other scheme goes to ACTION_VIEW,
                // and a missing handler or other exception returns false so the WebView tries the
                // URL itself.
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
                // Order: a blocked login redirect during web logout, then main-frame in-app
                // browser URLs, then non-http(s) schemes, then the default loading.
                if (handlePendingWebLogoutPlainLoginRedirect(request?.url, "shouldOverrideUrlLoading(req)")) {
                    return true
                }
                // Only main-frame navigations can open the in-app browser; subframe loads with the
                // same URL stay in the page.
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
                // The default returns false, so the WebView loads the URL itself.
                return super.shouldOverrideUrlLoading(view, request)
            }

            @Deprecated("Deprecated in Java")
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // This older overload gives no frame information, so every URL is checked against
                // the in-app browser policy.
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
                // During a pending web logout, the first request whose URL contains
                // /device/session schedules the finalize 1500 ms later; the request itself still
                // goes ahead, since super's result is returned.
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
                // The runtime script is evaluated at every page start, so pages on WebViews
                // without document-start scripts get it early too.
                view?.let { injectMobileRuntimeJavaScript(it) }
                // A plain /login redirect during logout is stopped before any load tracking
                // starts, so it doesn't arm a ready timeout or show the loader.
                if (handlePendingWebLogoutPlainLoginRedirect(url?.let(Uri::parse), "onPageStarted")) {
                    view?.stopLoading()
                    return
                }

                // Every per-load flag is reset and currentLoadId advanced, so any timer still
                // queued from the previous page sees a different ID and does nothing.
                hasReachedWebReadyProxy = false
                waitsForWebReadyBridge = false
                currentMainFrameLoadFailed = false
                currentPageFinished = false
                cancelLegacyPageFinishedReadyFallback()
                currentLoadId += 1
                currentLoadStartedAtMs = System.currentTimeMillis()
                // The page URL falls back to the view's URL and then to the configured URL, so
                // diagnostics and the timeout choice always get a value.
                val resolvedUrl = url ?: view?.url ?: appConfig.webViewUrl
                NativeSentryDiagnostics.webViewLoadStarted(resolvedUrl, webViewDiagnostics)
                NativeSentryDiagnostics.webViewPageStarted(resolvedUrl)
                // 70 s for the configured host and 15 s elsewhere or during logout; the timer is
                // armed only while the activity is resumed.
                scheduleWebReadyTimeout(currentLoadId, initialWebReadyTimeoutMs(resolvedUrl))
                // During a web logout the error overlay isn't hidden here; hideWebErrorOverlay
                // would also make the hidden logout page visible again.
                if (pendingWebLogoutTraceId == null) {
                    hideWebErrorOverlay()
                }
                showLoader()
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                // Evaluated again once the new page's content becomes visible.
                view?.let { injectMobileRuntimeJavaScript(it) }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Read later by resumeWebReadyMonitoringIfNeeded and recoverFromBlankScreenTimeout
                // to tell a page that finished but never signalled ready from one still loading.
                currentPageFinished = true
                val resolvedUrl = url ?: view?.url ?: appConfig.webViewUrl
                NativeSentryDiagnostics.webViewPageFinished(resolvedUrl, currentLoadStartedAtMs?.let { System.currentTimeMillis() - it })
                // A failed load stops here: no auth script, no ready fallback, and the error
                // overlay already shown stays in place.
                if (currentMainFrameLoadFailed) {
                    cancelWebReadyTimeout()
                    cancelLegacyPageFinishedReadyFallback()
                    return
                }

                // Пока идёт web-logout, после /mobile/logout ставим таймаут на завершение logout.
                val traceId = pendingWebLogoutTraceId
                // During a web logout, a finished page installs neither the auth script nor the
                // ready fallback, so the loader stays over the hidden WebView.
                if (traceId != null) {
                    val origin = pendingWebLogoutOrigin ?: "pin_activity_result"
                    val expectedTarget = pendingWebLogoutTargetUrl
                    LogoutDebug.log(
                        traceId,
                        "MainActivity.onPageFinished",
                        "pendingWebLogout=true stage=$pendingWebLogoutStage url=$url target=$expectedTarget"
                    )

                    // The first finish of /mobile/logout moves the stage from 0 to 1 and arms a
                    // single 3500 ms timeout; later finishes don't arm another.
                    if (url?.contains("/mobile/logout") == true) {
                        if (pendingWebLogoutStage == 0) {
                            pendingWebLogoutStage = 1
                            if (pendingWebLogoutTimeoutRunnable == null) {
                                val timeout = Runnable {
                                    // The timeout does nothing if the logout it was armed for has
                                    // already been finalized or replaced.
                                    if (pendingWebLogoutTraceId != traceId) return@Runnable
                                    LogoutDebug.log(
                                        traceId,
                                        "MainActivity.performPinLogoutViaWeb",
                                        "timeout after /mobile/logout -> finalizeLogoutAfterWebLogout()"
                                    )
                                    // The pending state is cleared before finalizing, so other
                                    // callbacks no longer treat the WebView as being in logout.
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
                    // The loader stays up while the logout runs.
                    return
                }

                // The auth script is evaluated on every finished page; a window flag in the script
                // makes repeat runs on the same document return early.
                injectAuthJavaScript()
                // Pages that never send webBootstrapStarted are marked ready one second after
                // finishing.
                scheduleLegacyPageFinishedReadyFallback(currentLoadId)
            }

            @Deprecated("Deprecated in Java")
            @Suppress("DEPRECATION")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // The newer overload below doesn't call super, so this one runs only where the
                // platform calls it directly, on API levels before 23, where it reports main-frame
                // failures only.
                super.onReceivedError(view, errorCode, description, failingUrl)
                Log.e("WebViewErrorLegacy", "code=$errorCode, desc=$description, url=${redactUrlForLog(failingUrl)}")
                // Marks the load failed so markWebReady can't hide the overlay shown below.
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
                // During a pending web logout, any load error, main frame or not, finalizes the
                // logout at once instead of showing an overlay.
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
                    // The timeout armed after /mobile/logout is removed so the logout isn't
                    // finalized a second time by it.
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
                // A main-frame failure cancels both the ready timeout and the blank-screen retry
                // fallback before the overlay appears.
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

                // A failed script or stylesheet of the web app before the page is ready is treated
                // like a main-frame failure. The overlay keeps the page URL rather than the
                // resource URL, so the retry button reloads the page.
                if (isCriticalWebAppResource(failingUrl) && !hasReachedWebReadyProxy) {
                    currentMainFrameLoadFailed = true
                    hasReachedWebReadyProxy = false
                    cancelWebReadyTimeout()
                    cancelBlankScreenRetryFallback()
                    captureNavigationFailureOnce(errorCode, description, failingUrl ?: view?.url ?: appConfig.webViewUrl, isCriticalResource = true)
                    val message = mapWebLoadError(errorCode, description)
                    showWebErrorOverlay(message, view?.url ?: appConfig.webViewUrl)
                }
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: android.net.http.SslError?,
            ) {
                // The failing URL falls back to the page URL and then to the configured URL, so
                // the overlay and diagnostics always get one.
                val failingUrl = error?.url ?: view?.url ?: appConfig.webViewUrl
                // A host that can't be determined counts as matching, so such errors show the
                // overlay.
                val isTrustedHost = isCurrentWebViewHost(error?.url, view?.url ?: appConfig.webViewUrl)
                NativeSentryDiagnostics.webViewSslError(error?.primaryError, failingUrl, isTrustedHost, webViewDiagnostics)

                // Certificate errors are accepted only by debug builds on emulators at API 24 or
                // lower. Everywhere else the request is cancelled. Errors on other hosts are
                // cancelled without an overlay.
                if (BuildConfig.DEBUG && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N && isProbablyEmulator()) {
                    handler?.proceed()
                } else {
                    handler?.cancel()
                    // Example: an SSL error on an analytics host while the page is on the app host
                    // is cancelled silently and the page keeps loading.
                    if (!isTrustedHost) {
                        val failingHost = runCatching { Uri.parse(error?.url).host }.getOrNull()
                        Log.w("WebViewError", "Blocked third-party SSL error host=$failingHost code=${error?.primaryError}")
                        return
                    }
                    // An SSL error on the page's own host fails the whole load and shows the
                    // secure-connection message.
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
                // Only main-frame responses with status 400 or above are considered. Example: a
                // main-frame 404 is only reported to diagnostics, while a 503 fails the load and
                // shows the status in the overlay.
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

            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                // The crashed view may no longer answer, so its URL is read inside runCatching and
                // falls back to the configured URL.
                val crashedWebViewUrl = runCatching { view?.url }.getOrNull() ?: appConfig.webViewUrl
                val didCrash = detail?.didCrash()
                // Counts losses within 60 s of the previous one; the result is the attempt number
                // used below.
                val recoveryAttempt = trackRenderProcessGone()
                val foregroundRecoveryAllowed = isWebViewRecoveryAllowedNow()
                // Immediate reload needs the activity resumed and at most
                // maxImmediateRenderProcessRecoveries attempts in the current window.
                val immediateReloadAllowed =
                    foregroundRecoveryAllowed && recoveryAttempt <= maxImmediateRenderProcessRecoveries
                // Example: a first loss while resumed gives recreate_and_reload; a second within
                // 60 s while resumed gives recreate_without_reload plus the overlay; any loss
                // while paused gives recreate_deferred_until_resume and hides the loader.
                val recoveryAction = when {
                    immediateReloadAllowed -> "recreate_and_reload"
                    !foregroundRecoveryAllowed -> "recreate_deferred_until_resume"
                    else -> "recreate_without_reload"
                }
                // Only a loss in the background keeps the URL; onResume reloads it through
                // resumeDeferredRenderProcessRecovery.
                pendingRenderProcessRecoveryUrl = if (foregroundRecoveryAllowed) null else crashedWebViewUrl
                NativeSentryDiagnostics.webViewRenderProcessGone(didCrash, crashedWebViewUrl)
                NativeSentryDiagnostics.webViewRecoveryAction(
                    action = recoveryAction,
                    reason = "render_process_gone",
                    url = crashedWebViewUrl,
                    attempt = recoveryAttempt,
                    didCrash = didCrash,
                )
                Log.w(
                    "MainActivity",
                    "WebView render process gone; didCrash=$didCrash url=$crashedWebViewUrl attempt=$recoveryAttempt foreground=$foregroundRecoveryAllowed action=$recoveryAction",
                )
                // Timers and per-load flags are cleared before the new WebView exists, so nothing
                // left over from the dead page fires on the new one.
                resetWebViewStateForRendererRecovery()
                runOnUiThread {
                    // A new primary WebView is always created; it loads the crashed URL only when
                    // an immediate reload is allowed and otherwise stays blank.
                    attachFreshWebView(loadUrl = crashedWebViewUrl.takeIf { immediateReloadAllowed })
                    if (foregroundRecoveryAllowed && !immediateReloadAllowed) {
                        showWebErrorOverlay(getString(R.string.web_error_load_failed), crashedWebViewUrl)
                    } else if (!foregroundRecoveryAllowed) {
                        hideLoader()
                    }
                }
                // Returning true tells the platform the app handled the loss, so the process keeps
                // running; the old WebView is destroyed by attachFreshWebView.
                return true
            }
        }

        // Downloads in the main WebView go through the same downloadUrl message as popup
        // downloads, so PostMessageHandler handles both.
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

    // Внедрение JavaScript для авторизации
    private fun injectAuthJavaScript() {
        // The runtime script is evaluated again before the bridge script, after the page has
        // finished loading.
        val mobileRuntimeScript = mobileRuntimeJavaScript(webView)
        webView.evaluateJavascript(mobileRuntimeScript, null)

        // The script installs once per document and forwards page messages to
        // AndroidPostMessage.postMessage. An object is forwarded when its action is in the list or
        // it has downloadUrl or url; a string when it names an action, contains "postMessage:" or
        // contains any action name as a substring, so "user_logout_clicked" is forwarded because
        // it contains "logout". Native messages are skipped by the outbound flag or the
        // __konsolNativeSource marker.
        val authScript = """
        (function() {
            if (window.__KONSOL_ANDROID_BRIDGE_INSTALLED__) {
                return;
            }
            window.__KONSOL_ANDROID_BRIDGE_INSTALLED__ = true;

            function isAndroidOutbound(data) {
                if (window.__KONSOL_ANDROID_OUTBOUND_MESSAGE__) return true;
                try {
                    var payload = typeof data === 'string' ? JSON.parse(data) : data;
                    return !!(payload && payload.__konsolNativeSource === 'android');
                } catch (e) {
                    return false;
                }
            }

            // Создаем функцию для отправки в Android
            var supportedNativeActions = {
                'authorized': true,
                'user_name': true,
                'logout': true,
                'getFCM': true,
                'fcmToken': true,
                'downloadUrl': true,
                'close-webview': true,
                'backPassword': true,
                'backPhone': true,
                'open-external-url': true,
                'webBootstrapStarted': true,
                'webReady': true,
                'webBootstrapFailed': true,
                'getPushOpenContext': true,
                'getLaunchSource': true,
                'pushOpenTracked': true,
                'pushOpenContextAck': true
            };

            function parseMessage(data) {
                if (typeof data !== 'string') return data;
                try {
                    return JSON.parse(data);
                } catch (e) {
                    return data;
                }
            }

            function readAction(data) {
                var payload = parseMessage(data);
                if (payload && typeof payload === 'object') return payload.action || 'none';
                if (typeof payload === 'string') return payload;
                return 'none';
            }

            function shouldForwardToAndroid(data) {
                if (isAndroidOutbound(data)) return false;
                var payload = parseMessage(data);

                if (payload && typeof payload === 'object') {
                    if (payload.action && supportedNativeActions[payload.action]) return true;
                    if (payload.downloadUrl || payload.url) return true;
                    return false;
                }

                if (typeof payload !== 'string') return false;

                if (supportedNativeActions[payload]) return true;
                if (payload.indexOf('postMessage:') !== -1) return true;
                for (var action in supportedNativeActions) {
                    if (payload.indexOf(action) !== -1) return true;
                }
                return false;
            }

            function sendToAndroid(data) {
                try {
                    if (!shouldForwardToAndroid(data)) {
                        return;
                    }
                    var jsonStr = typeof data === 'string' ? data : JSON.stringify(data);
                    if (window.AndroidPostMessage && typeof window.AndroidPostMessage.postMessage === 'function') {
                        window.AndroidPostMessage.postMessage(jsonStr);
                    }
                } catch (e) {}
            }
            
            // Переопределяем console.log для отладки
            var originalLog = console.log;
            console.log = function() {
                originalLog.apply(console, arguments);
                if (arguments[0] && typeof arguments[0] === 'string' && arguments[0].indexOf('postMessage:') !== -1) {
                    sendToAndroid(arguments[0]);
                }
            };
            
            // Слушаем сообщения
            window.addEventListener('message', function(event) {
                if (window.__KONSOL_ANDROID_SUPPRESS_NEXT_MESSAGE_EVENT__) {
                    window.__KONSOL_ANDROID_SUPPRESS_NEXT_MESSAGE_EVENT__ = false;
                    return;
                }
                if (event.data && shouldForwardToAndroid(event.data)) {
                    sendToAndroid(event.data);
                }
            });
            
            // Также слушаем custom события
            document.addEventListener('PostMessage', function(event) {
                if (event.detail && shouldForwardToAndroid(event.detail)) {
                    sendToAndroid(event.detail);
                }
            });
            
            // Перехватываем прямые вызовы postMessage
            if (typeof window.postMessage === 'function') {
                var originalPostMessage = window.postMessage;
                window.postMessage = function(message, targetOrigin) {
                    var forwardedToAndroid = false;
                    if (shouldForwardToAndroid(message)) {
                        sendToAndroid(message);
                        forwardedToAndroid = true;
                    }
                    if (originalPostMessage) {
                        if (forwardedToAndroid) {
                            window.__KONSOL_ANDROID_SUPPRESS_NEXT_MESSAGE_EVENT__ = true;
                        }
                        return originalPostMessage.call(this, message, targetOrigin);
                    }
                };
            }
            
            // Пытаемся отправить тестовое сообщение
        })();
        """.trimIndent()
        
        // Wrapping window.postMessage forwards a message once and sets a flag so the message
        // listener skips the event it causes, which keeps the same message from reaching Android
        // twice.
        webView.evaluateJavascript(authScript, null)
    }

    private fun injectMobileRuntimeJavaScript(target: WebView = webView) {
        // Without the config the script can't be built, so nothing is evaluated before onCreate
        // has loaded it.
        if (!::appConfig.isInitialized) {
            return
        }
        target.evaluateJavascript(
            mobileRuntimeJavaScript(target),
            null
        )
    }

    private fun mobileRuntimeJavaScript(target: WebView): String {
        // The base script is the device script from DeviceManager plus a vpnBanner capability
        // merged into window.nativeBridgeCapabilities.
        var script = buildString {
            append(DeviceManager.createInjectedJavaScript(this@MainActivity))
            append("\nwindow.nativeBridgeCapabilities = Object.assign({}, window.nativeBridgeCapabilities || {}, { vpnBanner: true });")
        }
        // Extension capabilities are added only for the primary WebView with a working bridge; a
        // missing capability string or trusted origin returns the base script unchanged.
        if (target === webView && nativeFeatureBridgeAvailable) {
            val capabilities = nativeFeatureExtension?.capabilities ?: return script
            val trustedOrigin = NativeFeatureOrigin.trustedOrigin(appConfig.webViewUrl) ?: return script
            // The capabilities text is inserted as-is into the script as a JavaScript object, and
            // the merge runs only when the page's origin equals the trusted origin.
            script += "\nif (window.location.origin === ${JSONObject.quote(trustedOrigin)}) { window.nativeBridgeCapabilities = Object.assign({}, window.nativeBridgeCapabilities || {}, $capabilities); }"
        }
        return script
    }

    private fun installDocumentStartMobileRuntime(target: WebView) {
        // Without document-start support nothing is registered; a failure while registering is
        // ignored.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            return
        }
        runCatching {
            // Registered once per WebView for all origins ("*"); the script is built at
            // registration time, so later changes to the bridge flag don't change it.
            WebViewCompat.addDocumentStartJavaScript(
                target,
                mobileRuntimeJavaScript(target),
                setOf("*")
            )
        }
    }
    
    private fun showLoader() {
        if (!::loadingOverlay.isInitialized) return

        // A visible loader is left alone; otherwise a running fade is cancelled and the loader
        // shown at full opacity.
        if (loadingOverlay.visibility != View.VISIBLE) {
            try {
                loadingOverlay.animate().cancel()
            } catch (_: Exception) {}
            loadingOverlay.clearAnimation()
            loadingOverlay.alpha = 1f
            loadingOverlay.visibility = View.VISIBLE
        }
    }
    
    private fun hideLoader() {
        if (!::loadingOverlay.isInitialized) return

        // Hides the loader at once, cancelling any running animation; a loader that isn't visible
        // is left alone.
        if (loadingOverlay.visibility == View.VISIBLE) {
            try {
                loadingOverlay.animate().cancel()
            } catch (_: Exception) {}
            loadingOverlay.clearAnimation()
            loadingOverlay.alpha = 0f
            loadingOverlay.visibility = View.GONE
        }
    }

    private fun setupWebErrorOverlay() {
        if (!::webErrorOverlay.isInitialized) return

        // The retry button reloads the last failed URL through retryLastFailedWebLoad.
        findViewById<View?>(R.id.webErrorRetryButton)?.setOnClickListener {
            retryLastFailedWebLoad()
        }
        webErrorDiagnosticCode.setOnClickListener {
            // Tapping the diagnostic code copies the current code from DeviceManager to the
            // clipboard under the diagnostic code label.
            val diagnosticCode = DeviceManager.getDiagnosticCode(this)
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(
                ClipData.newPlainText(
                    getString(R.string.diagnostic_code_label),
                    diagnosticCode,
                ),
            )
            Toast.makeText(this, R.string.diagnostic_code_copied, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showWebErrorOverlay(message: String, failedUrl: String?) {
        if (!::webErrorOverlay.isInitialized) return

        // The blank-screen retry fallback is cancelled because the overlay it would show is being
        // shown now.
        cancelBlankScreenRetryFallback()
        // Example: "about:blank" or an empty string store null, so the retry later loads the
        // configured URL.
        lastFailedMainFrameUrl = failedUrl?.takeIf { it.isNotBlank() && it != "about:blank" }
        hideLoader()
        if (::webErrorMessage.isInitialized) {
            webErrorMessage.text = message
        }
        if (::webErrorDiagnosticCode.isInitialized) {
            webErrorDiagnosticCode.text = getString(
                R.string.diagnostic_code_value,
                DeviceManager.getDiagnosticCode(this),
            )
        }
        if (::webView.isInitialized) {
            // The WebView is hidden by alpha rather than visibility, so it keeps its layout and
            // keeps loading behind the overlay.
            webView.alpha = 0f
        }
        webErrorOverlay.clearAnimation()
        webErrorOverlay.alpha = 1f
        webErrorOverlay.visibility = View.VISIBLE
        webErrorOverlay.bringToFront()
        webErrorOverlay.requestFocus()
        if (::webErrorContentScroll.isInitialized) {
            // Scrolling is posted so it runs after the new message text has been laid out.
            webErrorContentScroll.post { webErrorContentScroll.scrollTo(0, 0) }
        }
    }

    private fun hideWebErrorOverlay() {
        if (!::webErrorOverlay.isInitialized) return

        webErrorOverlay.clearAnimation()
        webErrorOverlay.visibility = View.GONE
        webErrorOverlay.alpha = 0f
        // During a web logout the WebView stays transparent, so the logout page is never shown to
        // the user.
        if (::webView.isInitialized && pendingWebLogoutTraceId == null) {
            webView.alpha = 1f
        }
    }

    private fun retryLastFailedWebLoad() {
        if (!::webView.isInitialized) return
        val target = webView
        // Falls back to the configured URL when no failed URL was stored.
        val failedUrl = lastFailedMainFrameUrl ?: appConfig.webViewUrl

        cancelBlankScreenRetryFallback()
        hideWebErrorOverlay()
        showLoader()
        // The load is posted so the overlay and loader changes take effect first, and it is
        // skipped if the activity finishes in between.
        target.post {
            if (!isFinishing && !isActivityDestroyedCompat()) {
                target.alpha = 1f
                injectMobileRuntimeJavaScript()
                target.loadUrl(failedUrl)
            }
        }
    }

    private fun mapWebLoadError(
        errorCode: Int?,
        description: String?
    ): String {
        val details = description.orEmpty()

        return when {
            // The security-text check runs first, so these descriptions give the secure-connection
            // message whatever the error code.
            details.contains("ERR_SPDY_INADEQUATE_TRANSPORT_SECURITY") ||
                details.contains("INADEQUATE_TRANSPORT_SECURITY") -> {
                Log.e("WebViewError", "SSL/TLS configuration issue detected")
                getString(R.string.web_error_secure_connection)
            }
            errorCode == ERROR_HOST_LOOKUP -> getString(R.string.web_error_host_lookup)
            // Example: ERROR_TIMEOUT with Wi-Fi up gives the load-failed message; the same error
            // with no active network gives the no-connection message.
            errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT || errorCode == ERROR_IO ->
                if (isNetworkAvailable()) getString(R.string.web_error_load_failed)
                else getString(R.string.web_error_no_connection)
            else -> getString(R.string.web_error_load_failed)
        }
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only an active network with Wi-Fi, cellular or Ethernet transport counts; whether it
        // actually reaches the internet isn't checked.
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun authenticateAndLoad() {
        // Migration runs at most once: it is marked done whether or not a PIN was found, and only
        // while no PIN exists yet.
        if (!PinManager.hasPin(this) && !PinManager.isRnPinMigrationDone(this)) {
            val migrated = tryMigratePinFromReactNative()
            PinManager.markRnPinMigrationDone(this)
            Log.d("MainActivity", "RN PIN migration attempted, success=$migrated")
        }

        // An existing PIN opens the enter screen; an unfinished setup forces the installation
        // screen; otherwise content loads at once, forced when a push or app-link URL is pending.
        if (PinManager.hasPin(this)) {
            startPinActivity("enter")
        } else if (PinManager.isPinSetupInProgress(this)) {
            // PIN hala kurulmamis kullanici installation ekranina yonlendiriliyor.
            Log.d("MainActivity", "PIN setup in progress, forcing installation screen")
            startPinActivity("installation")
        } else {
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
            // Each database is tried in its own try, so a failure with the first still lets the
            // second be read.
            try {
                val dbPath = getDatabasePath(dbName)
                if (dbPath?.exists() != true) {
                    continue
                }

                // Opened read-only; the old data isn't changed by the migration.
                val db = android.database.sqlite.SQLiteDatabase.openDatabase(
                    dbPath.path,
                    null,
                    android.database.sqlite.SQLiteDatabase.OPEN_READONLY
                )

                // use closes the database and the cursor even when a PIN is found and the function
                // returns early.
                db.use { database ->
                    val cursor = database.rawQuery(
                        "SELECT key, value FROM catalystLocalStorage WHERE key LIKE ? OR key LIKE ?",
                        arrayOf("%authStore%", "%pincode%")
                    )

                    cursor.use { c ->
                        while (c.moveToNext()) {
                            // Rows with a null value are skipped; the first row that yields a
                            // valid PIN ends the whole migration with true.
                            val value = c.getString(1) ?: continue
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
            // Every XML file under shared_prefs is scanned, not only a known file name.
            val prefsDir = File(applicationInfo.dataDir, "shared_prefs")
            if (prefsDir.exists()) {
                prefsDir.listFiles()?.forEach { file ->
                    if (!file.name.endsWith(".xml")) return@forEach
                    try {
                        // Values in preference XML escape quotes as &quot;, so they are restored
                        // before searching for JSON.
                        val content = file.readText().replace("&quot;", "\"")
                        // Files mentioning neither authStore nor pincode are skipped without
                        // parsing.
                        if (!content.contains("authStore") && !content.contains("pincode")) return@forEach

                        // The non-greedy pattern matches each span from a '{' to the nearest
                        // following '}'. A flat object such as
                        // {"pincode":"1234","biometricIsUse":true} is matched whole; an object
                        // with nested braces is cut at its first inner '}'.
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
                // The root is unwrapped by one level only when it has neither pincode nor
                // biometricIsUse. Example: {"state":{"pincode":"1234"}} is read from the inner
                // object; a key that isn't an object makes getJSONObject throw and the catch
                // returns false.
                if (json.has("authStore")) {
                    json = json.getJSONObject("authStore")
                } else if (json.has("state")) {
                    json = json.getJSONObject("state")
                }
            }

            // Strings and numbers are accepted; for example 1234 becomes "1234", while blank or
            // "null" values count as missing.
            val pinValue =
                when (val rawPinValue = json.opt("pincode")) {
                    is String -> rawPinValue
                    is Number -> rawPinValue.toString()
                    else -> null
                }?.takeIf { it.isNotBlank() && it.lowercase() != "null" }

            // Only all-digit PINs accepted by PinManager's length check are saved; the biometric
            // flag is then taken from the same object, false when absent.
            if (!pinValue.isNullOrEmpty() && PinManager.validatePinLength(pinValue) && pinValue.all { it.isDigit() }) {
                PinManager.savePin(this, pinValue)
                val biometricIsUse = json.optBoolean("biometricIsUse", false)
                PinManager.setBiometricEnabled(this, biometricIsUse)
                Log.d("MainActivity", "RN PIN migrated successfully (biometric=$biometricIsUse)")
                return true
            }
            false
        } catch (e: Exception) {
            false
        }
    }

    private fun resolvePushNavigationUrl(intent: Intent?): String? {
        // App-link intents are resolved by SmsAppLinkResolver and never fall back to push
        // resolution.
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
        // Returns the pending URL once; later calls get the configured URL until a new push or app
        // link arrives.
        val targetUrl = pendingPushNavigationUrl ?: appConfig.webViewUrl
        pendingPushNavigationUrl = null
        return targetUrl
    }

    private fun loadContent(force: Boolean = false) {
        // A forced load always replaces the current page.
        if (force) {
            injectMobileRuntimeJavaScript()
            webView.loadUrl(takeInitialWebViewUrl())
            return
        }

        val currentUrl = webView.url
        // Without force, a WebView already showing a page is left alone and the pending URL stays
        // pending.
        if (!currentUrl.isNullOrEmpty() && currentUrl != "about:blank") {
            return
        }

        injectMobileRuntimeJavaScript()
        webView.loadUrl(takeInitialWebViewUrl())
    }

    private fun isPrimaryWebViewUrl(url: String?): Boolean {
        val configuredHost = runCatching { Uri.parse(appConfig.webViewUrl).host }.getOrNull()
        val targetHost = runCatching { Uri.parse(url ?: appConfig.webViewUrl).host }.getOrNull()
        // Hosts are compared as exact strings. A null URL uses the configured URL, so it counts as
        // primary whenever the configured host isn't blank.
        return !configuredHost.isNullOrBlank() && configuredHost == targetHost
    }

    private fun initialWebReadyTimeoutMs(url: String?): Long {
        // Order: the override when present, then 15 s during a web logout, then 70 s for the
        // configured host and 15 s for others.
        debugWebReadyTimeoutOverrideMs()?.let { return it }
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
        // Replacing the timer also cancels the page-finished fallback, because
        // cancelWebReadyTimeout does both.
        cancelWebReadyTimeout()
        currentWebReadyTimeoutMs = timeoutMs
        // The profile is chosen by comparing with the bootstrap timeout, so only the 70 s timeout
        // is labelled web_bootstrap.
        currentWebReadyTimeoutProfile =
            if (timeoutMs == webBootstrapReadyTimeoutMs) "web_bootstrap" else "default"
        // In the background the timeout and profile are recorded but nothing is scheduled;
        // onResume arms it again through resumeWebReadyMonitoringIfNeeded.
        if (!isWebViewRecoveryAllowedNow()) {
            return
        }

        val timeoutRunnable = Runnable {
            // The reference is cleared first, so resumeWebReadyMonitoringIfNeeded no longer sees a
            // pending timer.
            webReadyTimeoutRunnable = null
            // A newer load or a page already marked ready ends the timer without any action.
            if (currentLoadId != loadId || hasReachedWebReadyProxy) {
                return@Runnable
            }

            val url = if (::webView.isInitialized) webView.url ?: appConfig.webViewUrl else appConfig.webViewUrl
            // The activity may have gone to the background before the timer fires; the skip is
            // only recorded.
            if (!isWebViewRecoveryAllowedNow()) {
                NativeSentryDiagnostics.webViewRecoveryAction(
                    "skip_background",
                    "blank_screen_timeout",
                    url
                )
                return@Runnable
            }
            // The timeout is reported in whole seconds: 70000 ms gives 70, 15000 ms gives 15.
            NativeSentryDiagnostics.webViewBlankScreenTimeout(
                url = url,
                timeoutSeconds = timeoutMs / 1_000L,
                diagnostics = webReadyTimeoutDiagnostics(loadId)
            )
            recoverFromBlankScreenTimeout(url)
        }

        webReadyTimeoutRunnable = timeoutRunnable
        webReadyTimeoutHandler.postDelayed(timeoutRunnable, timeoutMs)
    }

    private fun cancelWebReadyTimeout() {
        // Also cancels the page-finished fallback, so every caller that cancels the timeout drops
        // the fallback too.
        webReadyTimeoutRunnable?.let(webReadyTimeoutHandler::removeCallbacks)
        webReadyTimeoutRunnable = null
        cancelLegacyPageFinishedReadyFallback()
    }

    private fun scheduleLegacyPageFinishedReadyFallback(loadId: Int) {
        // Any earlier fallback is replaced, so at most one is queued.
        cancelLegacyPageFinishedReadyFallback()
        val fallbackRunnable = Runnable {
            // The fallback marks the page ready only if it is the same load, nothing marked it
            // ready yet, the page never talked to the bridge and the load hasn't failed.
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

        // shouldUseWebReadyBridge returns true in this class, so the legacy branch isn't taken
        // here.
        if (!shouldUseWebReadyBridge()) {
            scheduleLegacyPageFinishedReadyFallback(currentLoadId)
            return
        }

        // From bootstrap start the page must report readiness itself: the fallback is cancelled
        // and the 70 s timeout restarts from now.
        waitsForWebReadyBridge = true
        hasReachedWebReadyProxy = false
        cancelLegacyPageFinishedReadyFallback()
        val timeoutOverrideMs = debugWebReadyTimeoutOverrideMs()
        scheduleWebReadyTimeout(currentLoadId, timeoutOverrideMs ?: webBootstrapReadyTimeoutMs)
    }

    private fun handleWebReady() {
        // Set even during logout, so a later page-finished fallback can't mark the page ready on
        // its own.
        waitsForWebReadyBridge = true
        val traceId = pendingWebLogoutTraceId
        if (traceId != null) {
            val origin = pendingWebLogoutOrigin ?: "pin_activity_result"
            LogoutDebug.log(
                traceId,
                "MainActivity.handleWebReady",
                "pendingWebLogout=true stage=$pendingWebLogoutStage -> keep loader and schedule finalize"
            )
            // During logout both timers stop and the loader stays; before /mobile/logout has
            // finished, stage is 0 and this ready signal only stops the timers.
            cancelWebReadyTimeout()
            cancelLegacyPageFinishedReadyFallback()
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

    private fun handleWebBootstrapFailed() {
        // A failed bootstrap still counts as ready, so the loader goes away and the page's own
        // error state is shown, with the source recorded as web_bootstrap_failed.
        waitsForWebReadyBridge = true
        val failedUrl = (if (::webView.isInitialized) webView.url else null) ?: appConfig.webViewUrl
        NativeSentryDiagnostics.webViewBootstrapFailed(failedUrl)
        markWebReady(source = "web_bootstrap_failed")
    }

    private fun markWebReady(source: String) {
        // Runs at most once per load, and never after a failure of that load.
        if (currentMainFrameLoadFailed || hasReachedWebReadyProxy) return
        hasReachedWebReadyProxy = true
        cancelWebReadyTimeout()
        cancelLegacyPageFinishedReadyFallback()
        cancelBlankScreenRetryFallback()
        val readyUrl = (if (::webView.isInitialized) webView.url else null) ?: appConfig.webViewUrl
        NativeSentryDiagnostics.webViewReady(
            readyUrl,
            currentLoadStartedAtMs?.let { startedAtMs ->
                System.currentTimeMillis() - startedAtMs
            },
            source,
        )
        // Push permission is asked here only when the page reported authorization after a
        // successful PIN; the flag is cleared so the next ready page doesn't ask again.
        if (authorizedEventReceived && userAuthenticatedWithPin) {
            authorizedEventReceived = false
            maybeAskPushPermissionOnFirstLaunch()
        }
        hideWebErrorOverlay()
        hideLoader()
    }

    private fun webReadyTimeoutDiagnostics(loadId: Int): Map<String, Any?> {
        // Snapshot of the load state at timeout, sent with the blank-screen report.
        val nowMs = System.currentTimeMillis()
        return mapOf(
            "timeout_profile" to currentWebReadyTimeoutProfile,
            "timeout_ms" to currentWebReadyTimeoutMs,
            "timeout_load_id" to loadId,
            "current_load_id" to currentLoadId,
            "load_duration_ms" to currentLoadStartedAtMs?.let { nowMs - it },
            "webview_progress" to (if (::webView.isInitialized) webView.progress else null),
            "webview_title" to (if (::webView.isInitialized) webView.title else null),
            "webview_ready_proxy" to hasReachedWebReadyProxy,
            "waits_for_web_ready_bridge" to waitsForWebReadyBridge,
            "page_finished" to currentPageFinished,
            "main_frame_load_failed" to currentMainFrameLoadFailed,
            "activity_lifecycle_state" to lifecycle.currentState.name,
            "pending_web_logout" to (pendingWebLogoutTraceId != null),
            "user_authenticated_with_pin" to userAuthenticatedWithPin,
            "authorized_event_received" to authorizedEventReceived,
        )
    }

    // A critical resource is a .js or .css file under /static/ on the web app's own host.
    private fun isCriticalWebAppResource(url: String?): Boolean {
        // Example: a .js or .css file under /static/ on the configured host counts; a /static/
        // image or a script on another host does not. The path is lowercased, the host compared as
        // an exact string.
        if (url.isNullOrBlank()) return false
        val parsedUrl = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val webAppHost = runCatching { Uri.parse(appConfig.webViewUrl).host }.getOrNull()
        if (webAppHost.isNullOrBlank() || parsedUrl.host.isNullOrBlank()) return false
        if (webAppHost != parsedUrl.host) return false

        val path = parsedUrl.path.orEmpty().lowercase(Locale.ROOT)
        return path.startsWith("/static/") && (path.endsWith(".js") || path.endsWith(".css"))
    }

    // Hosts that cannot be determined are treated as matching.
    private fun isCurrentWebViewHost(errorUrl: String?, currentUrl: String): Boolean {
        // Example: an error on another host than the page gives false; an error URL or page URL
        // without a host gives true.
        val errorHost = runCatching { Uri.parse(errorUrl).host }.getOrNull()
        if (errorHost.isNullOrBlank()) return true
        val currentHost = runCatching { Uri.parse(currentUrl).host }.getOrNull()
        if (currentHost.isNullOrBlank()) return true
        return errorHost.equals(currentHost, ignoreCase = true)
    }

    private fun captureNavigationFailureOnce(
        errorCode: Int?,
        description: String?,
        failedUrl: String?,
        isCriticalResource: Boolean = false,
    ) {
        // Every call is forwarded with the current session and the current page URL of the primary
        // WebView.
        NativeSentryDiagnostics.webViewNavigationFailure(
            errorCode,
            description,
            failedUrl,
            webViewDiagnostics,
            webView.url,
            isCriticalResource,
        )
    }

    private fun trackRenderProcessGone(): Int {
        // Example: losses at 0 s and 40 s count 1 and 2; a loss 70 s after the last one restarts
        // at 1. The window runs from the previous loss, and the first loss counts 1 because the
        // start value is 0.
        val nowMs = System.currentTimeMillis()
        renderProcessGoneCount =
            if (nowMs - lastRenderProcessGoneAtMs <= renderProcessGoneWindowMs) {
                renderProcessGoneCount + 1
            } else {
                1
            }
        lastRenderProcessGoneAtMs = nowMs
        return renderProcessGoneCount
    }

    private fun isWebViewRecoveryAllowedNow(): Boolean {
        // Recovery needs the activity resumed and neither finishing nor destroyed.
        return isMainActivityResumed &&
            !isFinishing &&
            !isActivityDestroyedCompat()
    }

    private fun resumeDeferredRenderProcessRecovery(): Boolean {
        // Returns false when there is no deferred URL or the activity still can't recover, so
        // onResume then resumes normal monitoring.
        val recoveryUrl = pendingRenderProcessRecoveryUrl ?: return false
        if (!::webView.isInitialized || !isWebViewRecoveryAllowedNow()) return false

        // The URL is taken once; the fresh blank WebView created at the time of the loss loads it
        // now.
        pendingRenderProcessRecoveryUrl = null
        NativeSentryDiagnostics.webViewRecoveryAction(
            "reload_deferred",
            "render_process_gone_resume",
            recoveryUrl,
            renderProcessGoneCount,
        )
        hideWebErrorOverlay()
        showLoader()
        injectMobileRuntimeJavaScript(webView)
        webView.loadUrl(recoveryUrl)
        return true
    }

    private fun resumeWebReadyMonitoringIfNeeded() {
        // Called from onResume because onPause cancels the timeout. Nothing is armed when a timer
        // already exists, the page is ready or failed, no load has started, or the overlay is
        // visible.
        if (
            !::webView.isInitialized ||
            webReadyTimeoutRunnable != null ||
            webReadyFallbackRunnable != null ||
            hasReachedWebReadyProxy ||
            currentMainFrameLoadFailed ||
            currentLoadStartedAtMs == null ||
            (::webErrorOverlay.isInitialized && webErrorOverlay.visibility == View.VISIBLE)
        ) {
            return
        }

        // A WebView with no page or about:blank isn't monitored.
        val currentUrl = webView.url?.takeIf { it != "about:blank" } ?: return
        // A page that finished without talking to the bridge gets the one-second fallback;
        // otherwise the timeout starts again with its full duration from now, not the time left
        // before the pause.
        if (currentPageFinished && !waitsForWebReadyBridge) {
            scheduleLegacyPageFinishedReadyFallback(currentLoadId)
        } else {
            val timeoutMs = if (waitsForWebReadyBridge) {
                debugWebReadyTimeoutOverrideMs() ?: webBootstrapReadyTimeoutMs
            } else {
                initialWebReadyTimeoutMs(currentUrl)
            }
            scheduleWebReadyTimeout(currentLoadId, timeoutMs)
        }
    }

    private fun resetWebViewStateForRendererRecovery() {
        // Clears load flags, all timers and a queued permission request, and leaves
        // currentLoadStartedAtMs null so onResume doesn't rearm monitoring for the dead page.
        hasReachedWebReadyProxy = false
        waitsForWebReadyBridge = false
        currentMainFrameLoadFailed = false
        currentPageFinished = false
        currentLoadStartedAtMs = null
        cancelWebReadyTimeout()
        cancelLegacyPageFinishedReadyFallback()
        cancelBlankScreenRetryFallback()
        cancelPendingPushPermissionRequest()
    }

    private fun recoverFromBlankScreenTimeout(targetUrl: String) {
        // The loader is hidden first whatever follows; during logout nothing else happens.
        hideLoader()
        if (pendingWebLogoutTraceId != null) {
            NativeSentryDiagnostics.webViewRecoveryAction(
                "skip_pending_logout",
                "blank_screen_timeout",
                targetUrl,
            )
            return
        }

        val nowMs = System.currentTimeMillis()
        // Only one automatic reload per URL within the retry window.
        val canAutoReload = lastBlankScreenRetryUrl != targetUrl ||
            nowMs - lastBlankScreenRetryAtMs > blankScreenRetryWindowMs

        // A page that already finished but never signalled ready goes straight to the overlay.
        // Example with a 15 s timeout: the first timeout reloads; if the reloaded page times out
        // again within 60 s, the overlay shows and attempt 2 is reported.
        val shouldAutoReload = ::webView.isInitialized && !currentPageFinished && canAutoReload

        NativeSentryDiagnostics.webViewRecoveryAction(
            if (shouldAutoReload) "reload" else "show_overlay",
            "blank_screen_timeout",
            targetUrl,
            if (canAutoReload) 1 else 2,
        )

        if (shouldAutoReload) {
            // The URL and time are recorded before the reload so the next timeout for the same URL
            // can detect it.
            lastBlankScreenRetryUrl = targetUrl
            lastBlankScreenRetryAtMs = nowMs
            // The reload is posted and skipped if the activity finishes first; it also arms the 30
            // s fallback, which on the 70 s profile shows the overlay before a second timeout
            // could fire.
            webView.post {
                if (isFinishing || isActivityDestroyedCompat()) return@post
                showLoader()
                scheduleBlankScreenRetryFallback(targetUrl)
                webView.reload()
            }
        } else {
            showWebErrorOverlay(getString(R.string.web_error_load_failed), targetUrl)
        }
    }

    private fun scheduleBlankScreenRetryFallback(targetUrl: String) {
        cancelBlankScreenRetryFallback()
        val runnable = Runnable {
            // The overlay appears only if the page neither became ready nor failed in those 30 s.
            if (!hasReachedWebReadyProxy && !currentMainFrameLoadFailed) {
                showWebErrorOverlay(getString(R.string.web_error_load_failed), targetUrl)
            }
        }
        blankScreenRetryFallbackRunnable = runnable
        blankScreenRetryFallbackHandler.postDelayed(runnable, blankScreenRetryFallbackMs)
    }

    private fun cancelBlankScreenRetryFallback() {
        // Safe to call when nothing is queued; the handler ignores a null runnable only because of
        // the let.
        blankScreenRetryFallbackRunnable?.let { blankScreenRetryFallbackHandler.removeCallbacks(it) }
        blankScreenRetryFallbackRunnable = null
    }

    

    /**
     * Sequence: JavaScript logout and storage clearing in the page, then after 500 ms cookies,
     * WebStorage, caches and history, and in a second task after the same 500 ms the webview
     * preferences and handleLogout. Both delayed tasks share the main looper and run in posting
     * order.
     */
    private fun performLogout(traceId: String, origin: String) {
        // Notify the feature-extension layer about the logout first.
        nativeFeatureExtension?.onLogout()
        // Защита от повторных вызовов
        if (logoutRequested) {
            // Repeat calls stop here, but the extension's onLogout above still runs on each of
            // them.
            LogoutDebug.log(traceId, "MainActivity.performLogout", "alreadyRequested=true origin=$origin -> skip")
            return
        }
        logoutRequested = true

        val deviceIdBefore = DeviceManager.getDeviceId(this)
        val hasPinBefore = PinManager.hasPin(this)

        // The backend base URL falls back to the web app URL when no API URL is configured; the
        // same choice is made in handleLogout and for the FCM token.
        val logoutBaseUrl = appConfig.apiBaseUrl ?: appConfig.webViewUrl
        LogoutDebug.log(
            traceId,
            "MainActivity.performLogout",
            "start origin=$origin webViewUrl=${webView.url} configWebViewUrl=${appConfig.webViewUrl} baseUrl=$logoutBaseUrl deviceIdBefore=${LogoutDebug.idSummary(deviceIdBefore)} hasPin=$hasPinBefore logoutFinalized=$logoutFinalized"
        )
        // Cookie state is logged before clearing so it can be compared with the log written after
        // clearing.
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
            Handler(Looper.getMainLooper()).postDelayed({
                // Removes every cookie of the WebView, not only those of the web app, and flushes
                // the store to disk.
                fun clearAllCookies() {
                    LogoutDebug.log(traceId, "MainActivity.performLogout", "clearingCookies()")
                    val cookieManager = CookieManager.getInstance()
                    // Удаляем все cookies без ограничений
                    cookieManager.removeAllCookies(null)
                    cookieManager.flush()
                    LogoutDebug.log(traceId, "MainActivity.performLogout", "cookie(after): ${LogoutDebug.cookieSummary(logoutBaseUrl)}")
                }

                clearAllCookies()
                
                // 3. Очищаем все WebStorage данные через WebView API
                try {
                    LogoutDebug.log(traceId, "MainActivity.performLogout", "clearingWebStorage()")
                    // Deletes all web storage held by the WebView, for every origin.
                    WebStorage.getInstance().deleteAllData()
                } catch (e: Exception) {
                    Log.e("MainActivity", "[$traceId] error clearing WebStorage", e)
                }

                // 4. Очищаем кеш WebView
                webView.clearCache(true)
                // History is cleared so back navigation can't return to pages of the logged-out
                // session.
                webView.clearHistory()
                
                // 5. Очищаем все файлы кеша приложения (дополнительная зачистка)
                try {
                    LogoutDebug.log(traceId, "MainActivity.performLogout", "clearingAppCache(cacheDir.deleteRecursively)")
                    // Deletes the whole app cache directory, including any leftover camera temp
                    // files.
                    val cacheDir = webView.context.cacheDir
                    cacheDir.deleteRecursively()
                } catch (e: Exception) {
                    Log.e("MainActivity", "[$traceId] error clearing cache", e)
                }
            }, 500) // 500ms задержка, чтобы JavaScript успел выполниться
        }
        
        // Очищаем SharedPreferences WebView
        Handler(Looper.getMainLooper()).postDelayed({
            LogoutDebug.log(traceId, "MainActivity.performLogout", "clearingWebViewSharedPrefs(name=webview)")
            // The preferences named "webview" are cleared before handleLogout, which needs the
            // remaining steps already queued ahead of it.
            webView.context.getSharedPreferences("webview", MODE_PRIVATE).edit().clear().apply()
            // Local logout follows; it deletes the backend session and leaves this activity.
            handleLogout(traceId, origin)
        }, 500) // Задержка, чтобы все очистки завершились
    }

    private fun buildWebLogoutUrl(): String {
        return try {
            val uri = Uri.parse(appConfig.webViewUrl)
            val path = uri.path ?: ""
            // Examples: "/app/mobile/login" gives "/app/mobile/logout"; "/mobile/dashboard" and
            // "/" give "/mobile/logout". Query and fragment are dropped.
            val logoutPath = when {
                path.endsWith("/mobile/login") -> {
                    path.removeSuffix("/mobile/login") + "/mobile/logout"
                }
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
            // If building the URI throws, the login segment is replaced by the logout segment in
            // the raw URL.
            appConfig.webViewUrl.replace("/mobile/login", "/mobile/logout")
        }
    }

    private fun performPinLogoutViaWeb(traceId: String, origin: String) {
        // Without a WebView there is no page to log out of, so local logout runs at once.
        if (!::webView.isInitialized) {
            LogoutDebug.log(traceId, "MainActivity.performPinLogoutViaWeb", "webView not initialized -> fallback performLogout()")
            performLogout(traceId, origin)
            return
        }

        val logoutUrl = buildWebLogoutUrl()
        // A queued permission request would show a dialog over the logout, so it is cancelled.
        cancelPendingPushPermissionRequest()
        hideWebErrorOverlay()
        showLoader()
        try {
            // The loader is raised above the WebView and the page made transparent, so the logout
            // page and its redirects stay hidden.
            loadingOverlay.bringToFront()
            webView.alpha = 0f
        } catch (_: Exception) {
        }
        // Logout state is set before loading. Whichever of these comes first ends it: a blocked
        // /login redirect or a ready signal after /mobile/logout (750 ms), a /device/session
        // request (1500 ms), the 3500 ms timeout after /mobile/logout finishes, or a load error
        // (at once).
        pendingWebLogoutTraceId = traceId
        pendingWebLogoutOrigin = origin
        pendingWebLogoutTargetUrl = logoutUrl
        pendingWebLogoutStage = 0
        pendingWebLogoutFinalizeScheduled = false
        pendingWebLogoutTimeoutRunnable?.let { pendingWebLogoutHandler.removeCallbacks(it) }
        pendingWebLogoutTimeoutRunnable = null
        LogoutDebug.log(traceId, "MainActivity.performPinLogoutViaWeb", "loadUrl(logoutUrl)=$logoutUrl currentUrl=${webView.url}")
        NativeSentryDiagnostics.webViewRecoveryAction("load_url", "pin_logout", logoutUrl)
        // Posted so the loader and transparency changes take effect before navigation starts.
        webView.post {
            webView.loadUrl(logoutUrl)
        }
    }

    private fun handlePendingWebLogoutPlainLoginRedirect(url: Uri?, source: String): Boolean {
        // Outside a web logout this returns false and navigation is left to the normal rules.
        val traceId = pendingWebLogoutTraceId ?: return false
        if (!isPlainWebLoginUrl(url)) return false
        val origin = pendingWebLogoutOrigin ?: "pin_activity_result"
        // Query and fragment are removed before logging.
        val urlText = url?.buildUpon()?.clearQuery()?.fragment(null)?.build()?.toString() ?: "unknown"
        LogoutDebug.log(
            traceId,
            "MainActivity.$source",
            "pendingWebLogout=true blocked plain web login redirect url=$urlText -> finalizeLogoutAfterWebLogout()"
        )
        NativeSentryDiagnostics.webViewRecoveryAction("stop_loading", "pin_logout_redirect", urlText)
        schedulePendingWebLogoutFinalize(traceId, origin, "blocked_plain_web_login_redirect", pendingWebLogoutWebReadyFinalizeDelayMs)
        // Returning true tells the caller to block or stop the redirect.
        return true
    }

    private fun isPlainWebLoginUrl(url: Uri?): Boolean {
        // Examples: "/login/" trims to "/login" and matches; "/auth/login" matches;
        // "/mobile/login" doesn't; a null URI or path gives false.
        val path = url?.path?.trimEnd('/') ?: return false
        return path.endsWith("/login") && !path.endsWith("/mobile/login")
    }

    private fun schedulePendingWebLogoutFinalize(traceId: String, origin: String, reason: String, delayMs: Long) {
        // Only the first scheduling counts; later triggers for the same logout return here.
        if (pendingWebLogoutFinalizeScheduled) return
        pendingWebLogoutFinalizeScheduled = true
        pendingWebLogoutTimeoutRunnable?.let { pendingWebLogoutHandler.removeCallbacks(it) }
        pendingWebLogoutTimeoutRunnable = null
        // Pending state is cleared at scheduling time, not when the finalize runs, so during the
        // delay the WebView is no longer treated as being in logout.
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
        // Finalizing is always a full performLogout, which clears local data and calls
        // handleLogout.
        performLogout(traceId, origin)
    }
    
    private fun handleLogout(traceId: String = LogoutDebug.newTraceId("main_handleLogout"), origin: String = "unknown") {
        // Защита от повторного вызова
        if (logoutFinalized) {
            // A second call returns here, so the backend session is deleted and the new device ID
            // created only once.
            LogoutDebug.log(traceId, "MainActivity.handleLogout", "alreadyFinalized=true origin=$origin -> skip")
            return
        }
        logoutFinalized = true

        val deviceId = DeviceManager.getDeviceId(this)
        val hasPin = PinManager.hasPin(this)
        val logoutBaseUrl = appConfig.apiBaseUrl ?: appConfig.webViewUrl
        LogoutDebug.log(traceId, "MainActivity.handleLogout", "start origin=$origin baseUrl=$logoutBaseUrl deviceIdBefore=${LogoutDebug.idSummary(deviceId)} hasPinBefore=$hasPin cookie(now): ${LogoutDebug.cookieSummary(logoutBaseUrl)}")
        
        try {
            // ВАЖНО: Удаляем сессию с бэкенда при logout
            DeviceSessionApi.deleteSession(this, logoutBaseUrl)
        } catch (e: Exception) {
            // A failure to delete the backend session is logged and local logout continues.
            Log.e("MainActivity", "[$traceId] error calling DeviceSessionApi.deleteSession", e)
        }
        
        // A new device ID replaces the old one, and configureScope runs after it exists.
        val newId = DeviceManager.generateNewDeviceId(this)
        NativeSentryDiagnostics.configureScope(this)
        
        // Удаляем PIN-данные
        PinManager.clearPin(this)
        LogoutDebug.log(traceId, "MainActivity.handleLogout", "done local logout: deviceIdAfter=${LogoutDebug.idSummary(newId)} hasPinAfter=${PinManager.hasPin(this)} -> navigate WelcomeActivity")
        
        // Переходим на WelcomeActivity
        val intent = Intent(this, WelcomeActivity::class.java)
        // The new task clears every existing activity, so back can't return to the logged-out
        // content.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }
    
    private fun handleAuthorized() {
        Toast.makeText(this, "Авторизация успешна", Toast.LENGTH_SHORT).show()
        // Consumed by markWebReady, which asks for push permission once the page is ready.
        authorizedEventReceived = true
    }

    private fun handleUserName(userName: String) {
        Toast.makeText(this, "Добро пожаловать, $userName!", Toast.LENGTH_SHORT).show()
    }
    
    private fun handlePinRequired() {
        Log.d("MainActivity", "handlePinRequired called, starting PinActivity")
        // Marking setup in progress makes later authenticateAndLoad calls open the installation
        // screen until setup completes.
        PinManager.setPinSetupInProgress(this, true)
        startPinActivity("installation")
    }
    
    private fun startPinActivity(mode: String) {
        // Every new PIN screen invalidates the post-PIN task of any earlier result.
        pinAuthenticationGeneration++
        Log.d("MainActivity", "startPinActivity called with mode: $mode")
        NativeSentryDiagnostics.pinLifecycle("pin_screen_opened", mode, hasReachedWebReadyProxy)
        val intent = Intent(this, PinActivity::class.java)
        intent.putExtra("mode", mode)
        // The result comes back through onActivityResult with REQUEST_CODE_PIN.
        startActivityForResult(intent, REQUEST_CODE_PIN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("MainActivity", "onActivityResult: requestCode=$requestCode, resultCode=$resultCode")

        if (requestCode == REQUEST_CODE_PIN) {
            if (resultCode == RESULT_OK) {
                // PIN activity returned success
                Log.d("MainActivity", "PIN activity returned OK")

                // Mark that we're returning from PIN setup
                isReturningFromPinSetup = true

                // Read by markWebReady, which asks for push permission only after a PIN success.
                userAuthenticatedWithPin = true

                // A biometric success before the page is ready is recorded for diagnostics;
                // nothing else changes.
                if (data?.getStringExtra("auth_method") == "biometric" && !hasReachedWebReadyProxy) {
                    NativeSentryDiagnostics.biometricLifecycle("biometry_success_webview_not_ready", false)
                }
                // Captured so the delayed task can tell whether another PIN screen or
                // re-authentication has started since.
                val generation = pinAuthenticationGeneration

                // After 300 ms the task loads content or asks for push permission, unless the
                // generation changed or the activity is finishing or destroyed.
                pushPermissionHandler.postDelayed({
                    if (generation != pinAuthenticationGeneration || isFinishing || isDestroyed) {
                        return@postDelayed
                    }

                    try {
                        val currentUrl = webView.url

                        // A pending push or app-link URL replaces the page already loaded.
                        if (pendingPushNavigationUrl != null && !currentUrl.isNullOrEmpty() && currentUrl != "about:blank") {
                            loadContent(force = true)
                            return@postDelayed
                        }
                        // An empty WebView loads its first URL; authorizedEventReceived is set so
                        // the push prompt comes when that page is ready.
                        if (currentUrl.isNullOrEmpty() || currentUrl == "about:blank") {
                            loadContent(force = true)
                            authorizedEventReceived = true
                            return@postDelayed
                        }
                        // The page is already showing, so the permission is asked now without
                        // waiting for a ready signal.
                        maybeAskPushPermissionOnFirstLaunch()
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error after PIN activity", e)
                        // On any error the same load as for an empty WebView is attempted.
                        loadContent(force = true)
                        authorizedEventReceived = true
                    }
                }, 300)
            } else {
                // A non-OK result with the logout extra starts web logout; any other non-OK
                // result, such as back from the PIN screen, finishes the activity in onPostResume.
                val cameFromPinLogout = data?.getBooleanExtra("logout", false) ?: false
                if (cameFromPinLogout) {
                    val traceId = LogoutDebug.newTraceId("pin_activity_result_logout")
                    LogoutDebug.log(
                        traceId,
                        "MainActivity.onActivityResult",
                        "logout requested from PinActivity -> performPinLogoutViaWeb()"
                    )
                    performPinLogoutViaWeb(traceId, "pin_activity_result")
                } else {
                    // PIN activity was canceled
                    finishAfterPinCancellation = true
                }
            }
        }
    }

    /**
     * Request POST_NOTIFICATIONS permission if needed and send FCM token to handler.
     * Handles Android 13+ permission flow and Android < 13 defaults.
     */
    fun requestPushPermissionIfNeeded() {
        // Before Android 13 there is no runtime notification permission, so the token is sent at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Log.d(logTagFcm, "Android < 13: notifications enabled by default, sending FCM token")
            sendFcmTokenToHandler()
            return
        }

        val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

        if (!granted) {
            // The dialog is launched at most once per activity instance; later calls without a
            // grant do nothing.
            if (pushPermissionDialogShownThisSession) {
                return
            }

            // Launching a permission request needs an activity that is at least started and not
            // finishing.
            if (!canLaunchActivityResult()) {
                Log.w(logTagFcm, "Skip POST_NOTIFICATIONS request: lifecycle is not active")
                return
            }

            // Set before launching so a call made while the dialog is open doesn't launch a second
            // one.
            pushPermissionDialogShownThisSession = true
            Log.d(logTagFcm, "Requesting POST_NOTIFICATIONS permission")
            requestPushPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            Log.d(logTagFcm, "Permission already granted, will send FCM token")
            sendFcmTokenToHandler()
        }
    }

    /**
     * Send empty FCM token to the WebView.
     */
    private fun sendEmptyFcmTokenToHandler() {
        // An empty token tells the page that no token is available.
        sendFcmTokenPayloadToWebView(token = "")
    }

    private fun sendFcmTokenToHandler() {
        Log.d(logTagFcm, "Fetching FCM token via FirebaseMessaging.getInstance().token")
        // On failure the token is empty, and it is still sent to both the page and the backend.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.e(logTagFcm, "Failed to get FCM token", task.exception)
            }
            val token = if (task.isSuccessful) task.result ?: "" else ""
            Log.d(logTagFcm, "FCM token fetched length=${token.length}")
            
            // The page gets the token before FcmTokenSender sends it to the backend; a backend
            // error is logged and doesn't affect the page.
            sendFcmTokenPayloadToWebView(token)

            try {
                FcmTokenSender.send(
                    this,
                    appConfig.apiBaseUrl ?: appConfig.webViewUrl,
                    token
                )
            } catch (e: Exception) {
                Log.e(logTagFcm, "Error sending token to backend", e)
            }
        }
    }

    private fun savePrevPushStatus(value: Boolean) {
        // prevPushStatus lets onResume notice a permission granted outside the app, for example in
        // system settings.
        getSharedPreferences("konsol", MODE_PRIVATE)
            .edit()
            .putBoolean("prevPushStatus", value)
            .apply()
    }

    private fun sendFcmTokenPayloadToWebView(token: String) {
        // The token is escaped by escapeForJs for the double-quoted literal, and the message uses
        // the same outbound flag and source marker as other native messages so the bridge script
        // doesn't forward it back.
        val script = """
            (function() {
                var message = JSON.stringify({
                    action: "fcmToken",
                    payload: { token: "${escapeForJs(token)}" },
                    __konsolNativeSource: "android"
                });
                window.__KONSOL_ANDROID_OUTBOUND_MESSAGE__ = true;
                try {
                    window.postMessage(message, "*");
                } finally {
                    setTimeout(function() {
                        window.__KONSOL_ANDROID_OUTBOUND_MESSAGE__ = false;
                    }, 0);
                }
            })();
        """.trimIndent()

        // Nothing is sent before the WebView exists; the token isn't kept for later.
        if (::webView.isInitialized) {
            Log.d(logTagFcm, "Posting token to WebView via evaluateJavascript")
            webView.evaluateJavascript(script) { result -> Log.d(logTagFcm, "evaluateJavascript result: $result") }
        }
    }

    private fun maybeAskPushPermissionOnFirstLaunch() {
        // Before Android 13 the token is sent without asking, the same as in
        // requestPushPermissionIfNeeded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Log.d(logTagFcm, "Android < 13: notifications enabled by default, sending FCM token")
            sendFcmTokenToHandler()
            return
        }

        val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

        // An existing grant is recorded and the token sent without a dialog.
        if (granted) {
            savePrevPushStatus(true)
            sendFcmTokenToHandler()
            return
        }

        // A dialog already shown this session or a request already queued stops a second one.
        if (pushPermissionDialogShownThisSession || pendingPushPermissionRunnable != null) {
            return
        }

        // The runnable clears its own reference before running, so a later call can queue a new
        // request.
        pendingPushPermissionRunnable = Runnable {
            pendingPushPermissionRunnable = null
            requestPushPermissionIfNeeded()
        }
        pushPermissionHandler.postDelayed(pendingPushPermissionRunnable!!, 120L)
    }

    private fun cancelPendingPushPermissionRequest() {
        // Used by onPause, logout and renderer recovery so a queued dialog doesn't appear at the
        // wrong time.
        pendingPushPermissionRunnable?.let(pushPermissionHandler::removeCallbacks)
        pendingPushPermissionRunnable = null
    }

    private fun canLaunchActivityResult(): Boolean {
        // STARTED or later counts as active.
        return !isFinishing &&
            !isActivityDestroyedCompat() &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    private fun isActivityDestroyedCompat(): Boolean {
        return isDestroyed
    }

    private fun escapeForJs(value: String): String {
        // Backslashes are escaped first so the escapes added after them aren't doubled. Example:
        // a"b\c becomes a\"b\\c, and "</" becomes "<\/" so the text can't end an enclosing script
        // tag.
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("</", "<\\/")
    }

    internal fun redactUrlForLog(url: String?): String {
        // Examples: a null or blank URL gives "<empty>"; "tel:123" gives "tel:<redacted>"; an
        // https URL keeps scheme, host and path with query and fragment replaced by "redacted".
        if (url.isNullOrBlank()) {
            return "<empty>"
        }

        return try {
            val uri = Uri.parse(url)
            val scheme = uri.scheme
            val host = uri.host
            if (scheme.isNullOrBlank() || host.isNullOrBlank()) {
                "${scheme ?: "uri"}:<redacted>"
            } else {
                uri.buildUpon()
                    .encodedQuery(if (uri.query.isNullOrBlank()) null else "redacted")
                    .fragment(if (uri.fragment.isNullOrBlank()) null else "redacted")
                    .build()
                    .toString()
            }
        } catch (e: Exception) {
            "<redacted-url>"
        }
    }

    private fun shouldMirrorWebViewConsoleMessage(message: String): Boolean {
        val normalized = message.lowercase()
        return normalized.contains("[mobile-push-open]") ||
            normalized.contains("getpushopencontext") ||
            normalized.contains("pushopencontext") ||
            normalized.contains("pushopentracked") ||
            normalized.contains("device_notification_id")
    }

  override fun onDestroy() {
    // The extension is told first and then dropped, so no later callback reaches it.
    nativeFeatureExtension?.onDestroy()
    nativeFeatureExtension = null
    isMainActivityResumed = false
    NativeSentryDiagnostics.webViewDestroyed(webViewDiagnostics)
    cancelWebReadyTimeout()
    cancelLegacyPageFinishedReadyFallback()
    cancelBlankScreenRetryFallback()
    // Removes every queued logout task, including a scheduled finalize, so a logout that hasn't
    // finalized yet won't run after destruction.
    pendingWebLogoutHandler.removeCallbacksAndMessages(null)
    pendingWebLogoutTimeoutRunnable = null
    pendingWebLogoutFinalizeScheduled = false
    cancelPendingPushPermissionRequest()
    
    // A pending file request is cancelled so the page's file input completes.
    fileUploadCallback?.onReceiveValue(null)
    fileUploadCallback = null

    // A copy is iterated because the set is cleared afterwards.
    popupWebViews.toList().forEach { popup ->
      destroyWebView(popup)
    }
    popupWebViews.clear()

    if (::webView.isInitialized) {
      destroyWebView(webView)
    }
    pendingRenderProcessRecoveryUrl = null
    // Clears everything still queued on the handlers, including popup timers and deferred popup
    // destruction.
    webReadyTimeoutHandler.removeCallbacksAndMessages(null)
    webReadyFallbackHandler.removeCallbacksAndMessages(null)
    blankScreenRetryFallbackHandler.removeCallbacksAndMessages(null)
    pushPermissionHandler.removeCallbacksAndMessages(null)
    super.onDestroy()
}

override fun onPause() {
    // All timers stop in the background; onResume rearms monitoring through
    // resumeWebReadyMonitoringIfNeeded.
    isMainActivityResumed = false
    cancelWebReadyTimeout()
    cancelBlankScreenRetryFallback()
    cancelPendingPushPermissionRequest()
    // The exit time is what PinManager.shouldRequirePinDueToTimeout compares against when the app
    // returns.
    PinManager.saveLastExitTime(this)
    super.onPause()
}

    override fun onResume() {
        super.onResume()
        // Deferred renderer recovery runs first; only without it is the ready monitoring stopped
        // in onPause armed again.
        nativeFeatureExtension?.onResume()
        isMainActivityResumed = true
        val recoveredRenderProcess = resumeDeferredRenderProcessRecovery()
        if (!recoveredRenderProcess) {
            resumeWebReadyMonitoringIfNeeded()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            val prevPushStatus = getSharedPreferences("konsol", MODE_PRIVATE)
                .getBoolean("prevPushStatus", false)
            Log.d(logTagFcm, "onResume: granted=$granted prevPushStatus=$prevPushStatus")
            // A grant first seen here, such as one given in system settings, is recorded and the
            // token sent once.
            if (granted && !prevPushStatus) {
                savePrevPushStatus(true)
                sendFcmTokenToHandler()
            }
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        // onActivityResult runs before the activity resumes, so a cancelled PIN screen finishes
        // the activity right after it comes back to the foreground.
        if (finishAfterPinCancellation) {
            finishAfterPinCancellation = false
            finish()
        }
    }

    /**
     * Returns null, so every ready timeout uses the built-in durations.
     */
    private fun debugWebReadyTimeoutOverrideMs(): Long? = null

    /**
     * Returns true, so a bootstrap start message always switches the page to bridge-reported
     * readiness.
     */
    private fun shouldUseWebReadyBridge(): Boolean = true

    /**
     * Returns the config unchanged, so the intent doesn't alter the configured URL.
     */
    private fun AppConfig.withDebugTestWebViewUrl(intent: Intent): AppConfig = this
}

package com.allara.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.io.File

class MainActivity : AppCompatActivity(R.layout.activity_main) {

    companion object {
        const val EXTRA_DEBUG_WEBVIEW_URL = "extra_debug_webview_url"
        const val EXTRA_DEBUG_WEB_READY_TIMEOUT_MS = "extra_debug_web_ready_timeout_ms"
        private const val REQUEST_CODE_PIN = 1001
    }
    
    private lateinit var webView: WebView
    private lateinit var appConfig: AppConfig
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    private lateinit var loadingOverlay: View
    private var waitsForWebReadyBridge: Boolean = false
    private var inAppBrowserOpen: Boolean = false
    private var hasReachedWebReadyProxy: Boolean = false
    private var nativeFeatureExtension: NativeFeatureExtension? = null
    private var nativeFeatureBridgeAvailable: Boolean = false
    private lateinit var postMessageHandler: PostMessageHandler
    private lateinit var webErrorOverlay: View
    private lateinit var webErrorContentScroll: ScrollView
    private lateinit var webErrorMessage: TextView
    private lateinit var webErrorDiagnosticCode: TextView
    private var currentLoadId: Int = 0
    private var currentLoadStartedAtMs: Long? = null
    private var currentPageFinished: Boolean = false
    private var currentMainFrameLoadFailed: Boolean = false
    private var authorizedEventReceived: Boolean = false
    private var webReadyTimeoutRunnable: Runnable? = null
    private var webReadyFallbackRunnable: Runnable? = null
    private var blankScreenRetryFallbackRunnable: Runnable? = null
    private var lastFailedMainFrameUrl: String? = null
    private var lastBlankScreenRetryAtMs: Long = 0L
    private var lastBlankScreenRetryUrl: String? = null
    private var lastRenderProcessGoneAtMs: Long = 0L
    private var pendingRenderProcessRecoveryUrl: String? = null
    private var renderProcessGoneCount: Int = 0
    private var currentWebReadyTimeoutMs: Long = 15_000L
    private var currentWebReadyTimeoutProfile: String = "default"
    private var finishAfterPinCancellation: Boolean = false
    private var isMainActivityResumed: Boolean = false
    private var logoutFinalized: Boolean = false
    private var logoutRequested: Boolean = false
    private var pendingPushNavigationUrl: String? = null
    private var pendingPushPermissionRunnable: Runnable? = null
    private var pendingWebLogoutFinalizeScheduled: Boolean = false
    private var pendingWebLogoutOrigin: String? = null
    private var pendingWebLogoutStage: Int = 0
    private var pendingWebLogoutTargetUrl: String? = null
    private var pendingWebLogoutTimeoutRunnable: Runnable? = null
    private var pendingWebLogoutTraceId: String? = null
    private var pinAuthenticationGeneration: Int = 0
    private var pushPermissionDialogShownThisSession: Boolean = false
    private var userAuthenticatedWithPin: Boolean = false

    private val pendingWebLogoutHandler = Handler(Looper.getMainLooper())
    private val pendingWebLogoutWebReadyFinalizeDelayMs = 750L
    private val logTagFcm = "FCM_DEBUG"
    private val webReadyTimeoutHandler = Handler(Looper.getMainLooper())
    private val webReadyFallbackHandler = Handler(Looper.getMainLooper())
    private val blankScreenRetryFallbackHandler = Handler(Looper.getMainLooper())
    private val popupWebViews: MutableSet<WebView> = linkedSetOf()
    private val popupWebViewTimeoutMs = 30_000L
    private val webReadyTimeoutMs = 15_000L
    private val webBootstrapReadyTimeoutMs = 70_000L
    private val legacyPageFinishedReadyFallbackMs = 1_000L
    private val pushPermissionHandler = Handler(Looper.getMainLooper())
    private val webViewDiagnostics = WebViewDiagnosticSession()
    private val blankScreenRetryWindowMs = 60_000L
    private val blankScreenRetryFallbackMs = 30_000L
    private val renderProcessGoneWindowMs = 60_000L
    private val maxImmediateRenderProcessRecoveries = 1

    private val inAppBrowserLauncher =
        registerForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
        ) { result ->
            inAppBrowserOpen = false
            val returnedUrl = result.data?.data?.toString()
            // Only a successful result whose URL has the same origin as the configured web app is
            // loaded into the main WebView. Any other result leaves the current page alone.
            if (result.resultCode == RESULT_OK &&
                returnedUrl != null &&
                this::appConfig.isInitialized &&
                ::webView.isInitialized &&
                InAppBrowserPolicy.isSameOrigin(returnedUrl, appConfig.webViewUrl)
            ) {
                webView.loadUrl(returnedUrl)
            }
        }
    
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
    
    private var pendingCameraUri: Uri? = null
    private var pendingCameraFile: File? = null

    private val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val resultCode = result.resultCode
            val data = result.data
            val callback = fileUploadCallback ?: return@registerForActivityResult
            // This value is only logged here. The camera fallback is checked again further down,
            // after parsing.
            val hasCameraFile = pendingCameraFile?.let { it.exists() && it.length() > 0L } ?: false
            Log.d(
                "MainActivity",
                "fileChooserResult code=$resultCode dataUriPresent=${data?.data != null} clipCount=${data?.clipData?.itemCount ?: 0} hasExtraStream=${data?.extras?.containsKey(android.content.Intent.EXTRA_STREAM) == true} pendingCameraReady=$hasCameraFile"
            )
            val results =
                if (resultCode == Activity.RESULT_OK) {
                    val parsedUris = mutableListOf<Uri>()

                    // 1) Standard callback parser
                    val parsed =
                        WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                    if (parsed != null) {
                        parsedUris.addAll(parsed.filterNotNull())
                    }

                    // 2) Single file payload
                    data?.data?.let { parsedUris.add(it) }

                    // 3) Multi-file payload from clipData
                    data?.clipData?.let { clip ->
                        for (i in 0 until clip.itemCount) {
                            clip.getItemAt(i)?.uri?.let { parsedUris.add(it) }
                        }
                    }

                    // 4) Fallback payload from EXTRA_STREAM
                    data?.extras?.let { bundle ->
                        val stream = bundle.get(android.content.Intent.EXTRA_STREAM)
                        when (stream) {
                            is Uri -> parsedUris.add(stream)
                            is ArrayList<*> -> {
                                // Entries in the list that are not Uri objects are dropped.
                                stream.filterIsInstance<Uri>().forEach { parsedUris.add(it) }
                            }
                        }
                    }

                    // The same URI often arrives through more than one route. For example, one
                    // picked file can show up in both parseResult and data.data, so two entries
                    // collapse to one.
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
                            pendingCameraUri?.let { arrayOf(it) }
                        } else {
                            null
                        }
                    }
                } else {
                    null
                }
            // The chooser callback must get exactly one value. A null value tells the WebView the
            // pick was cancelled.
            callback.onReceiveValue(results)
            // Clearing these lets the next file chooser start from scratch. If no callback was
            // pending, the early return above leaves the camera fields as they were.
            fileUploadCallback = null
            pendingCameraUri = null
            pendingCameraFile = null
        }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must be assigned before onStart, which calls start() on the lateinit controller.
        vpnBannerController = VpnBannerController(this)
        inAppBrowserOpen = savedInstanceState?.getBoolean("in_app_browser_open") == true
        NativeSentryDiagnostics.activityCreated("MainActivity")
        PushOpenContextStore.captureLaunchIntent(this, intent)
        
        supportActionBar?.hide()
        
        setupStatusBar()

        appConfig = ConfigManager.loadConfig(this).withDebugTestWebViewUrl(intent)
        
        // The extension can close this activity, but finish() is skipped once the activity is
        // already finishing or destroyed.
        nativeFeatureExtension = NativeFeatureLoader.create(this) { _, _ ->
            if (!isFinishing && !isDestroyed) {
                finish()
            }
        }
        nativeFeatureExtension?.onWebViewConfigured(appConfig.webViewUrl)

        // Preserve push-intent URL across PIN/auth flow.
        pendingPushNavigationUrl = resolvePushNavigationUrl(intent)

        if (intent?.getBooleanExtra("com.allara.app.NATIVE_FEATURE_RETURN", false) == true) {
            if (pendingPushNavigationUrl == null) {
                // A push URL takes priority over the extension's return URL. If the extension
                // throws, the value simply stays null.
                pendingPushNavigationUrl = runCatching { nativeFeatureExtension?.initialUrlForReturn() }.getOrNull()
            }
            // Removing the flag stops a later re-delivery of the same intent from running the
            // return handling again.
            intent.removeExtra("com.allara.app.NATIVE_FEATURE_RETURN")
        }
        
        val webViewContainer = findViewById<FrameLayout>(R.id.webView)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        webErrorOverlay = findViewById(R.id.webErrorOverlay)
        webErrorContentScroll = findViewById(R.id.webErrorContentScroll)
        webErrorMessage = findViewById(R.id.webErrorMessage)
        webErrorDiagnosticCode = findViewById(R.id.webErrorDiagnosticCode)
        setupWebErrorOverlay()
        
        showLoader()
        
        attachFreshWebView(webViewContainer, null)
        
        // When the activity is recreated after PIN setup, authentication is skipped. App-link
        // intents still go through authenticateAndLoad.
        if (savedInstanceState?.getBoolean("from_pin_setup", false) == true && 
            !SmsAppLinkResolver.isAppLinkIntent(intent)) {
            Log.d("MainActivity", "Returning from PIN setup, loading content directly")
            isReturningFromPinSetup = true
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
            setIntent(intent)
        }

        if (nativeFeatureExtension != null &&
            intent?.getBooleanExtra("com.allara.app.NATIVE_FEATURE_RETURN", false) == true
        ) {
            intent.removeExtra("com.allara.app.NATIVE_FEATURE_RETURN")
            // Re-authentication happens only when the PIN has timed out or PIN setup is still in
            // progress. Otherwise the current page is kept.
            if ((PinManager.hasPin(this) && PinManager.shouldRequirePinDueToTimeout(this)) || PinManager.isPinSetupInProgress(this)) {
                finishAfterPinCancellation = false
                pinAuthenticationGeneration++
                userAuthenticatedWithPin = false
                isReturningFromPinSetup = false
                authenticateAndLoad()
            }
            // A native-feature return never continues into the push or app-link handling below.
            return
        }
        
        if (SmsAppLinkResolver.isAppLinkIntent(intent) &&
            SmsAppLinkResolver.isDebugMasterLink(intent?.data)
        ) {
            // The config is reloaded without the debug WebView URL override that onCreate applies.
            appConfig = ConfigManager.loadConfig(this)
            nativeFeatureExtension?.onWebViewConfigured(appConfig.webViewUrl)
        }

        PushOpenContextStore.captureLaunchIntent(this, intent)
        // An intent without a push URL keeps the one already pending.
        pendingPushNavigationUrl = resolvePushNavigationUrl(intent) ?: pendingPushNavigationUrl

        if (pendingPushNavigationUrl != null) {
            // If the WebView or config is not ready yet, the pending URL stays stored and nothing
            // is loaded now.
            if (!::webView.isInitialized || !this::appConfig.isInitialized) {
                return
            }

            // App-link intents reset the PIN state and run the full authentication path rather
            // than loading directly.
            if (SmsAppLinkResolver.isAppLinkIntent(intent)) {
                finishAfterPinCancellation = false
                pinAuthenticationGeneration++
                userAuthenticatedWithPin = false
                isReturningFromPinSetup = false
                authenticateAndLoad()
                return
            }

            // force = true makes the new push URL load even though content is already showing.
            loadContent(force = true)
        }
    }
    
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onCreate reads this flag to skip authentication after recreation.
        outState.putBoolean("from_pin_setup", isReturningFromPinSetup)
        outState.putBoolean("in_app_browser_open", inAppBrowserOpen)
    }
    
    private var isReturningFromPinSetup: Boolean = false

    private fun setupBackPressedHandler() {
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (::webView.isInitialized && webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // No more pages to go back to; let the default back handling run.
                    isEnabled = false
                    // Turning the callback off first lets the dispatcher fall through to the
                    // default back behaviour instead of calling this handler again. It is turned
                    // back on afterwards so later presses still reach the WebView history.
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        }
        onBackPressedDispatcher.addCallback(this, callback)
    }
    
    private fun setupStatusBar() {
        setupWhiteStatusBar(this, true)
    }

}

/*
 * Tests MainActivity's WebView under Robolectric by calling its WebViewClient, WebChromeClient and
 * AndroidPostMessage bridge directly. Each test then reads the shadow WebView, the loader and
 * error overlays, and the last diagnostic record. launch keeps the ActivityController in a field,
 * so tests can send new intents or drive pause, resume and destroy. Each step is followed by idle,
 * so posted and delayed work runs on the main looper's virtual clock. The last three tests call
 * the diagnostic helpers directly: data sanitising, the dedup session window, and the
 * console-noise and navigation-failure policies.
 */
package com.allara.app

import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Build
import android.os.Looper
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The main WebView's jobs, driven as the page and the WebView would drive them. */
@RunWith(RobolectricTestRunner::class)
class MainWebViewTest {

    /**
     * Set by each launch and used afterwards by tests that send intents or drive the lifecycle; it
     * holds the activity from the latest launch.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * With the default of zero, idle() runs only work already due without moving the clock.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // No PIN is saved, so MainActivity loads its content right away.
    private fun launch(intent: Intent? = null): MainActivity {
        // setup() takes the activity through create, start and resume before the first idle.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return controller.get()
    }

    /**
     * Recomputed from ConfigManager on each access; nothing is cached in the test.
     */
    private val MainActivity.url get() = ConfigManager.loadConfig(this).webViewUrl
    /**
     * web and client re-read the activity's webView each time, so they follow the replacement view
     * after a renderer crash.
     */
    private val MainActivity.web get() = shadowOf(webView)
    private val MainActivity.client: WebViewClient get() = web.webViewClient

    /**
     * Idling after each message lets whatever the message posts to the main looper run before the
     * next assertion.
     */
    private fun MainActivity.post(message: String) {
        (web.getJavascriptInterface("AndroidPostMessage") as PostMessageHandler).postMessage(message)
        idle()
    }

    private fun MainActivity.loaderShown() = findViewById<View>(R.id.loadingOverlay).visibility == View.VISIBLE

    /**
     * Gives the overlay's message only while the overlay is visible, else null, so null means no
     * error is shown.
     */
    private fun MainActivity.overlayMessage(): String? =
        findViewById<View>(R.id.webErrorOverlay).takeIf { it.visibility == View.VISIBLE }
            ?.let { findViewById<TextView>(R.id.webErrorMessage).text.toString() }

    /**
     * The latest record NativeSentryDiagnostics kept; !! fails the test at once if nothing was
     * recorded.
     */
    private fun rec() = NativeSentryDiagnostics.lastRecordedForTests()!!

    /**
     * A WebResourceError with a chosen code and description, for the client's error paths.
     */
    private fun error(code: Int, description: String = "") = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = description
    }

    /**
     * A response that carries only the status under test; its body is null.
     */
    private fun response(status: Int) = WebResourceResponse("text/html", "utf-8", status, "Status", emptyMap(), null)

    @Test
    fun loadsConfiguredUrlWithRuntimeScriptThenBridgeScriptOnPageFinish() {
        val a = launch()
        assertEquals(a.url, a.web.lastLoadedUrl)
        assertTrue(a.loaderShown())
        // The runtime script is read now, before onPageFinished replaces lastEvaluatedJavascript
        // with the bridge script.
        val runtime = a.web.lastEvaluatedJavascript
        assertTrue(runtime.contains("window.deviceId = \"${DeviceManager.getDeviceId(a)}\";"))
        // deviceInfo is parsed as JSON up to the first semicolon after it.
        val info = JSONObject(runtime.substringAfter("window.deviceInfo = ").substringBefore(";"))
        assertEquals("Android ${Build.VERSION.RELEASE}", info.getString("os"))
        assertEquals(BuildConfig.VERSION_NAME, info.getString("version"))
        assertTrue(runtime.contains("{ vpnBanner: true }"))

        a.client.onPageFinished(a.webView, a.url)
        val bridge = a.web.lastEvaluatedJavascript
        // Each PostMessageType value must appear in the bridge script as a 'value': true entry.
        PostMessageType.entries.forEach { assertTrue(it.value, bridge.contains("'${it.value}': true")) }
        assertTrue(bridge.contains("window.AndroidPostMessage.postMessage(jsonStr)"))
    }

    @Test
    fun pendingPushUrlIsLoadedOnce() {
        // The push path comes in as the path extra and reaches the page as the url query
        // parameter.
        val a = launch(Intent().putExtra("path", "orders/42"))
        assertEquals("orders/42", Uri.parse(a.web.lastLoadedUrl).getQueryParameter("url"))
        // The page navigates on; a later intent without a push URL must not bring the push back.
        a.webView.loadUrl("https://app.allara.example/mobile/home")
        // An intent without a push path must leave the current page loaded.
        controller.newIntent(Intent())
        idle()
        assertEquals("https://app.allara.example/mobile/home", a.web.lastLoadedUrl)
    }

    @Test
    fun bridgeSignalsAndLegacyFallbackHideTheLoader() {
        val a = launch()
        // 69 s after webBootstrapStarted the loader is still up and nothing reloaded, so the
        // reload wait is longer than 69 s; the next test shows it is at most 70 s.
        a.post("""{"action":"webBootstrapStarted"}""")
        idle(69_000)
        assertTrue(a.loaderShown())
        assertEquals(0, a.web.reloadInvocations)
        a.post("""{"action":"webReady"}""")
        assertFalse(a.loaderShown())
        assertEquals("web_ready", rec().data["ready_source"])

        // Each onPageStarted brings the loader back, so each ready signal is checked from a fresh
        // load.
        a.client.onPageStarted(a.webView, a.url, null)
        assertTrue(a.loaderShown())
        a.post("""{"action":"webBootstrapFailed"}""")
        assertFalse(a.loaderShown())
        assertEquals("web_bootstrap_failed", rec().data["ready_source"])

        // A legacy page never talks to the bridge.
        a.client.onPageStarted(a.webView, a.url, null)
        a.client.onPageFinished(a.webView, a.url)
        // Without bridge messages, the loader goes within 1 s of onPageFinished, recorded as
        // page_finished_fallback.
        idle(1_000)
        assertFalse(a.loaderShown())
        assertEquals("page_finished_fallback", rec().data["ready_source"])
    }

    @Test
    fun loadThatNeverGetsReadyReloadsOnceThenShowsOverlay() {
        val a = launch()
        // A load that never reports ready gets exactly one reload by 70 s. Thirty seconds later,
        // still not ready, it shows the load-failed overlay instead of a second reload.
        a.post("""{"action":"webBootstrapStarted"}""")
        idle(70_000)
        assertEquals(1, a.web.reloadInvocations)
        assertEquals("reload", rec().data["action"])
        assertTrue(a.loaderShown())
        assertNull(a.overlayMessage())
        idle(30_000)
        assertEquals(a.getString(R.string.web_error_load_failed), a.overlayMessage())
        assertEquals(1, a.web.reloadInvocations)
    }

    @Test
    fun mainFrameErrorShowsOverlayWhoseRetryReloadsTheFailedUrl() {
        val a = launch()
        val failed = "https://app.allara.example/mobile/home"
        // A host-lookup failure on the main frame picks its own message, hides the loader and is
        // recorded as webview_navigation_failure.
        a.client.onReceivedError(a.webView, navigation(failed), error(WebViewClient.ERROR_HOST_LOOKUP))
        assertEquals(a.getString(R.string.web_error_host_lookup), a.overlayMessage())
        assertFalse(a.loaderShown())
        assertEquals("webview_navigation_failure", rec().name)

        // Tapping the diagnostic code copies DeviceManager's code to the clipboard and shows a
        // toast.
        a.findViewById<View>(R.id.webErrorDiagnosticCode).performClick()
        val clip = a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals(DeviceManager.getDiagnosticCode(a), clip.toString())
        assertEquals(a.getString(R.string.diagnostic_code_copied), ShadowToast.getTextOfLatestToast())

        // Retry hides the overlay, shows the loader and loads the failed URL, not the configured
        // one.
        a.findViewById<View>(R.id.webErrorRetryButton).performClick()
        idle()
        assertNull(a.overlayMessage())
        assertTrue(a.loaderShown())
        assertEquals(failed, a.web.lastLoadedUrl)
    }

    @Test
    fun errorRulesDecideTheOverlayAndItsMessage() {
        val a = launch()
        val c = a.client
        // Starts a fresh page load before each failure so no earlier state carries over, then
        // returns the overlay message or null.
        fun shown(fail: () -> Unit): String? {
            c.onPageStarted(a.webView, a.url, null)
            fail()
            return a.overlayMessage()
        }
        val page = navigation(a.url)
        val loadFailed = a.getString(R.string.web_error_load_failed)
        val secure = a.getString(R.string.web_error_secure_connection)
        // Connection errors get the generic message and the SPDY transport-security description
        // gets the secure-connection one. A 502 on the page shows the status message with 502,
        // while a 404 shows nothing.
        assertEquals(loadFailed, shown { c.onReceivedError(a.webView, page, error(WebViewClient.ERROR_CONNECT)) })
        assertEquals(secure, shown { c.onReceivedError(a.webView, page, error(-1, "net::ERR_SPDY_INADEQUATE_TRANSPORT_SECURITY")) })
        assertEquals(a.getString(R.string.web_error_http_status, 502), shown { c.onReceivedHttpError(a.webView, page, response(502)) })
        assertNull(shown { c.onReceivedHttpError(a.webView, page, response(404)) })

        // A /static/ script is critical until the page is ready; other resources never are.
        val script = navigation("https://app.allara.example/static/js/main.js", mainFrame = false)
        val image = navigation("https://app.allara.example/static/media/logo.png", mainFrame = false)
        assertEquals(loadFailed, shown { c.onReceivedError(a.webView, script, error(-1)) })
        assertNull(shown { c.onReceivedError(a.webView, image, error(-1)) })
        // After the ready message, the same script failure no longer shows an overlay.
        assertNull(shown { a.post("webReady"); c.onReceivedError(a.webView, script, error(-1)) })

        // Every SSL error is cancelled, but only the one for the configured URL shows the
        // secure-connection overlay; a third-party host shows none.
        var cancelled = 0
        val handler = object : SslErrorHandler() { override fun cancel() { cancelled++ } }
        fun ssl(url: String) = SslError(SslError.SSL_UNTRUSTED, SslCertificate("a", "b", "c", "d"), url)
        assertNull(shown { c.onReceivedSslError(a.webView, handler, ssl("https://cdn.other.example/x.js")) })
        assertEquals(secure, shown { c.onReceivedSslError(a.webView, handler, ssl(a.url)) })
        assertEquals(2, cancelled)
        // A release build cancels them on an Android 7 emulator too.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is set by reflection and restored in finally, so later code sees the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N)
        ShadowBuild.setFingerprint("generic/sdk_phone_x86/generic_x86:7.0")
        try {
            assertEquals(secure, shown { c.onReceivedSslError(a.webView, handler, ssl(a.url)) })
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // Three cancels in total show that the emulator case still cancels.
        assertEquals(3, cancelled)

        // With no active network, a timeout is reported as no connection instead of the generic
        // failure.
        shadowOf(a.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(
            a.getString(R.string.web_error_no_connection),
            shown { c.onReceivedError(a.webView, page, error(WebViewClient.ERROR_TIMEOUT)) },
        )
    }

    @Test
    fun goneRendererIsReplacedAndReloadedThenOverlaidAndInBackgroundDeferredToResume() {
        val a = launch()
        // onRenderProcessGone must return true. The dead view is destroyed and a new view becomes
        // the only child of the R.id.webView container.
        fun crash() {
            val dead = a.webView
            assertTrue(shadowOf(dead).webViewClient.onRenderProcessGone(dead, object : RenderProcessGoneDetail() {
                override fun didCrash() = true
                override fun rendererPriorityAtExit() = 0
            }))
            idle()
            assertNotSame(dead, a.webView)
            assertTrue(shadowOf(dead).wasDestroyCalled())
            val container = a.findViewById<FrameLayout>(R.id.webView)
            assertEquals(1, container.childCount)
            assertSame(a.webView, container.getChildAt(0))
        }
        // The first crash reloads the URL in the new view. A second crash on the same launch loads
        // nothing and shows the overlay.
        crash()
        assertEquals(a.url, a.web.lastLoadedUrl)
        assertNull(a.overlayMessage())

        crash()
        assertNull(a.web.lastLoadedUrl)
        assertEquals(a.getString(R.string.web_error_load_failed), a.overlayMessage())

        // While paused, a crash leaves the new view unloaded. Resume then loads it, records
        // reload_deferred, clears the overlay and shows the loader.
        controller.pause()
        crash()
        assertNull(a.web.lastLoadedUrl)
        controller.resume()
        idle()
        assertEquals(a.url, a.web.lastLoadedUrl)
        assertEquals("reload_deferred", rec().data["action"])
        assertNull(a.overlayMessage())
        assertTrue(a.loaderShown())
    }

    @Test
    fun backGoesBackInWebViewHistoryElseFinishes() {
        val a = launch()
        // setCanGoBack fakes the WebView history: back goes one step while there is one and
        // finishes the activity when there is none.
        a.web.setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, a.web.goBackInvocations)
        assertFalse(a.isFinishing)
        a.web.setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, a.web.goBackInvocations)
        assertTrue(a.isFinishing)
    }

    @Test
    fun webViewErrorsAreRecordedCapturedOnceAndFilteredThenSummarised() {
        val a = launch()
        val chrome = a.web.webChromeClient
        fun console(message: String, source: String) =
            chrome.onConsoleMessage(ConsoleMessage(message, source, 7, ConsoleMessage.MessageLevel.ERROR))
        val source = "https://app.allara.example/static/js/main.js?token=abc"
        // The page load is started first so the counts below belong to it.
        a.client.onPageStarted(a.webView, a.url, null)

        console("Uncaught TypeError: x is undefined", source)
        assertEquals(NativeSentryDiagnosticRecord.Kind.EVENT, rec().kind)
        // source_id keeps the script URL without its query, so the token never reaches the record.
        assertEquals("https://app.allara.example/static/js/main.js", rec().data["source_id"])
        assertEquals(listOf("webview-v2", "webview_console_error"), rec().fingerprint.take(2))

        // The same message again becomes a breadcrumb marked duplicate, with two occurrences and
        // one duplicate.
        console("Uncaught TypeError: x is undefined", source)
        assertEquals(NativeSentryDiagnosticRecord.Kind.BREADCRUMB, rec().kind)
        assertEquals("duplicate", rec().data["diagnostic_disposition"])
        assertEquals("2", rec().data["occurrence_count"])
        assertEquals("1", rec().data["duplicate_count"])

        // A CORS failure to the Sentry envelope endpoint is filtered as telemetry noise.
        console(
            "Access to fetch at 'https://sentry.app-vendor.example/api/42/envelope/' from origin 'https://app.allara.example' has been blocked by CORS policy",
            source,
        )
        assertEquals("filtered", rec().data["diagnostic_disposition"])

        // A 503 on the page is captured as an event, the second capture.
        a.client.onReceivedHttpError(a.webView, navigation(a.url), response(503))
        assertEquals("webview_http_error", rec().name)
        assertEquals(NativeSentryDiagnosticRecord.Kind.EVENT, rec().kind)
        assertEquals("503", rec().data["status_code"])

        // Destroying the activity emits a summary: 2 captured (the console error and the HTTP
        // error), 1 duplicate, 1 filtered, reason destroyed.
        controller.pause().stop().destroy()
        assertEquals("webview_diagnostic_summary", rec().name)
        assertEquals(
            mapOf("captured_count" to "2", "duplicate_count" to "1", "filtered_count" to "1", "reason" to "destroyed"),
            rec().data.filterKeys { it.endsWith("_count") || it == "reason" },
        )
    }

    @Test
    fun diagnosticDataIsSanitised() {
        // The URL loses user info, query and fragment but keeps its port. Token, cookie and pin
        // keys are redacted, yet pin_route is kept although it starts with pin. device_id becomes
        // its fingerprint, URLs inside text lose their query, long values are cut to 200
        // characters, and empty and null values are dropped.
        val data = NativeSentryDiagnostics.sanitizedData(
            mapOf(
                "url" to "https://user:pw@app.allara.example:8443/p?token=1#f",
                "fcm_token" to "abc",
                "Set-Cookie" to "sid=1",
                "pin" to "1234",
                "pin_route" to "enter",
                "device_id" to "dev-1",
                "console_message" to "failed https://x.example/a?b=c now",
                "note" to "n".repeat(250),
                "empty" to "",
                "missing" to null,
            ),
        )
        assertEquals(
            mapOf(
                "url" to "https://app.allara.example:8443/p",
                "fcm_token" to "redacted",
                "Set-Cookie" to "redacted",
                "pin" to "redacted",
                "pin_route" to "enter",
                "device_id" to "fingerprint:${NativeSentryDiagnostics.fingerprint("dev-1")}",
                "console_message" to "failed https://x.example/a now",
                "note" to "n".repeat(200),
            ),
            data,
        )
    }

    @Test
    fun dedupSessionWindowEvictionAndReset() {
        var now = 0L
        // The clock is injected; the window is 60 s and at most two keys are tracked.
        val session = WebViewDiagnosticSession(clockMs = { now }, windowMs = 60_000, maxEntries = 2)
        // A Decision is capture, occurrences, duplicates: the first a is captured and a repeat at
        // 59,999 ms falls inside the window as a duplicate. At exactly 60,000 ms the window has
        // passed, so a is captured afresh with counts reset.
        assertEquals(WebViewDiagnosticSession.Decision(true, 1, 0), session.record("a"))
        now = 59_999
        assertEquals(WebViewDiagnosticSession.Decision(false, 2, 1), session.record("a"))
        now = 60_000
        assertEquals(WebViewDiagnosticSession.Decision(true, 1, 0), session.record("a"))
        session.record("b")
        session.record("c") // evicts "a", the oldest
        // With a evicted, it counts as new and is captured.
        assertTrue(session.record("a").capture)
        session.recordFiltered()
        // 5 captured (every record but the 59,999 ms repeat), 1 duplicate, 1 filtered.
        assertEquals(WebViewDiagnosticSession.Summary(5, 1, 1), session.summary())
        // beginLoad zeroes the counts and moves loadId to 1.
        session.beginLoad()
        assertEquals(WebViewDiagnosticSession.Summary(0, 0, 0), session.summary())
        assertEquals(1, session.loadId)
    }

    @Test
    fun consoleNoiseAndNavigationPolicies() {
        val sentry = "https://sentry.app-vendor.example/api/42/envelope/"
        fun cors(url: String) = "Access to fetch at '$url' from origin 'https://app.allara.example' has been blocked by CORS policy"
        // Only the https envelope endpoint counts as noise; plain http or another API path does
        // not.
        assertTrue(WebViewConsoleNoisePolicy.isTelemetryNoise(cors(sentry), null))
        assertFalse(WebViewConsoleNoisePolicy.isTelemetryNoise(cors("http://sentry.app-vendor.example/api/42/envelope/"), null))
        assertFalse(WebViewConsoleNoisePolicy.isTelemetryNoise(cors("https://sentry.app-vendor.example/api/42/store/"), null))
        val tbank = "Uncaught (in promise) TypeError: Failed to fetch (ibperformance.tbank.ru) [object Object]"
        // The same fetch failure is noise only when it comes from the third-party script, not from
        // the app's own.
        assertTrue(WebViewConsoleNoisePolicy.isTelemetryNoise(tbank, "https://sso-forms-prod.t-static.ru/app.js"))
        assertFalse(WebViewConsoleNoisePolicy.isTelemetryNoise(tbank, "https://app.allara.example/app.js"))

        // Errors from the app's scripts are captured, those from a third-party widget host are
        // not, and a line without an error form is not.
        assertTrue(NativeSentryDiagnostics.shouldCaptureWebViewConsoleError("ReferenceError: y is not defined", "https://app.allara.example/a.js"))
        assertFalse(NativeSentryDiagnostics.shouldCaptureWebViewConsoleError("Uncaught TypeError: z", "https://help.konsol.ru/w.js"))
        assertFalse(NativeSentryDiagnostics.shouldCaptureWebViewConsoleError("just a log line", "https://app.allara.example/a.js"))

        // Host-lookup failures and a disconnected network are not captured as navigation failures,
        // while a content-decoding failure is.
        assertFalse(NativeSentryDiagnostics.shouldCaptureWebViewNavigationFailure(WebViewClient.ERROR_HOST_LOOKUP, null))
        assertFalse(NativeSentryDiagnostics.shouldCaptureWebViewNavigationFailure(-1, "net::ERR_INTERNET_DISCONNECTED"))
        assertTrue(NativeSentryDiagnostics.shouldCaptureWebViewNavigationFailure(-1, "net::ERR_CONTENT_DECODING_FAILED"))
    }
}

/*
 * Tests how MainActivity loads an optional native module named in the application meta-data,
 * installs a page message bridge for the start URL's origin, and passes lifecycle events to the
 * module. RecordingFeature is the module under test: the loader builds it with the activity and an
 * emit callback, and each hook appends to its calls list, which the tests check for content and
 * order. Two Robolectric shadows act as a WebView that supports the web message listener. Tests
 * that declare these shadows see the registration and feed messages through deliver, and tests
 * without them run the unsupported path. setUp resets the static companion state and saves a QA
 * deployment, so every start loads trustedUrl.
 */
package com.allara.app

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog

/** A module of the tests' own, named in the meta-data as a module would be. */
internal class RecordingFeature(
    val activity: Activity,
    val emit: (String, JSONObject) -> Unit,
) : NativeFeatureExtension {
    /**
     * Every hook appends here in call order. lifecycleHooksReachModule compares the whole list, so
     * an extra entry from any hook breaks that test.
     */
    val calls = mutableListOf<String>()
    /**
     * Only "scan" is declared, so a page message with any other action must never reach
     * handleMessage.
     */
    override val actions = setOf("scan")
    /**
     * This object is serialized into the injected capabilities script, and
     * capabilitiesInjectedForItsOrigin expects exactly {"scanner":true}.
     */
    override val capabilities: JSONObject = JSONObject().put("scanner", true)

    /**
     * The loader creates the instance by reflection, so the constructor publishes itself through
     * the companion and tests reach it with module().
     */
    init {
        created = this
    }

    /**
     * Returns the result of MutableList.add, which is always true. The payload is recorded through
     * JSONObject.toString, so {"code":"42"} is stored as handleMessage scan {"code":"42"}.
     */
    override fun handleMessage(action: String, payload: JSONObject): Boolean =
        calls.add("handleMessage $action $payload")

    /**
     * The returned URL is what the activity is expected to load on the return-intent path, in
     * place of the saved start URL.
     */
    override fun initialUrlForReturn(): String {
        calls += "initialUrlForReturn"
        return "https://app.test.example/mobile/scanned"
    }

    override fun onResume() { calls += "onResume" }
    override fun onWebViewConfigured(url: String) { calls += "onWebViewConfigured $url" }
    override fun onLogout() { calls += "onLogout" }
    override fun onDestroy() { calls += "onDestroy" }

    companion object {
        /**
         * This static field outlives each activity, so setUp must reset it. A null value means no
         * module was constructed.
         */
        var created: RecordingFeature? = null
    }
}

/**
 * Robolectric's WebView has no provider behind it, so WebViewFeature reports every feature
 * unsupported. These stand in for a WebView that supports WEB_MESSAGE_LISTENER and record what
 * the app registers.
 */
@Implements(WebViewFeature::class)
class ShadowListenerWebViewFeature {
    /**
     * Only WEB_MESSAGE_LISTENER is reported as supported, so any other feature check in the app
     * takes its unsupported branch.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

@Implements(WebViewCompat::class)
class ShadowListenerWebViewCompat {
    /**
     * Holds one record per addWebMessageListener call: the WebView, the object name, the allowed
     * origin rules and the listener, so deliver can call the listener directly.
     */
    class Registration(val webView: WebView, val name: String, val rules: Set<String>, val listener: WebViewCompat.WebMessageListener)

    companion object {
        /**
         * This list is static and shared across tests. It is cleared in setUp and in the middle of
         * a test so that single() sees only the current registration.
         */
        val registrations = mutableListOf<Registration>()

        @JvmStatic
        @Implementation
        fun addWebMessageListener(webView: WebView, name: String, rules: Set<String>, listener: WebViewCompat.WebMessageListener) {
            // The call is only recorded and no real listener is attached, so messages arrive only
            // through deliver.
            registrations += Registration(webView, name, rules, listener)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class NativeFeatureTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val trustedUrl = "https://app.test.example/mobile/login"

    @Before
    fun setUp() {
        RecordingFeature.created = null
        ShadowListenerWebViewCompat.registrations.clear()
        VpnBannerSession.dismissed = false
        ConfigManager.saveDevDeployment(app, ConfigManager.DEPLOYMENT_QA, trustedUrl)
    }

    private fun nameModule(className: String) {
        // Replaces the whole meta-data bundle of the package, dropping any earlier entries. The
        // loader reads the module class name from it under this key.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("com.allara.app.NATIVE_FEATURE_EXTENSION", className) }
    }

    /**
     * setup drives create, start and resume. Idling afterwards runs work posted to the main
     * looper, such as the capabilities script.
     */
    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The WebView is expected to be the first child of the webView container.
     */
    private fun webViewOf(activity: Activity) =
        activity.findViewById<FrameLayout>(R.id.webView).getChildAt(0) as WebView

    private fun module() = RecordingFeature.created!!

    /** Delivers a page message the way the WebView hands it to a registered listener. */
    private fun deliver(data: String, origin: String = "https://app.test.example", mainFrame: Boolean = true) {
        // single() fails if the bridge was registered twice or not at all, so each delivery also
        // asserts that exactly one listener exists.
        val registration = ShadowListenerWebViewCompat.registrations.single()
        // This reply proxy discards every reply, because these tests check only what reaches the
        // module.
        val reply = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) = Unit
            override fun postMessage(arrayBuffer: ByteArray) = Unit
        }
        // Origin and mainFrame are passed through unchanged, so a test can deliver from another
        // origin or from a sub-frame.
        registration.listener.onPostMessage(registration.webView, WebMessageCompat(data), Uri.parse(origin), mainFrame, reply)
    }

    @Test
    fun loaderCreatesNamedModuleWithActivityAndEmit() {
        nameModule(RecordingFeature::class.java.name)
        val activity = start().get()
        assertSame(activity, module().activity)
        assertTrue("onWebViewConfigured $trustedUrl" in module().calls)
        // The emit it got speaks to the page rather than closing the activity.
        module().emit("scanned", JSONObject())
        idle()
        assertFalse(activity.isFinishing)
        // The emitted action name appears in the last evaluated script, which shows that emit
        // reached the page.
        assertTrue(shadowOf(webViewOf(activity)).lastEvaluatedJavascript.contains("scanned"))
    }

    @Test
    fun appRunsWithoutModule() {
        // This app's manifest names no module.
        val activity = start().get()
        assertNull(RecordingFeature.created)
        assertFalse(activity.isFinishing)
        assertEquals(trustedUrl, shadowOf(webViewOf(activity)).lastLoadedUrl)
    }

    @Test
    fun missingOrWrongTypeModuleIsLoggedAndSkipped() {
        // Covers a class that does not exist and a class that exists but is not a
        // NativeFeatureExtension. In both cases the app must still load its start URL and log
        // under the NativeFeatures tag.
        for (className in listOf("com.allara.app.NoSuchModule", "java.lang.String")) {
            // Clearing the log on each pass makes the log check apply to this class name only.
            ShadowLog.clear()
            nameModule(className)
            val activity = start().get()
            assertFalse(activity.isFinishing)
            assertEquals(trustedUrl, shadowOf(webViewOf(activity)).lastLoadedUrl)
            assertTrue(ShadowLog.getLogsForTag("NativeFeatures").any { it.msg == "Optional native module is unavailable" })
        }
    }

    @Test
    fun withoutListenerSupportBridgeStaysUnavailable() {
        // What Robolectric's WebView reports, as an old WebView would.
        assertFalse(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
        nameModule(RecordingFeature::class.java.name)
        val activity = start().get()
        assertFalse(activity.isFinishing)
        // Without listener support, no capabilities script naming the scanner is evaluated.
        assertFalse(shadowOf(webViewOf(activity)).lastEvaluatedJavascript.contains("scanner"))
    }

    @Test
    @Config(shadows = [ShadowListenerWebViewFeature::class, ShadowListenerWebViewCompat::class])
    fun bridgeIsInstalledForTrustedOriginOnly() {
        nameModule(RecordingFeature::class.java.name)
        val activity = start().get()
        val registration = ShadowListenerWebViewCompat.registrations.single()
        assertSame(webViewOf(activity), registration.webView)
        assertEquals("NativeFeatureBridge", registration.name)
        // The rules hold only scheme and host; the path of trustedUrl is dropped.
        assertEquals(setOf("https://app.test.example"), registration.rules)

        // An app URL that is not plain https on 443 gets no bridge.
        ShadowListenerWebViewCompat.registrations.clear()
        // This URL uses http on port 8080, so it fails trustedOrigin and no listener is added.
        ConfigManager.saveDevDeployment(app, ConfigManager.DEPLOYMENT_QA, "http://127.0.0.1:8080/mobile/login")
        start()
        assertTrue(ShadowListenerWebViewCompat.registrations.isEmpty())
    }

    @Test
    @Config(shadows = [ShadowListenerWebViewFeature::class, ShadowListenerWebViewCompat::class])
    fun declaredActionReachesHandleMessage() {
        nameModule(RecordingFeature::class.java.name)
        start()
        deliver("""{"action":"scan","payload":{"code":"42"}}""")
        assertTrue("""handleMessage scan {"code":"42"}""" in module().calls)
    }

    @Test
    @Config(shadows = [ShadowListenerWebViewFeature::class, ShadowListenerWebViewCompat::class])
    fun oversizedUnknownOrForeignMessagesDoNotReachModule() {
        nameModule(RecordingFeature::class.java.name)
        start()
        // Builds a 131072-character payload. A message this large must be dropped even though its
        // action is declared.
        val padding = "x".repeat(128 * 1024)
        deliver("""{"action":"scan","payload":{"pad":"$padding"}}""")
        // Each delivery here is refused for one reason: an undeclared action, a missing payload,
        // text that is not JSON, another origin, or a sub-frame.
        deliver("""{"action":"format","payload":{}}""")
        deliver("""{"action":"scan"}""")
        deliver("not json")
        deliver("""{"action":"scan","payload":{}}""", origin = "https://evil.example")
        deliver("""{"action":"scan","payload":{}}""", mainFrame = false)
        assertTrue(module().calls.none { it.startsWith("handleMessage") })
    }

    @Test
    @Config(shadows = [ShadowListenerWebViewFeature::class, ShadowListenerWebViewCompat::class])
    fun capabilitiesInjectedForItsOrigin() {
        nameModule(RecordingFeature::class.java.name)
        val activity = start().get()
        val script = shadowOf(webViewOf(activity)).lastEvaluatedJavascript
        // quote wraps the origin in quotes, giving the same JavaScript string literal that the
        // script embeds.
        val origin = JSONObject.quote("https://app.test.example")
        // The script only runs when window.location.origin matches, and it merges into any
        // existing nativeBridgeCapabilities rather than replacing them.
        assertTrue(script, script.contains(
            "if (window.location.origin === $origin) { window.nativeBridgeCapabilities = " +
                """Object.assign({}, window.nativeBridgeCapabilities || {}, {"scanner":true}); }"""
        ))
    }

    @Test
    fun emitPostsToPageOfSameOriginOnly() {
        nameModule(RecordingFeature::class.java.name)
        val webView = webViewOf(start().get())
        val shadow = shadowOf(webView)
        module().emit("scanned", JSONObject().put("code", "42"))
        idle()
        // The message carries a source marker and is quoted once more as a string literal. It is
        // posted to window.location.origin, so only a page of the current origin receives it.
        val expected = JSONObject.quote("""{"action":"scanned","payload":{"code":"42"},"__konsolNativeSource":"android"}""")
        assertEquals("window.postMessage($expected, window.location.origin);", shadow.lastEvaluatedJavascript)

        // A page of another origin gets nothing, also when it navigates there before the post runs.
        module().emit("late", JSONObject())
        webView.loadUrl("https://other.example/")
        idle()
        module().emit("foreign", JSONObject())
        idle()
        assertFalse(shadow.lastEvaluatedJavascript.contains("late"))
        assertFalse(shadow.lastEvaluatedJavascript.contains("foreign"))
    }

    @Test
    fun lifecycleHooksReachModule() {
        nameModule(RecordingFeature::class.java.name)
        // returnToApp starts MainActivity with an intent that makes the activity ask the module
        // for initialUrlForReturn.
        NativeFeatureLoader.returnToApp(app)
        val returnIntent = shadowOf(app).nextStartedActivity
        val controller = Robolectric.buildActivity(MainActivity::class.java, returnIntent).setup()
        idle()
        val webView = webViewOf(controller.get())
        assertEquals("https://app.test.example/mobile/scanned", shadowOf(webView).lastLoadedUrl)

        (shadowOf(webView).getJavascriptInterface("AndroidPostMessage") as PostMessageHandler)
            .postMessage("""{"action":"logout"}""")
        idle()
        controller.pause().stop().destroy()
        // Expected order: configuration with the saved URL, the return URL lookup, resume, logout
        // from the page's logout action, and destroy at teardown.
        assertEquals(
            listOf("onWebViewConfigured $trustedUrl", "initialUrlForReturn", "onResume", "onLogout", "onDestroy"),
            module().calls,
        )
    }

    @Test
    fun trustedOriginIsPlainHttpsOnDefaultPort() {
        // Scheme and host are lowercased, and the explicit port 443, the path and the query are
        // dropped.
        assertEquals("https://app.test.example", NativeFeatureOrigin.trustedOrigin("HTTPS://App.Test.Example:443/x?y"))
        // Plain http, a non-default port, user info, an empty host and unparsable text each give
        // null.
        assertNull(NativeFeatureOrigin.trustedOrigin("http://app.test.example/"))
        assertNull(NativeFeatureOrigin.trustedOrigin("https://app.test.example:8443/"))
        assertNull(NativeFeatureOrigin.trustedOrigin("https://user@app.test.example/"))
        assertNull(NativeFeatureOrigin.trustedOrigin("https:///path"))
        assertNull(NativeFeatureOrigin.trustedOrigin("not a url"))
    }
}

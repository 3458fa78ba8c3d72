/*
 * Tests push token delivery, opening the app from a notification or an app link, and the helper
 * rules that take a path and a notification id from launch intents. Activity tests talk to
 * MainActivity through its AndroidPostMessage interface and read its replies from the last
 * evaluated script. Helpers answer the PIN screen and the permission request the way those results
 * reach the activity. Token tests save a DeviceBackend's baseUrl as the QA start URL, then poll
 * its tokens map, which is keyed by device id.
 */
package com.allara.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.allara.stubs.DeviceBackend
import com.google.firebase.messaging.FirebaseMessaging
import java.time.Duration
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The default start URL, loaded unchanged when a push path is refused.
     */
    private val master = ConfigManager.MASTER_WEB_VIEW_URL

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun start(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    /**
     * Posts as the page would, then drains the looper so the reply script is evaluated before the
     * caller reads it.
     */
    private fun MainActivity.post(json: String) {
        (shadowOf(webView).getJavascriptInterface("AndroidPostMessage") as PostMessageHandler).postMessage(json)
        idle()
    }

    private val MainActivity.script: String? get() = shadowOf(webView).lastEvaluatedJavascript
    private val MainActivity.loaded: Uri get() = Uri.parse(shadowOf(webView).lastLoadedUrl)

    /** The message a script posts as a JSON string literal (emitNativeFeatureMessage, pushOpenContext). */
    private val MainActivity.message: JSONObject
        get() = script!!.let { JSONObject(JSONTokener(it.substring(it.indexOf("\"{"))).nextValue() as String) }

    private fun MainActivity.passPin() {
        // Answers the pending PIN screen with RESULT_OK, then advances 500 ms so delayed follow-up
        // steps run.
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivity, Activity.RESULT_OK, Intent())
        idle(500)
    }

    @Suppress("DEPRECATION")
    private fun MainActivity.answerPermission(granted: Boolean) {
        // Grants the permission in the shadow app before replying, so later permission checks
        // agree with the result passed to onRequestPermissionsResult.
        val request = shadowOf(this).lastRequestedPermission
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        idle()
    }

    private fun backendAt(b: DeviceBackend) =
        ConfigManager.saveDevDeployment(app, ConfigManager.DEPLOYMENT_QA, "${b.baseUrl()}/mobile/login")

    /**
     * Polls every 50 ms for up to 5 s, because the token reaches the backend asynchronously.
     * Returns null on timeout or when the token is stored under another device id.
     */
    private fun awaitToken(b: DeviceBackend): String? {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline && b.tokens.isEmpty()) Thread.sleep(50)
        return b.tokens[DeviceManager.getDeviceId(app)]
    }

    private fun token() = FirebaseMessaging.getInstance().token.result

    /**
     * Builds a launcher-style intent that carries the push extras, which is how a notification tap
     * is expected to arrive.
     */
    private fun pushIntent(target: Class<*>, extras: Bundle) =
        Intent(app, target).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtras(extras)

    /**
     * The data extra holds JSON with path and device_notification_id. id is typed Any so tests can
     * pass either a number or a string.
     */
    private fun pushExtras(path: String, id: Any = 987) = Bundle().apply {
        putString("google.message_id", "0:1700000000000001")
        putString("data", JSONObject().put("path", path).put("device_notification_id", id).toString())
    }

    // ---- push token ----

    @Test
    fun getFcmWithPermissionSendsTokenToSameOriginPage() {
        val activity = start().get()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.post("""{"action":"getFCM"}""")
        // The reply is posted to window.location.origin, so only a page of the same origin
        // receives it.
        assertTrue(activity.script!!.endsWith("window.location.origin);"))
        assertEquals("fcmToken", activity.message.getString("action"))
        assertEquals(token(), activity.message.getJSONObject("payload").getString("token"))
    }

    @Test
    fun getFcmWithoutPermissionAsksOncePerSession() {
        val activity = start().get()
        activity.post("""{"action":"getFCM"}""")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        activity.post("""{"action":"getFCM"}""")
        // The same request object means the second getFCM asked nothing new within the session.
        assertSame(request, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun afterPinSetupGrantedPermissionSendsTokenToPageAndBackend() = DeviceBackend(0).use { b ->
        backendAt(b)
        val activity = start().get()
        activity.post("""{"action":"authorized"}""")
        activity.passPin()
        activity.answerPermission(granted = true)
        // After PIN setup and a granted permission, the token goes both to the page script and to
        // the backend.
        assertTrue(activity.script!!.contains("action: \"fcmToken\"") && activity.script!!.contains(token()))
        assertEquals(token(), awaitToken(b))
    }

    @Test
    fun permissionGrantedOutsideIsNoticedOnResume() = DeviceBackend(0).use { b ->
        backendAt(b)
        val controller = start()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        controller.pause().resume()
        idle()
        // The permission granted while the activity was paused is noticed on resume, and the token
        // is sent.
        assertTrue(controller.get().script!!.contains(token()))
        assertEquals(token(), awaitToken(b))
    }

    @Test
    fun deniedPermissionSendsEmptyTokenToPageAndNothingToBackend() = DeviceBackend(0).use { b ->
        backendAt(b)
        val activity = start().get()
        activity.post("""{"action":"getFCM"}""")
        activity.answerPermission(granted = false)
        // A denied permission sends an empty token string to the page. The 300 ms sleep gives any
        // backend send time to appear before the check.
        assertTrue(activity.script!!.contains("payload: { token: \"\" }"))
        Thread.sleep(300)
        assertTrue(b.tokens.isEmpty())
    }

    // ---- push open ----

    @Test
    fun pushTapOpensItsPathAfterPinAndHandsItsContextOnce() {
        PinManager.savePin(app, "1234")
        val welcome = Robolectric.buildActivity(
            WelcomeActivity::class.java, pushIntent(WelcomeActivity::class.java, pushExtras("/tasks/42")),
        ).setup().get()
        // The welcome screen forwards the push extras to MainActivity, and the push URL loads only
        // after the PIN is passed.
        val activity = start(shadowOf(welcome).nextStartedActivity).get()
        activity.passPin()
        assertEquals("app.allara.example", activity.loaded.host)
        // The path /tasks/42 becomes the url query parameter tasks/42, without its leading slash,
        // on the default host.
        assertEquals("tasks/42", activity.loaded.getQueryParameter("url"))

        // getPushOpenContext returns source push and id 987. After that, getLaunchSource reports
        // regular.
        activity.post("""{"action":"getPushOpenContext"}""")
        val payload = activity.message.getJSONObject("payload")
        assertEquals("push", payload.getString("source"))
        assertEquals(987L, payload.getLong("device_notification_id"))
        assertTrue(payload.getString("opened_at").isNotBlank())
        activity.post("""{"action":"getLaunchSource"}""")
        assertEquals("regular", activity.message.getJSONObject("payload").getString("source"))

        val stored = app.getSharedPreferences("push_open_context", 0)
        // A non-matching id leaves the stored context (kept as the string "987") in place. The
        // matching id 987 clears it.
        activity.post("""{"action":"pushOpenTracked","payload":{"device_notification_id":555}}""")
        assertEquals("987", stored.getString("device_notification_id", null))
        activity.post("""{"action":"pushOpenTracked","payload":{"device_notification_id":987}}""")
        assertNull(stored.getString("device_notification_id", null))
    }

    @Test
    fun unsafePushPathsAreRefused() {
        // /../admin is refused, so the default start URL loads unchanged.
        val activity = start(pushIntent(MainActivity::class.java, pushExtras("/../admin"))).get()
        assertEquals(master, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun pushWhileRunningLoadsItsUrl() {
        val controller = start()
        controller.get().post("""{"action":"getLaunchSource"}""")
        assertEquals("regular", controller.get().message.getJSONObject("payload").getString("source"))

        val welcome = Robolectric.buildActivity(
            WelcomeActivity::class.java, pushIntent(WelcomeActivity::class.java, pushExtras("/chat/7")),
        ).setup().get()
        // The login click forwards the push intent, and newIntent delivers it to the running
        // activity, which loads chat/7.
        welcome.findViewById<android.view.View>(R.id.loginButton).performClick()
        controller.newIntent(shadowOf(welcome).nextStartedActivity)
        idle()
        assertEquals("chat/7", controller.get().loaded.getQueryParameter("url"))
    }

    // ---- SMS app links ----

    @Test
    fun appLinkOpensMainActivityAndLoadsThroughPin() {
        PinManager.savePin(app, "1234")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.allara.example/tasks/5"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // The manifest resolves this BROWSABLE https link to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)

        val controller = start(Intent(link).setClass(app, MainActivity::class.java))
        // Nothing is loaded before the PIN is passed.
        assertNull(shadowOf(controller.get().webView).lastLoadedUrl)
        controller.get().passPin()
        assertEquals("tasks/5", controller.get().loaded.getQueryParameter("url"))

        // A second link arriving while the activity runs needs the PIN again: the old URL stays
        // until passPin, and only then does docs/6 load.
        controller.newIntent(Intent(link).setData(Uri.parse("https://app.allara.example/docs/6")))
        idle()
        assertEquals("tasks/5", controller.get().loaded.getQueryParameter("url"))
        controller.get().passPin()
        assertEquals("docs/6", controller.get().loaded.getQueryParameter("url"))
    }

    @Test
    fun debugMasterLinkReloadsConfig() {
        // A QA deployment is saved first, then the master deployment. An incoming link reloads the
        // config, so the master host is used.
        ConfigManager.saveDevDeployment(app, ConfigManager.DEPLOYMENT_QA, "https://qa.allara.example/mobile/login")
        val controller = start()
        assertEquals("qa.allara.example", controller.get().loaded.host)
        ConfigManager.saveDevDeployment(app, ConfigManager.DEPLOYMENT_MASTER, null)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.allara.example/tasks/9")))
        idle()
        assertEquals("app.allara.example", controller.get().loaded.host)
        assertEquals("tasks/9", controller.get().loaded.getQueryParameter("url"))
    }

    // ---- rules ----

    @Test
    fun pushNavigationResolverFindsRoutesAndRefusesUnsafeOnes() {
        // Resolves against a fixed base URL and reads its url parameter, giving null when
        // resolveUrl refuses.
        fun resolve(extras: Bundle) =
            PushNavigationResolver.resolveUrl("https://h.example/base?x=1", Intent().putExtras(extras))
                ?.let { Uri.parse(it).getQueryParameter("url") }
        fun b64(json: String) = Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP)

        // Surrounding spaces, the trailing slash, the query and the fragment are stripped: "
        // /a/b/?q=1#f " becomes a/b.
        assertEquals("a/b", resolve(Bundle().apply { putString("route", " /a/b/?q=1#f ") }))
        // A path inside a nested bundle is found.
        assertEquals("n/1", resolve(Bundle().apply { putBundle("x", Bundle().apply { putString("path", "/n/1") }) }))
        // The top-level deeplink extra wins over a path inside the data JSON.
        assertEquals("top", resolve(Bundle().apply {
            putString("data", """{"path":"/deep"}""")
            putString("deeplink", "/top")
        }))
        val wrapped = b64("""{"url":"/tasks/3"}""")
        // Base64-wrapped JSON with an acceptable url is passed on as the encoded string itself.
        // The same wrapping around /../x is refused, so the wrapped content is still checked.
        assertEquals(wrapped, resolve(Bundle().apply { putString("path", wrapped) }))
        assertNull(resolve(Bundle().apply { putString("path", b64("""{"url":"/../x"}""")) }))
        // Each of these paths is refused; the path is passed as the assertion message so a failure
        // names it.
        for (unsafe in listOf("tasks/../../x", "//evil.example/x", "/DOC-LOADING", "/tasks/1\u0007", "a//b")) {
            assertNull(unsafe, resolve(Bundle().apply { putString("path", unsafe) }))
        }
        // A percent-encoded dot segment under pushPath, nested inside the data JSON, is refused.
        assertNull(resolve(Bundle().apply { putString("data", """{"a":{"pushPath":"/x/%2e%2e"}}""") }))
        // A file base URL gives null even for an accepted path.
        assertNull(PushNavigationResolver.resolveUrl("file:///x", Intent().putExtra("path", "/a")))
    }

    @Test
    fun pushOpenContextStoreKeepsOneIdUntilTracked() {
        val store = PushOpenContextStore
        // notificationId 12345.0 arrives as a double and is stored as "12345". takeForWeb returns
        // it once, then null.
        store.captureLaunchIntent(app, Intent().putExtra("data", """{"notificationId":12345.0}"""))
        assertEquals("12345", store.takeForWeb(app)?.deviceNotificationId)
        assertNull(store.takeForWeb(app))
        store.captureLaunchIntent(app, Intent().putExtra("push_id", "new-1"))
        assertEquals("new-1", store.takeForWeb(app)?.deviceNotificationId)
        // An id containing a space is not captured, and neither is one from an ACTION_VIEW link,
        // so new-1 stays stored and confirmTracked("link") is false.
        store.captureLaunchIntent(app, Intent().putExtra("push_id", "bad id"))
        store.captureLaunchIntent(
            app, Intent(Intent.ACTION_VIEW, Uri.parse("https://app.allara.example/x")).putExtra("push_id", "link"),
        )
        assertFalse(store.confirmTracked(app, "link"))
        assertTrue(store.confirmTracked(app, "new-1"))
        store.captureLaunchIntent(app, Intent().putExtra("deviceNotificationId", "n2"))
        // confirmTracked(null) clears whatever id is stored (here n2) and returns true.
        assertTrue(store.confirmTracked(app, null))
        assertNull(store.takeForWeb(app))
    }

    @Test
    fun launchSourceLoggerCarriesOnlyRealPushes() {
        // An intent with a message id is copied as an ACTION_MAIN push: the path loses its leading
        // slash, pushId 77 becomes the string "77", and the from-push flag is set.
        val push = LaunchSourceLogger.copyLaunchContext(
            Intent().putExtra("google.message_id", "m1").putExtra("pushId", 77).putExtra("path", "/a/b"),
            Intent(),
        )
        assertEquals(Intent.ACTION_MAIN, push.action)
        assertEquals("push", LaunchSourceLogger.resolveSource(push))
        assertEquals("a/b", push.getStringExtra("path"))
        assertEquals("77", push.getStringExtra("device_notification_id"))
        assertTrue(push.getBooleanExtra(LaunchSourceLogger.EXTRA_NATIVE_LAUNCH_FROM_PUSH, false))

        // An ACTION_VIEW intent is not treated as a push even with a message id, and its path is
        // not copied.
        val view = Intent(Intent.ACTION_VIEW).putExtra("google.message_id", "m1").putExtra("path", "/a")
        assertEquals("unknown", LaunchSourceLogger.resolveSource(LaunchSourceLogger.copyLaunchContext(view, Intent())))
        assertFalse(LaunchSourceLogger.copyLaunchContext(view, Intent()).hasExtra("path"))
        // A message id containing a control character does not count as a push.
        val control = Intent().putExtra("google.message_id", "m\n1")
        assertEquals("unknown", LaunchSourceLogger.resolveSource(control))
        val launcher = LaunchSourceLogger.copyLaunchContext(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), Intent(),
        )
        assertEquals("launcher", LaunchSourceLogger.resolveSource(launcher))
        // ACTION_VIEW with an https data URI resolves to deeplink.
        assertEquals("deeplink", LaunchSourceLogger.resolveSource(Intent(Intent.ACTION_VIEW, Uri.parse("https://x.example"))))
    }
}

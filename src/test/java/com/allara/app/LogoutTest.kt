/*
 * Drives MainActivity's logout under Robolectric against a DeviceBackend, starting either from a
 * "logout" message on the AndroidPostMessage JavaScript bridge or from a logout result sent back
 * by PinActivity, which loads the web logout page. Each test first opens a device session through
 * FcmTokenSender, so the backend holds an entry for the current device id. It then fires the
 * logout and moves the main looper forward with idle. assertLoggedOut is the shared end check:
 * exactly one WelcomeActivity start with clear-task flags, a new device id, no saved PIN, and a
 * backend delete for the old id only.
 */
package com.allara.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import com.allara.stubs.DeviceBackend
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LogoutTest {

    /**
     * Application context through which PIN, device id and deployment config are saved and read by
     * both the test and the activity.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun webLogoutMessageEndsBackendSessionAndOpensWelcomeOnce() {
        // use closes the backend when the block ends, including when an assertion throws.
        DeviceBackend(0).use { backend ->
            val activity = launch(backend)
            val oldId = openSession(backend)
            // The PIN is saved only after launch, so MainActivity does not open PinActivity at
            // start; startPinLogout takes that path instead.
            PinManager.savePin(context, "1234")
            CookieManager.getInstance().setCookie(backend.baseUrl(), "sid=abc")
            val bridge = shadowOf(activity.webView).getJavascriptInterface("AndroidPostMessage") as PostMessageHandler

            // Two messages back to back and a third after the first has run must still lead to one
            // WelcomeActivity start and one session delete.
            bridge.postMessage("""{"action":"logout"}""")
            bridge.postMessage("""{"action":"logout"}""")
            // Moves the looper clock 600 ms so delayed logout work also runs.
            idle(600)
            bridge.postMessage("""{"action":"logout"}""")
            idle(600)

            // lastEvaluatedJavascript keeps only the most recent script, so the localStorage clear
            // must be the last script evaluated.
            assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("localStorage.clear()"))
            // Null means no cookie is left for the backend URL.
            assertNull(CookieManager.getInstance().getCookie(backend.baseUrl()))
            assertLoggedOut(activity, backend, oldId)
        }
    }

    @Test
    fun pinLogoutLoadsWebLogoutPageAndFinishesAfterItsTimeout() {
        DeviceBackend(0).use { backend ->
            val (activity, oldId) = startPinLogout(backend)
            // Right after the PIN screen's logout result, the logout page is loading with the
            // WebView transparent and the loading overlay up.
            val logoutUrl = "${backend.baseUrl()}/mobile/logout"
            assertEquals(logoutUrl, shadowOf(activity.webView).lastLoadedUrl)
            assertEquals(0f, activity.webView.alpha)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadingOverlay).visibility)

            val client = shadowOf(activity.webView).webViewClient
            client.onPageStarted(activity.webView, logoutUrl, null)
            client.onPageFinished(activity.webView, logoutUrl)
            // The finish waits on a timer after onPageFinished: the activity is still open at 3400
            // ms and finished by 4100 ms, so the timeout lies between the two.
            idle(3400)
            assertFalse(activity.isFinishing)
            idle(700)
            // A late error after the finish starts no second logout.
            client.onReceivedError(activity.webView, navigation(logoutUrl), null)
            idle(1000)
            assertLoggedOut(activity, backend, oldId)
        }
    }

    @Test
    fun pinLogoutFinishesOnceOnWhicheverTriggerComesFirst() {
        // Each trigger is one way the logout page can end: a device/session request, a login
        // redirect that the client takes over (shouldOverrideUrlLoading returns true), a load
        // error, or webReady after the page finished. Any one of them alone must finish the
        // activity within 2100 ms.
        val triggers = mapOf<String, (MainActivity, String) -> Unit>(
            "device/session request" to { a, base ->
                shadowOf(a.webView).webViewClient.shouldInterceptRequest(a.webView, navigation("$base/device/session"))
            },
            "plain login redirect" to { a, base ->
                assertTrue(shadowOf(a.webView).webViewClient.shouldOverrideUrlLoading(a.webView, navigation("$base/auth/login/")))
            },
            "load error" to { a, base ->
                shadowOf(a.webView).webViewClient.onReceivedError(a.webView, navigation("$base/mobile/logout"), null)
            },
            "webReady after logout page" to { a, base ->
                shadowOf(a.webView).webViewClient.onPageFinished(a.webView, "$base/mobile/logout")
                (shadowOf(a.webView).getJavascriptInterface("AndroidPostMessage") as PostMessageHandler)
                    .postMessage("""{"action":"webReady"}""")
            },
        )
        for ((name, trigger) in triggers) {
            // A fresh backend and activity for each trigger keep one run's sessions and delete
            // records out of the next run.
            DeviceBackend(0).use { backend ->
                val (activity, oldId) = startPinLogout(backend)
                trigger(activity, backend.baseUrl())
                idle(2100)
                assertTrue(name, activity.isFinishing)
                // Later triggers find nothing pending.
                val client = shadowOf(activity.webView).webViewClient
                // Firing the other triggers after the finish and then idling 4000 ms checks that
                // no second welcome start or delete follows.
                client.onReceivedError(activity.webView, navigation("${backend.baseUrl()}/mobile/logout"), null)
                client.shouldInterceptRequest(activity.webView, navigation("${backend.baseUrl()}/device/session"))
                idle(4000)
                assertLoggedOut(activity, backend, oldId)
            }
        }
    }

    @Test
    fun emptyOrMalformedBaseUrlSkipsSessionDeleteButLogsOutLocally() {
        // Neither the empty URL nor one with port 99999, above the 65535 maximum, gives a usable
        // base URL. The session delete is skipped and logged under DEVICE_SESSION_API, while the
        // local logout still runs.
        for (qaUrl in listOf("", "http://127.0.0.1:99999/mobile/login")) {
            // Clearing the logs for each URL makes sure the skip message found belongs to this
            // run.
            ShadowLog.clear()
            ConfigManager.saveDevDeployment(context, ConfigManager.DEPLOYMENT_QA, qaUrl)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val oldId = DeviceManager.getDeviceId(context)
            PinManager.savePin(context, "1234")

            (shadowOf(activity.webView).getJavascriptInterface("AndroidPostMessage") as PostMessageHandler)
                .postMessage("""{"action":"logout"}""")
            idle(600)

            assertTrue(qaUrl, ShadowLog.getLogsForTag("DEVICE_SESSION_API").any { it.msg.contains("skip deleting device session") })
            // Null skips the backend checks, since no backend runs here.
            assertLoggedOut(activity, null, oldId)
        }
    }

    /**
     * The QA deployment must point at the backend before the activity is built, so MainActivity
     * reads it on setup.
     */
    private fun launch(backend: DeviceBackend): MainActivity {
        ConfigManager.saveDevDeployment(context, ConfigManager.DEPLOYMENT_QA, "${backend.baseUrl()}/mobile/login")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** A PIN at launch opens PinActivity, whose "logout" result starts the web logout. */
    private fun startPinLogout(backend: DeviceBackend): Pair<MainActivity, String> {
        PinManager.savePin(context, "1234")
        val activity = launch(backend)
        val oldId = openSession(backend)
        val pinScreen = shadowOf(activity).nextStartedActivity
        assertEquals(PinActivity::class.java.name, pinScreen.component?.className)
        // The result arrives as cancelled with the logout extra, and the rest of each pin test
        // depends on this pair starting the logout.
        shadowOf(activity).receiveResult(pinScreen, Activity.RESULT_CANCELED, Intent().putExtra("logout", true))
        // idle(0) runs only work already due, so the logout page load is issued but no timer has
        // advanced.
        idle(0)
        return activity to oldId
    }

    /** The app's own token send opens the device session on the replacement. */
    private fun openSession(backend: DeviceBackend): String {
        FcmTokenSender.send(context, backend.baseUrl(), "push-token")
        val id = DeviceManager.getDeviceId(context)
        // The session appears on the backend outside the main looper, so it is polled with await,
        // not idle.
        await { backend.sessions.containsKey(id) }
        return id
    }

    private fun assertLoggedOut(activity: MainActivity, backend: DeviceBackend?, oldId: String) {
        // nextStartedActivity removes the intent it returns, so the null check below proves
        // WelcomeActivity was started once.
        val welcome = shadowOf(activity).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, welcome.component?.className)
        // Both flags are masked out of the intent's flags, so other flags may be set too; the
        // start must clear the task under a new one.
        val clearTask = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        assertEquals(clearTask, welcome.flags and clearTask)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)
        assertNotEquals(oldId, DeviceManager.getDeviceId(context))
        assertFalse(PinManager.hasPin(context))
        if (backend != null) {
            // The delete reaches the backend asynchronously, so it is waited for first. A key set
            // of exactly the old id means no other id was deleted.
            await { !backend.sessions.containsKey(oldId) }
            assertEquals(setOf(oldId), backend.deleteCookies.keys)
        }
    }

    /**
     * Moves the main looper's virtual clock by ms and runs everything due by then, delayed posts
     * included.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls every 20 ms on the test thread and fails with IllegalStateException after 5 s of
     * wall-clock time; it never moves the main looper.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "backend state not reached in 5 s" }
            Thread.sleep(20)
        }
    }
}

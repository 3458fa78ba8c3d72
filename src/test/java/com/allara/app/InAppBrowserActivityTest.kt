/*
 * Robolectric tests of InAppBrowserActivity and InAppBrowserPolicy. Each browser test opens an
 * entry URL together with the app's own URL. It then calls the WebView client's callbacks by hand
 * with requests from navigation, and checks the error overlay, started activities, reloads and
 * finishing. The policy test covers three things: which entry URLs map to a service, which
 * navigations stay inside it, and what counts as the app's origin.
 */
package com.allara.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A request as WebView hands it to its client's callbacks. */
internal fun navigation(url: String, gesture: Boolean = false, mainFrame: Boolean = true) =
    object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        // Never a redirect and always GET, so callers vary only the URL, the gesture flag and the
        // main-frame flag.
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

@RunWith(RobolectricTestRunner::class)
class InAppBrowserActivityTest {
    /**
     * Given to every browser as the app's own URL, and isSameOrigin is checked against it below.
     */
    private val appUrl = "https://app.allara.example/mobile/login"

    /**
     * setup runs create, start and resume, so the WebView has already loaded its entry URL, or the
     * activity has already finished.
     */
    private fun open(url: String): Activity = Robolectric.buildActivity(
        InAppBrowserActivity::class.java,
        InAppBrowserActivity.createIntent(ApplicationProvider.getApplicationContext(), url, appUrl),
    ).setup().get()

    /**
     * The WebView is the container's first child. After a Retry that rebuilds it, this must be
     * read again to get the new view.
     */
    private fun Activity.browser(): WebView =
        findViewById<FrameLayout>(R.id.inAppBrowserContainer).getChildAt(0) as WebView

    /**
     * Null while the overlay is hidden and its message otherwise, so a single value checks both
     * visibility and text.
     */
    private fun Activity.errorShown(): String? =
        if (findViewById<View>(R.id.inAppBrowserError).visibility == View.VISIBLE) {
            findViewById<TextView>(R.id.inAppBrowserErrorMessage).text.toString()
        } else null

    @Test
    fun serviceStaysInsideItsDomainsAndCloses() {
        val activity = open("https://smz.tbank.ru/start")
        val web = activity.browser()
        val client = shadowOf(web).webViewClient
        // The entry URL loads as given, and the header shows the service's title, its logo and the
        // entry host.
        assertEquals("https://smz.tbank.ru/start", shadowOf(web).lastLoadedUrl)
        assertEquals("Т-Банк", activity.findViewById<TextView>(R.id.inAppBrowserTitle).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.inAppBrowserLogo).visibility)
        assertEquals("smz.tbank.ru", activity.findViewById<TextView>(R.id.inAppBrowserDomain).text.toString())

        // False lets the WebView load the page itself, because a subdomain of the service stays
        // inside.
        assertFalse(client.shouldOverrideUrlLoading(web, navigation("https://id.tbank.ru/auth")))
        assertNull(activity.errorShown())

        val blocked = activity.getString(R.string.in_app_browser_navigation_blocked)
        // True cancels the load, and the overlay shows the blocked message.
        assertTrue(client.shouldOverrideUrlLoading(web, navigation("https://evil.example/")))
        assertEquals(blocked, activity.errorShown())
        // Loads that skip shouldOverrideUrlLoading are checked again when they start.
        client.onPageStarted(web, "https://id.tbank.ru/next", null)
        // An allowed page start also hides the overlay left by the earlier block.
        assertNull(activity.errorShown())
        client.onPageStarted(web, "https://evil.example/", null)
        assertEquals(blocked, activity.errorShown())

        // tel/mailto: blocked without a tap, handed to the dialer/mail app on one.
        assertTrue(client.shouldOverrideUrlLoading(web, navigation("tel:+70000000000")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(web, navigation("mailto:a@b.example", gesture = true)))
        val started = shadowOf(activity).nextStartedActivity
        // A tapped mailto link leaves as a VIEW intent with the URI unchanged.
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("mailto:a@b.example", started.dataString)

        activity.findViewById<View>(R.id.inAppBrowserClose).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun retryAndBack() {
        val activity = open("https://lknpd.nalog.ru/")
        // This service has no logo, so the logo view is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.inAppBrowserLogo).visibility)
        val web = activity.browser()
        val client = shadowOf(web).webViewClient

        // A failed main document shows the overlay; Retry reloads the page.
        client.onReceivedError(web, navigation("https://lknpd.nalog.ru/"), null)
        assertEquals(activity.getString(R.string.web_error_load_failed), activity.errorShown())
        activity.findViewById<View>(R.id.inAppBrowserRetry).performClick()
        assertNull(activity.errorShown())
        // The counter shows that the same WebView was reloaded once rather than replaced.
        assertEquals(1, shadowOf(web).reloadInvocations)

        // After a renderer crash Retry builds a new view and loads the entry page again.
        assertTrue(client.onRenderProcessGone(web, null))
        activity.findViewById<View>(R.id.inAppBrowserRetry).performClick()
        val fresh = activity.browser()
        assertNotSame(web, fresh)
        assertEquals("https://lknpd.nalog.ru/", shadowOf(fresh).lastLoadedUrl)

        // Back walks the history first, then closes.
        shadowOf(fresh).setCanGoBack(true)
        activity.findViewById<View>(R.id.inAppBrowserBack).performClick()
        assertEquals(1, shadowOf(fresh).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(fresh).setCanGoBack(false)
        (activity as InAppBrowserActivity).onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun policyRules() {
        val p = InAppBrowserPolicy
        // Entry hosts are exact (gosuslugi.ru also takes subdomains), https on 443 only.
        assertEquals(InAppBrowserPolicy.Service.TBANK, p.serviceForEntryUrl("https://SMZ.tbank.ru:443/x"))
        assertEquals(InAppBrowserPolicy.Service.GOSUSLUGI, p.serviceForEntryUrl("https://esia.gosuslugi.ru/"))
        // The bare parent domain, plain http, another port and a user-info part are all refused.
        // The URL is the assertion message, so a failure names it.
        for (url in listOf("https://tbank.ru/", "http://smz.tbank.ru/", "https://smz.tbank.ru:8443/", "https://u@smz.tbank.ru/")) {
            assertNull(url, p.serviceForEntryUrl(url))
        }
        // Navigation: the domain or its subdomains, never look-alikes.
        val alfa = InAppBrowserPolicy.Service.ALFA
        assertTrue(p.isAllowedNavigation("https://online.alfabank.ru/a", alfa))
        // Look-alikes are refused, both a host that merely ends with the domain's letters and one
        // that only starts with the domain.
        assertFalse(p.isAllowedNavigation("https://evilalfabank.ru/", alfa))
        assertFalse(p.isAllowedNavigation("https://alfabank.ru.evil.example/", alfa))
        // The app's origin: same host over https only.
        assertTrue(p.isSameOrigin("https://APP.allara.example/x", appUrl))
        assertFalse(p.isSameOrigin("http://app.allara.example/x", appUrl))
        // An unknown entry URL closes the browser at once.
        assertTrue(open("https://example.org/").isFinishing)
    }
}

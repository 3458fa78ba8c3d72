/*
 * Checks that the vpnBanner view in WelcomeActivity and MainActivity follows the VPN state
 * reported through ConnectivityManager, that pressing vpnBannerClose hides it in every activity
 * for the rest of the process, and that MainActivity's WebView exposes isManaged to pages. The
 * tests imitate the system by adding a VPN-transport network to Robolectric's shadow and calling
 * each registered callback by hand. They then drain the main looper so any posted UI work has run
 * before asserting. VpnBannerSession.dismissed is shared state, so it is reset around every test.
 */
package com.allara.app

import android.app.Activity
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class VpnBannerTest {

    private val connectivity = shadowOf(
        ApplicationProvider.getApplicationContext<android.app.Application>()
            .getSystemService(ConnectivityManager::class.java)
    )

    @Before
    @After
    fun resetDismissal() {
        // Runs before and after each test, so a close in one test cannot hide the banner in the
        // next.
        VpnBannerSession.dismissed = false
    }

    /** Brings a VPN network up and tells every registered callback, as the system would. */
    private fun vpnUp(): Network {
        val vpn = ShadowNetwork.newInstance(77)
        connectivity.addNetwork(vpn, null)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        connectivity.setNetworkCapabilities(vpn, capabilities)
        // toList copies the callbacks first, so a callback that registers or unregisters while
        // being called cannot break the iteration.
        connectivity.networkCallbacks.toList().forEach { it.onAvailable(vpn) }
        idle()
        return vpn
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun banner(activity: Activity) = activity.findViewById<View>(R.id.vpnBanner).visibility

    @Test
    fun bannerShowsWhileVpnIsUpOnWelcomeAndMain() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        assertEquals(View.GONE, banner(welcome))
        vpnUp()
        assertEquals(View.VISIBLE, banner(welcome))
        // MainActivity started while the VPN is already up shows it from the start.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, banner(main))
    }

    @Test
    fun bannerHidesWhenVpnGoes() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val vpn = vpnUp()
        assertEquals(View.VISIBLE, banner(welcome))
        // The system reports the loss while the network may still be listed.
        connectivity.networkCallbacks.toList().forEach { it.onLost(vpn) }
        idle()
        assertEquals(View.GONE, banner(welcome))
    }

    @Test
    fun closeHidesBannerInEveryActivityForTheProcess() {
        vpnUp()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, banner(main))
        welcome.findViewById<View>(R.id.vpnBannerClose).performClick()
        assertEquals(View.GONE, banner(welcome))
        // The other activity's banner hides on its next refresh, and a new one never shows it.
        vpnUp()
        assertEquals(View.GONE, banner(main))
        val later = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        assertEquals(View.GONE, banner(later))
    }

    @Test
    fun pageAsksIsManagedThroughTheRegisteredInterface() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The WebView is the first child of the webView container, not the container itself.
        val webView = main.findViewById<FrameLayout>(R.id.webView).getChildAt(0) as WebView
        val capability = shadowOf(webView).getJavascriptInterface("KonsolVpnBanner")
        // A page reaches only methods annotated @JavascriptInterface.
        val isManaged = capability.javaClass.getMethod("isManaged")
        assertTrue(isManaged.isAnnotationPresent(JavascriptInterface::class.java))
        assertEquals(true, isManaged.invoke(capability))
    }
}

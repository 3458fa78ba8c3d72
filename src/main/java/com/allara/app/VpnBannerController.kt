/*
 * Wraps the activity's current content view in a vertical layout topped by a dismissible VPN
 * banner, and shows the banner only while a VPN network exists. The banner is installed during
 * construction, so the activity's content must already be set by then. start registers a network
 * callback and refreshes at once, and stop unregisters it. The started flag turns repeat calls to
 * either into no-ops.
 */
package com.allara.app

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

class VpnBannerController(private val activity: Activity) {
  private val connectivityManager =
    activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  private val banner = installBanner()
  private var started = false

  @Suppress("TooGenericExceptionCaught")
  private val networkCallback = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = refresh()
    // The lost network is excluded from the check so it is not counted as still active.
    override fun onLost(network: Network) = refresh(excludedNetwork = network)
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = refresh()
  }

  fun start() {
    if (started) return
    started = true
    // A failed registration is ignored, and the banner then shows only the state found by this
    // first refresh.
    runCatching { connectivityManager.registerNetworkCallback(VpnStateMonitor.networkRequest(), networkCallback) }
    refresh()
  }

  fun stop() {
    if (!started) return
    started = false
    runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }
  }

  private fun refresh(excludedNetwork: Network? = null) {
    activity.runOnUiThread {
      // Callbacks may arrive after stop or while the activity is being torn down, so they are
      // dropped here.
      if (!started || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
      val visible = !VpnBannerSession.dismissed &&
        VpnStateMonitor.isVpnActive(activity, excludedNetwork)
      banner.visibility = if (visible) View.VISIBLE else View.GONE
    }
  }

  private fun installBanner(): View {
    val content = activity.findViewById<FrameLayout>(android.R.id.content)
    // Only the first child is moved; below it gets zero height and weight 1, so it fills whatever
    // space the banner leaves.
    val contentChild = content.getChildAt(0)
    content.removeView(contentChild)

    val root = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundResource(R.color.token_background)
    }
    val bannerView = LayoutInflater.from(activity).inflate(R.layout.view_vpn_banner, root, false)

    // Tint the themed banner chrome from design-token colours.
    val primary = ContextCompat.getColor(activity, R.color.token_primary)
    val background = ContextCompat.getColor(activity, R.color.token_background)
    // mutate keeps this tint from reaching other views that share the same background drawable.
    val chrome = bannerView.background.mutate() as GradientDrawable
    chrome.setColor(ColorUtils.blendARGB(background, primary, 0.08f))
    // One density pixel, truncated: density 2.75 gives 2 px, and the width is never less than 1.
    val strokeWidth = activity.resources.displayMetrics.density.toInt().coerceAtLeast(1)
    chrome.setStroke(strokeWidth, ColorUtils.blendARGB(background, primary, 0.20f))

    bannerView.visibility = View.GONE
    bannerView.findViewById<View>(R.id.vpnBannerClose).setOnClickListener {
      // The process-wide flag keeps later refreshes from showing the banner again.
      VpnBannerSession.dismissed = true
      bannerView.visibility = View.GONE
    }

    root.addView(bannerView)
    root.addView(contentChild, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      0,
      1f,
    ))
    content.addView(root, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT,
    ))
    return bannerView
  }

}

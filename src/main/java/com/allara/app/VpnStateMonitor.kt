/*
 * Answers whether any network other than an optional excluded one carries the VPN transport, and
 * builds the request used to listen for VPN network changes.
 */
package com.allara.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

object VpnStateMonitor {
  fun isVpnActive(context: Context, excludedNetwork: Network? = null): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    @Suppress("TooGenericExceptionCaught")
    return runCatching {
      // Networks with null capabilities do not count, and any exception while scanning yields
      // false.
      manager.allNetworks.any { network ->
        network != excludedNetwork &&
          manager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
      }
    }.getOrDefault(false)
  }

  internal fun networkRequest(): NetworkRequest =
    NetworkRequest.Builder()
      // Requests carry NOT_VPN by default; drop it so VPN networks can match.
      .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
      .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
      .build()
}

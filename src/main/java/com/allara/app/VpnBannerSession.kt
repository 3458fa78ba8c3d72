/*
 * Holds a process-wide flag recording that the VPN banner was dismissed.
 */
package com.allara.app

object VpnBannerSession {
  @Volatile
  var dismissed: Boolean = false
}

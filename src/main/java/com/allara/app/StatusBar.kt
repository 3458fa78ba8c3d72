/*
 * Paints the calling activity's status bar white and sets whether its icons are drawn dark for
 * contrast.
 */
package com.allara.app

import android.app.Activity
import android.graphics.Color
import androidx.core.view.WindowCompat

/**
 * A white status bar; darkIcons keeps its icons readable on it.
 */
fun Activity.setupWhiteStatusBar(darkIcons: Boolean = true) {
    window.statusBarColor = Color.WHITE
    WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = darkIcons
}

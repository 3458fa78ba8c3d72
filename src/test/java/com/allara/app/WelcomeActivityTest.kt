/*
 * Checks that the launcher activity starts without finishing and shows its login button. It also
 * checks that resource ids compiled into R, both the app's own and androidx.fragment's, still
 * resolve to the names and types they were generated for.
 */
package com.allara.app

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {

    @Test
    fun launcherShowsWelcomeScreenWithLoginButton() {
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        assertFalse(activity.isFinishing)
        val loginButton = activity.findViewById<Button>(R.id.loginButton)
        assertEquals("Войти", loginButton.text.toString())
    }

    @Test
    fun committedResourceIdsNameTheirResources() {
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val resources = activity.resources
        // getResourceEntryName throws Resources.NotFoundException for an id the resource table
        // lacks, so a stale id fails here with an exception rather than a failed assertion.
        assertEquals("app_name", resources.getResourceEntryName(R.string.app_name))
        assertEquals("loginButton", resources.getResourceEntryName(R.id.loginButton))
        assertEquals("AppTheme", resources.getResourceEntryName(R.style.AppTheme))
        assertEquals(
            "fragment_fast_out_extra_slow_in",
            resources.getResourceEntryName(androidx.fragment.R.anim.fragment_fast_out_extra_slow_in),
        )
        // getResourceTypeName gives the type part of the name: anim here, and attr below.
        assertEquals("anim", resources.getResourceTypeName(androidx.fragment.R.anim.fragment_fast_out_extra_slow_in))
        assertEquals("alpha", resources.getResourceEntryName(androidx.fragment.R.attr.alpha))
        assertEquals("attr", resources.getResourceTypeName(androidx.fragment.R.attr.alpha))
    }
}

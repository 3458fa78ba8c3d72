/*
 * Order matters: the deployment is saved before the activity is created, and the server, opened
 * with use, stays up until the PNG is written and the line is printed, then stops.
 */
package com.allara.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import com.allara.stubs.DeviceBackend
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of the test run): the backend replacement on 127.0.0.1,
 * the saved deployment pointing the app at it, then the launcher activity, drawn to
 * target/start/welcome.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        // Port 0 lets the system pick a free port; baseUrl reads the port actually bound, and use
        // calls close, which stops the server.
        DeviceBackend(0).use { backend ->
            ConfigManager.saveDevDeployment(
                ApplicationProvider.getApplicationContext(),
                ConfigManager.DEPLOYMENT_QA,
                "${backend.baseUrl()}/mobile/login",
            )
            val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
            val root = activity.window.decorView
            // The qualifier gives a 720×1280 pixel screen (360×640dp at xhdpi's 2x density);
            // createBitmap throws if the laid-out width or height is 0.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/start/welcome.png")
            png.parentFile!!.mkdirs()
            png.outputStream().use { assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
            println("${activity.javaClass.simpleName} against ${ConfigManager.loadConfig(activity).webViewUrl}: ${png.absolutePath}")
        }
    }
}

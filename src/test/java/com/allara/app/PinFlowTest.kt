/*
 * Robolectric tests of the PIN flow across WelcomeActivity, DevDeploymentActivity, MainActivity
 * and PinActivity. They cover routing at launch, PIN setup and entry, the exit dialog, biometric
 * unlock, the timeout on return, and migration of a PIN from an older app's storage. Tests drive
 * the keypad by clicking buttons, read outcomes from shadows of started intents and result
 * intents, and then feed those results back to MainActivity with receiveResult. Each test first
 * writes the PinManager or preference state it needs, such as a saved PIN, a user name or a
 * backdated exit time.
 */
package com.allara.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.database.sqlite.SQLiteDatabase
import android.hardware.biometrics.BiometricManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PinFlowTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * idleFor advances the main looper clock by ms and runs the tasks due by then, so steps posted
     * with a delay can be reached.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun startMain(intent: Intent = Intent(context, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun startPin(mode: String): ActivityController<PinActivity> =
        Robolectric.buildActivity(PinActivity::class.java, Intent(context, PinActivity::class.java).putExtra("mode", mode)).setup()

    /**
     * Finds the keypad buttons btn0 to btn9 by resource name and clicks one for each digit, in
     * order.
     */
    private fun type(activity: PinActivity, digits: String) {
        for (digit in digits) {
            activity.findViewById<View>(activity.resources.getIdentifier("btn$digit", "id", activity.packageName)).performClick()
        }
    }

    /**
     * Counts the dots tinted token_primary, which is the tint of a filled dot. For example, after
     * typing two digits and deleting one, the count is 1.
     */
    private fun filledDots(activity: PinActivity): Int =
        listOf(R.id.pinDot1, R.id.pinDot2, R.id.pinDot3, R.id.pinDot4).count {
            activity.findViewById<View>(it).backgroundTintList!!.defaultColor == ContextCompat.getColor(activity, R.color.token_primary)
        }

    @Test
    fun welcomeRoutesByPinAndDeployment() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        welcome.findViewById<View>(R.id.loginButton).performClick()
        // With no saved PIN, the login button leads to MainActivity and the welcome screen
        // finishes.
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        assertTrue(welcome.isFinishing)

        PinManager.savePin(context, "1234")
        // With a saved PIN, the welcome screen forwards at once without a click, and MainActivity
        // then opens PinActivity in enter mode.
        val withPin = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val mainIntent = shadowOf(withPin).nextStartedActivity
        assertEquals(MainActivity::class.java.name, mainIntent.component!!.className)
        assertTrue(withPin.isFinishing)
        val pinIntent = shadowOf(startMain(mainIntent).get()).nextStartedActivity
        assertEquals(PinActivity::class.java.name, pinIntent.component!!.className)
        assertEquals("enter", pinIntent.getStringExtra("mode"))

        // With FLAG_DEBUGGABLE set, WelcomeActivity first sends a build with no saved deployment
        // to DevDeploymentActivity.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val devBuild = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        assertEquals(DevDeploymentActivity::class.java.name, shadowOf(devBuild).nextStartedActivity.component!!.className)
    }

    @Test
    fun devDeploymentSavesOnlyAValidChoice() {
        val activity = Robolectric.buildActivity(DevDeploymentActivity::class.java).setup().get()
        val qaUrlContainer = activity.findViewById<View>(R.id.qaUrlContainer)
        // The QA URL field stays hidden until the QA option is picked.
        assertEquals(View.GONE, qaUrlContainer.visibility)
        activity.findViewById<View>(R.id.qaOption).performClick()
        assertEquals(View.VISIBLE, qaUrlContainer.visibility)

        val qaUrlInput = activity.findViewById<EditText>(R.id.qaUrlInput)
        // Empty text and text without a scheme each show qa_url_error, save nothing and keep the
        // screen open.
        for (bad in listOf("", "qa.test.example")) {
            qaUrlInput.setText(bad)
            activity.findViewById<View>(R.id.saveButton).performClick()
            assertEquals(activity.getString(R.string.qa_url_error), qaUrlInput.error.toString())
            assertFalse(ConfigManager.hasSavedDevDeployment(activity))
            assertFalse(activity.isFinishing)
        }

        qaUrlInput.setText("https://qa.test.example/mobile/login")
        activity.findViewById<View>(R.id.saveButton).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(WelcomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The saved config pairs the start URL with its origin, and the next MainActivity start
        // loads that URL.
        assertEquals(AppConfig("https://qa.test.example/mobile/login", "https://qa.test.example"), ConfigManager.loadConfig(context))
        val main = startMain().get()
        assertEquals("https://qa.test.example/mobile/login", shadowOf(main.webView).lastLoadedUrl)
    }

    @Test
    fun pageReportsUserThenPinIsSetUpTwiceAndSaved() {
        val main = startMain().get()
        // Page messages arrive through the AndroidPostMessage JavaScript interface.
        val bridge = shadowOf(main.webView).getJavascriptInterface("AndroidPostMessage") as PostMessageHandler
        // Here the payload is a JSON string holding user_name, not a nested object.
        bridge.postMessage("""{"action":"user_name","payload":"{\"user_name\":\"Анна\"}"}""")
        bridge.postMessage("""{"action":"authorized"}""")
        idle()
        assertEquals("Анна", PinManager.getUserName(context))
        // authorized marks PIN setup as in progress and opens PinActivity in installation mode.
        assertTrue(PinManager.isPinSetupInProgress(context))
        val pinIntent = shadowOf(main).nextStartedActivity
        assertEquals("installation", pinIntent.getStringExtra("mode"))
        assertNull("authorized after user_name opens no second PIN screen", shadowOf(main).nextStartedActivity)

        val pin = Robolectric.buildActivity(PinActivity::class.java, pinIntent).setup().get()
        val title = pin.findViewById<TextView>(R.id.titleText)
        assertEquals(pin.getString(R.string.pin_title_installation), title.text)
        // The first four digits move the screen to the repeat step. A mismatched repeat resets it
        // to the installation title and saves nothing.
        type(pin, "1234")
        assertEquals(pin.getString(R.string.pin_title_repeat), title.text)
        type(pin, "1235")
        assertEquals("PIN-коды не совпадают", ShadowToast.getTextOfLatestToast())
        assertEquals(pin.getString(R.string.pin_title_installation), title.text)
        assertFalse(PinManager.hasPin(context))
        // Eight digits make a full round: 1234 is entered, then repeated as 1234. They match, so
        // the PIN is saved and the activity finishes with pin_saved.
        type(pin, "12341234")
        assertTrue(pin.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(pin).resultCode)
        assertTrue(shadowOf(pin).resultIntent.getBooleanExtra("pin_saved", false))
        assertTrue(PinManager.isPinCorrect(context, "1234"))
        assertFalse(PinManager.isPinSetupInProgress(context))

        // MainActivity goes on: content stays loaded and the notification permission is asked.
        shadowOf(main).receiveResult(pinIntent, Activity.RESULT_OK, shadowOf(pin).resultIntent)
        // The permission request is expected only after both delays, 300 ms and then 120 ms, have
        // run.
        idle(300)
        idle(120)
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(main).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun enteringThePinChecksItAndCancellingClosesTheApp() {
        PinManager.savePin(context, "2580")
        PinManager.saveUserName(context, "Анна")
        val pin = startPin("enter").get()
        // The title of enter mode includes the saved user name.
        assertEquals("Анна, введите PIN-код", pin.findViewById<TextView>(R.id.titleText).text)
        // A wrong PIN shows a toast, empties the dots and leaves the screen open.
        type(pin, "2581")
        assertEquals("Неверный PIN-код", ShadowToast.getTextOfLatestToast())
        assertEquals(0, filledDots(pin))
        assertFalse(pin.isFinishing)
        // Two digits followed by delete leave one filled dot. Typing 580 afterwards completes
        // 2580.
        type(pin, "25")
        pin.findViewById<View>(R.id.btnDelete).performClick()
        assertEquals(1, filledDots(pin))
        type(pin, "580")
        assertEquals(Activity.RESULT_OK, shadowOf(pin).resultCode)
        assertEquals("pin", shadowOf(pin).resultIntent.getStringExtra("auth_method"))

        val controller = startMain()
        val main = controller.get()
        val pinIntent = shadowOf(main).nextStartedActivity
        // A cancelled PIN result, followed by a resume, finishes MainActivity.
        shadowOf(main).receiveResult(pinIntent, Activity.RESULT_CANCELED, null)
        controller.pause().resume()
        assertTrue(main.isFinishing)
    }

    @Test
    fun returningAfterThePinTimeoutAsksForThePinAgain() {
        // Names RecordingFeature as the native module, so NativeFeatureLoader.returnToApp has a
        // module when the activity comes back.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("com.allara.app.NATIVE_FEATURE_EXTENSION", RecordingFeature::class.java.name) }
        PinManager.savePin(context, "2580")
        val controller = startMain()
        val main = controller.get()
        // Passing the PIN first means MainActivity has its content loaded before it is left.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_OK, Intent())
        idle(300)
        controller.pause()
        NativeFeatureLoader.returnToApp(context)
        // newIntent hands over the return intent before resume. Within the timeout, no PIN screen
        // is started.
        controller.newIntent(shadowOf(main.application).nextStartedActivity).resume()
        assertNull("within the timeout the page stays", shadowOf(main).nextStartedActivity)

        // Left six minutes ago (the clock of System.currentTimeMillis doesn't move under Robolectric).
        controller.pause()
        // Backdates last_exit_time in the pin preferences by six minutes, which the test expects
        // to be past the timeout.
        context.getSharedPreferences("pin", Context.MODE_PRIVATE).edit()
            .putLong("last_exit_time", System.currentTimeMillis() - 6 * 60_000).commit()
        NativeFeatureLoader.returnToApp(context)
        controller.newIntent(shadowOf(main.application).nextStartedActivity).resume()
        assertEquals("enter", shadowOf(main).nextStartedActivity.getStringExtra("mode"))
    }

    @Test
    fun exitConfirmationReturnsLogoutWhichMainTurnsIntoWebLogout() {
        PinManager.savePin(context, "2580")
        val pin = startPin("enter").get()
        pin.findViewById<View>(R.id.btnExit).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Cancel only closes the dialog; the PIN screen stays open.
        dialog.findViewById<View>(R.id.btnCancel).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(pin.isFinishing)
        pin.findViewById<View>(R.id.btnExit).performClick()
        // Confirming finishes the screen with RESULT_CANCELED and the logout extra set to true.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirmExit).performClick()
        assertTrue(pin.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pin).resultCode)
        assertTrue(shadowOf(pin).resultIntent.getBooleanExtra("logout", false))

        val main = startMain().get()
        // MainActivity turns the logout result into loading the logout URL with the WebView hidden
        // (alpha 0), instead of finishing.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_CANCELED, shadowOf(pin).resultIntent)
        idle()
        assertEquals("https://app.allara.example/mobile/logout", shadowOf(main.webView).lastLoadedUrl)
        assertEquals(0f, main.webView.alpha)
        assertFalse(main.isFinishing)
    }

    @Test
    fun biometricUnlockReturnsBiometricAuthMethod() {
        PinManager.savePin(context, "2580")
        PinManager.setBiometricEnabled(context, true)
        // The biometric manager reports it can authenticate, so enter mode is expected to show the
        // prompt after a delay.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val pin = startPin("enter").get()
        // The prompt appears only after the looper clock has moved on, hence idle(1000) before the
        // check.
        idle(1000)
        assertEquals("biometry_prompt_shown", NativeSentryDiagnostics.lastRecordedForTests()!!.name)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle(1000)
        assertTrue(pin.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(pin).resultCode)
        assertEquals("biometric", shadowOf(pin).resultIntent.getStringExtra("auth_method"))
        assertEquals("biometry_success", NativeSentryDiagnostics.lastRecordedForTests()!!.name)
    }

    @Test
    fun pinOfTheOlderAppIsMigratedOnceFromItsDatabase() {
        // Builds the older app's database RKStorage. Its table catalystLocalStorage holds key
        // persist:authStore with a state JSON containing pincode and biometricIsUse.
        val db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("RKStorage").apply { parentFile!!.mkdirs() }, null)
        db.execSQL("CREATE TABLE catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT)")
        db.execSQL(
            "INSERT INTO catalystLocalStorage (key, value) VALUES (?, ?)",
            arrayOf("persist:authStore", """{"state":{"pincode":"1379","biometricIsUse":true}}"""),
        )
        db.close()
        val main = startMain().get()
        // The first MainActivity start migrates both the PIN and the biometric flag, then asks for
        // the PIN.
        assertTrue(PinManager.isPinCorrect(context, "1379"))
        assertTrue(PinManager.isBiometricEnabled(context))
        assertEquals("enter", shadowOf(main).nextStartedActivity.getStringExtra("mode"))

        // After the PIN is cleared, a second start must not migrate it again, even though the old
        // row is still there.
        PinManager.clearPin(context)
        startMain()
        assertFalse("migrated once", PinManager.hasPin(context))
    }

    @Test
    fun pinOfTheOlderAppIsMigratedFromSharedPrefsUnlessInvalid() {
        val olderAppPrefs = context.getSharedPreferences("RNStorage", Context.MODE_PRIVATE)
        // A five-digit PIN is refused: nothing is saved and no PIN screen opens.
        olderAppPrefs.edit().putString("authStore", """{"pincode":"13795"}""").commit()
        val refused = startMain().get()
        assertFalse(PinManager.hasPin(context))
        assertNull(shadowOf(refused).nextStartedActivity)

        // Clearing the pin preferences lets migration run again. A four-digit PIN then migrates,
        // with biometrics left off.
        context.getSharedPreferences("pin", Context.MODE_PRIVATE).edit().clear().commit()
        olderAppPrefs.edit().putString("authStore", """{"pincode":"2468"}""").commit()
        val migrated = startMain().get()
        assertEquals("enter", shadowOf(migrated).nextStartedActivity.getStringExtra("mode"))
        assertTrue(PinManager.isPinCorrect(context, "2468"))
        assertFalse(PinManager.isBiometricEnabled(context))
    }
}

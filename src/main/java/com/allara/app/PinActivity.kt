/*
 * Runs the PIN screen in one of two modes, taken from the "mode" extra with enter as the default.
 * Digit taps fill enteredPin. At four digits, onPinComplete does one of three things: keeps a
 * first new PIN and waits for the repeat, saves it once the two entries match, or checks it
 * against PinManager in enter mode. Every success ends through finishAuthenticated. The title and
 * the four dots are redrawn from mode, firstPin and enteredPin after each change. In enter mode
 * with biometrics enabled, a system prompt opens over the keypad.
 */
package com.allara.app

import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.allara.app.databinding.ActivityPinBinding

/**
 * "installation" asks for a new PIN twice and saves it; "enter" checks it, or unlocks with
 * biometrics where they are enabled. RESULT_OK carries "pin_saved" and "auth_method"; the exit
 * confirmation returns a non-OK result with "logout" = true.
 */
class PinActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPinBinding
    private lateinit var mode: String
    /**
     * Holds the digits typed so far. onDigit keeps it at most PIN_LENGTH long, and onPinComplete
     * empties it as soon as it is full.
     */
    private val enteredPin = StringBuilder()
    /** The first entry of a new PIN, waiting for its repeat. */
    private var firstPin: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPinBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupWhiteStatusBar()
        // A missing extra means enter mode, so only an explicit "installation" value starts setup.
        mode = intent.getStringExtra("mode") ?: MODE_ENTER

        // The buttons are listed in digit order, so each button's list index is the digit it
        // types.
        listOf(
            binding.btn0, binding.btn1, binding.btn2, binding.btn3, binding.btn4,
            binding.btn5, binding.btn6, binding.btn7, binding.btn8, binding.btn9,
        ).forEachIndexed { digit, button ->
            button.setOnClickListener { onDigit(digit) }
        }
        binding.btnDelete.setOnClickListener {
            // Delete on an empty entry does nothing except redraw the dots.
            if (enteredPin.isNotEmpty()) enteredPin.deleteCharAt(enteredPin.length - 1)
            updateDots()
        }
        binding.btnExit.setOnClickListener { showExitConfirmation() }
        showTitle()
        updateDots()

        // Only enter mode with the stored biometric flag opens the prompt, and the keypad is
        // already set up beneath it.
        if (mode == MODE_ENTER && PinManager.isBiometricEnabled(this)) {
            showBiometricPrompt()
        }
    }

    private fun onDigit(digit: Int) {
        // Taps beyond the last digit are ignored rather than starting a new entry.
        if (enteredPin.length >= PinManager.PIN_LENGTH) return
        enteredPin.append(digit)
        updateDots()
        if (enteredPin.length == PinManager.PIN_LENGTH) onPinComplete(enteredPin.toString())
    }

    private fun onPinComplete(pin: String) {
        // Cleared first, so the dots show empty for the next entry whatever the outcome.
        enteredPin.clear()
        if (mode == MODE_INSTALLATION) {
            val first = firstPin
            // Trace: 1234 followed by 1234 saves the PIN and finishes. 1234 followed by 1235 shows
            // the mismatch toast, and the next entry is then taken as a new first one.
            when {
                first == null -> firstPin = pin
                first == pin -> {
                    PinManager.savePin(this, pin)
                    // Setup counts as done only once the repeat matches; a mismatch leaves the
                    // in-progress flag as it was.
                    PinManager.setPinSetupInProgress(this, false)
                    finishAuthenticated(pinSaved = true, authMethod = "pin")
                    // Returning skips the redraw below, because the screen is finishing.
                    return
                }
                else -> {
                    // A mismatch starts the setup over.
                    firstPin = null
                    Toast.makeText(this, "PIN-коды не совпадают", Toast.LENGTH_SHORT).show()
                }
            }
        } else if (PinManager.isPinCorrect(this, pin)) {
            finishAuthenticated(pinSaved = false, authMethod = "pin")
            return
        } else {
            // A wrong PIN only shows a toast. The entry is already cleared and another try can
            // follow at once.
            Toast.makeText(this, "Неверный PIN-код", Toast.LENGTH_SHORT).show()
        }
        showTitle()
        updateDots()
    }

    private fun finishAuthenticated(pinSaved: Boolean, authMethod: String) {
        // pinSaved is true only on the installation path, and auth_method tells the caller whether
        // the PIN or biometrics succeeded.
        setResult(
            RESULT_OK,
            Intent().putExtra("pin_saved", pinSaved).putExtra("auth_method", authMethod),
        )
        finish()
    }

    private fun showTitle() {
        val userName = PinManager.getUserName(this)
        binding.titleText.text = when {
            // Order matters here: the repeat title must win over the installation title, and the
            // user's name appears only in enter mode.
            mode == MODE_INSTALLATION && firstPin != null -> getString(R.string.pin_title_repeat)
            mode == MODE_INSTALLATION -> getString(R.string.pin_title_installation)
            !userName.isNullOrBlank() -> getString(R.string.pin_title_enter_with_name, userName)
            else -> getString(R.string.pin_title_enter_default)
        }
    }

    private fun updateDots() {
        listOf(binding.pinDot1, binding.pinDot2, binding.pinDot3, binding.pinDot4)
            .forEachIndexed { index, dot ->
                val color = if (index < enteredPin.length) R.color.token_primary else R.color.gray_pin_indicator
                dot.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, color))
            }
    }

    private fun showExitConfirmation() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_exit_confirmation)
        dialog.findViewById<View>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btnConfirmExit).setOnClickListener {
            dialog.dismiss()
            // The caller sees RESULT_CANCELED with logout=true. Cancel only closes the dialog and
            // leaves the PIN screen as it was.
            setResult(RESULT_CANCELED, Intent().putExtra("logout", true))
            finish()
        }
        dialog.show()
    }

    private fun showBiometricPrompt() {
        // The same authenticator set serves the availability check and the prompt, so the prompt
        // appears only when that check passed.
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK
        if (BiometricManager.from(this).canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) {
            NativeSentryDiagnostics.biometricLifecycle("biometry_unavailable")
            // With no usable biometric, the keypad is the only way in, and only the diagnostic
            // event records it.
            return
        }
        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    NativeSentryDiagnostics.biometricLifecycle("biometry_success")
                    finishAuthenticated(pinSaved = false, authMethod = "biometric")
                }

                override fun onAuthenticationFailed() {
                    // This is a single unrecognised attempt; the system prompt stays open for
                    // another try, so nothing changes here.
                    NativeSentryDiagnostics.biometricLifecycle("biometry_attempt_failed")
                }

                // The PIN keypad stays for any error, the user's cancel included.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    val cancelled = errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                        errorCode == BiometricPrompt.ERROR_USER_CANCELED
                    NativeSentryDiagnostics.biometricLifecycle(
                        if (cancelled) "biometry_cancelled" else "biometry_error",
                        errorCode = errorCode,
                        errorDescription = errString,
                    )
                }
            },
        )
        NativeSentryDiagnostics.biometricLifecycle("biometry_prompt_shown")
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_offer_title))
                .setNegativeButtonText(getString(R.string.no_thanks))
                .setAllowedAuthenticators(authenticators)
                .build(),
        )
    }

    companion object {
        /**
         * These are the values of the "mode" extra that onCreate reads.
         */
        const val MODE_ENTER = "enter"
        const val MODE_INSTALLATION = "installation"
    }
}

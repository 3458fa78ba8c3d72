/*
 * Stores the PIN and its related state in the private "pin" preferences: the PIN string, a
 * setup-in-progress flag, a one-time migration flag, the biometric flag, the user's name and the
 * time the app was last left. PinActivity saves and checks the PIN here. clearPin drops the
 * PIN-related keys, while the migration flag and the last exit time stay.
 */
package com.allara.app

import android.content.Context
import android.content.SharedPreferences

/**
 * The PIN and what goes with it: the setup flag, the biometric flag, the user's name, and the
 * time the app was last left.
 */
object PinManager {
    /**
     * PinActivity fills exactly this many digits, and validatePinLength accepts only this length.
     */
    const val PIN_LENGTH = 4
    /**
     * Coming back from a native feature module (MainActivity.onNewIntent) after the app was left
     * for longer than this asks for the PIN again; no other return checks it.
     */
    private const val PIN_TIMEOUT_MS = 5 * 60 * 1000L

    private const val PREFS_NAME = "pin"
    private const val KEY_PIN = "pin"
    private const val KEY_PIN_SETUP_IN_PROGRESS = "pin_setup_in_progress"
    private const val KEY_RN_PIN_MIGRATION_DONE = "rn_pin_migration_done"
    private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
    private const val KEY_USER_NAME = "user_name"
    private const val KEY_LAST_EXIT_TIME = "last_exit_time"

    fun hasPin(context: Context): Boolean = prefs(context).getString(KEY_PIN, null) != null

    fun savePin(context: Context, pin: String) {
        prefs(context).edit().putString(KEY_PIN, pin).apply()
    }

    /**
     * Plain string equality with the stored value, so with no PIN stored every input compares
     * false.
     */
    fun isPinCorrect(context: Context, pin: String): Boolean =
        prefs(context).getString(KEY_PIN, null) == pin

    /**
     * Logout: the PIN goes with everything tied to it. The migration flag stays, so an old app's
     * PIN is never migrated again.
     */
    fun clearPin(context: Context) {
        prefs(context).edit()
            .remove(KEY_PIN)
            .remove(KEY_PIN_SETUP_IN_PROGRESS)
            .remove(KEY_BIOMETRIC_ENABLED)
            .remove(KEY_USER_NAME)
            .apply()
    }

    /**
     * For example, "123" and "12345" fail while "0123" passes. Only the length is checked, not
     * whether the characters are digits.
     */
    fun validatePinLength(pin: String): Boolean = pin.length == PIN_LENGTH

    fun isPinSetupInProgress(context: Context): Boolean =
        prefs(context).getBoolean(KEY_PIN_SETUP_IN_PROGRESS, false)

    fun setPinSetupInProgress(context: Context, inProgress: Boolean) {
        prefs(context).edit().putBoolean(KEY_PIN_SETUP_IN_PROGRESS, inProgress).apply()
    }

    fun isRnPinMigrationDone(context: Context): Boolean =
        prefs(context).getBoolean(KEY_RN_PIN_MIGRATION_DONE, false)

    /**
     * Once set, nothing in this object clears it, clearPin included.
     */
    fun markRnPinMigrationDone(context: Context) {
        prefs(context).edit().putBoolean(KEY_RN_PIN_MIGRATION_DONE, true).apply()
    }

    fun isBiometricEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_BIOMETRIC_ENABLED, false)

    fun setBiometricEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).apply()
    }

    fun getUserName(context: Context): String? = prefs(context).getString(KEY_USER_NAME, null)

    fun saveUserName(context: Context, userName: String) {
        prefs(context).edit().putString(KEY_USER_NAME, userName).apply()
    }

    fun saveLastExitTime(context: Context) {
        // Records wall-clock milliseconds, which shouldRequirePinDueToTimeout compares against
        // PIN_TIMEOUT_MS.
        prefs(context).edit().putLong(KEY_LAST_EXIT_TIME, System.currentTimeMillis()).apply()
    }

    /**
     * False until the app has been left once.
     */
    fun shouldRequirePinDueToTimeout(context: Context): Boolean {
        val lastExitTime = prefs(context).getLong(KEY_LAST_EXIT_TIME, 0L)
        // The comparison is strict. If the app was left at time t, a check at t plus 5 minutes
        // gives false, while t plus 6 minutes gives true because 360000 > 300000 ms. A clock set
        // back before lastExitTime gives a negative difference and false.
        return lastExitTime > 0L && System.currentTimeMillis() - lastExitTime > PIN_TIMEOUT_MS
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}

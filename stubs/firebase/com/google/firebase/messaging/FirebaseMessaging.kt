// STAND-IN, not Firebase. A registration token comes only from Google's push servers, which no
// machine here reaches, so this replaces the one entry point the app calls,
// FirebaseMessaging.getInstance().token: it issues a random token per install, kept until the
// app's data is cleared, through a Task of the real play-services-tasks.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {

    val token: Task<String>
        get() {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val token = prefs.getString(KEY_TOKEN, null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_TOKEN, it).apply() }
            return Tasks.forResult(token)
        }

    companion object {
        private const val PREFS_NAME = "firebase_messaging_stand_in"
        private const val KEY_TOKEN = "token"

        // Firebase finds the application through its own init provider; the stand-in asks the
        // process's ActivityThread.
        @JvmStatic
        fun getInstance(): FirebaseMessaging {
            // Needs no initialized FirebaseApp in this stub, unlike Firebase, whose getInstance
            // throws IllegalStateException when the default FirebaseApp is missing.
            val application = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication")
                .invoke(null) as Context
            return FirebaseMessaging(application)
        }
    }
}

/*
 * Loads an optional NativeFeatureExtension through reflection, using a class name stored in the
 * application's manifest meta-data, and can bring MainActivity back to the front. If the key is
 * missing, the class cannot be loaded or it lacks the expected constructor, create returns null
 * instead of failing.
 */
package com.allara.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import kotlin.jvm.functions.Function2
import org.json.JSONObject

internal object NativeFeatureLoader {

    const val EXTRA_RETURN_TO_APP = "com.allara.app.NATIVE_FEATURE_RETURN"
    private const val METADATA_KEY = "com.allara.app.NATIVE_FEATURE_EXTENSION"

    fun returnToApp(context: Context) {
        context.startActivity(
            Intent(context, MainActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
                // Marks the launch as a return from a native feature, so MainActivity can tell it
                // apart from an ordinary start.
                putExtra(EXTRA_RETURN_TO_APP, true)
            }
        )
    }

    fun create(
        activity: Activity,
        emit: (String, JSONObject) -> Unit
    ): NativeFeatureExtension? {
        val className = activity.packageManager
            .getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
            .metaData
            ?.getString(METADATA_KEY)
            ?: return null

        return runCatching {
            // The class must implement NativeFeatureExtension and declare a public constructor
            // taking an Activity and a two-argument function, matching emit.
            Class.forName(className)
                .asSubclass(NativeFeatureExtension::class.java)
                .getConstructor(Activity::class.java, Function2::class.java)
                .newInstance(activity, emit)
        }.onFailure {
            Log.w("NativeFeatures", "Optional native module is unavailable")
        }.getOrNull()
    }
}

/*
 * Lets a MainActivity instance be passed as a two-argument function: calling it with a String and
 * a JSONObject forwards them to emitNativeFeatureMessage on that activity.
 */
package com.allara.app

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class OnCreateFeatureRef(receiver: Any?) : FunctionReferenceImpl(
    2,
    receiver,
    MainActivity::class.java,
    "emitNativeFeatureMessage",
    "emitNativeFeatureMessage(Ljava/lang/String;Lorg/json/JSONObject;)V",
    0,
), (String, JSONObject) -> Unit {
    override fun invoke(p0: String, p1: JSONObject) {
        (receiver as MainActivity).emitNativeFeatureMessage(p0, p1)
    }
}

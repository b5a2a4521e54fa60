/*
 * Each scripted call is matched by name to a single @ReactMethod. Its Promise and Callback
 * parameters are made here and the rest are filled from "args" in order. The host then idles until
 * the call's promises settle and, if waitFor is set, until one of those events has arrived since
 * the call. One index into host.events, shared by every call, prints each event once.
 */
package com.fenrolor.app

import android.Manifest
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: does the React Native host's part under Robolectric. Reads the JS calls from the JSON
 * file named by -Dcalls ([{"module", "method", "args", "waitFor"?: "event|event", "timeoutMs"?}], where $DATABASE
 * stands for the path of downloads.db), makes each one on the modules as MainApplication's host
 * gives them, and prints every result and every event. A promise still pending when its call's
 * wait ends is printed again when it settles.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val host = JsHost()
        // As the user allows the app's notifications when it first asks.
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        println("database ${host.databaseFile}")
        // The calls property must name the file. $DATABASE is replaced in the raw text before
        // parsing, so it works inside any JSON string.
        val calls = JSONArray(File(System.getProperty("calls")).readText().replace("\$DATABASE", host.databaseFile.path))
        var printed = 0
        val pending = mutableListOf<Pair<String, JsPromise>>()
        fun printEvents() {
            while (printed < host.events.size) {
                val (name, data) = host.events[printed++]
                println("event $name $data")
            }
            // Each carried-over promise is printed once, when it is first seen settled, and then
            // dropped.
            pending.removeAll { (name, promise) -> promise.settled.also { if (it) println("$name $promise") } }
        }
        for (index in 0 until calls.length()) {
            val call = calls.getJSONObject(index)
            val module = host.modules.getValue(call.getString("module"))
            // Throws unless exactly one annotated method has that name, so overloads are not
            // supported.
            val method = module.javaClass.methods.single {
                it.name == call.getString("method") && it.isAnnotationPresent(ReactMethod::class.java)
            }
            val args = call.optJSONArray("args") ?: JSONArray()
            val promises = mutableListOf<JsPromise>()
            var next = 0
            // Only parameters that are neither Promise nor Callback consume args. For (String,
            // ReadableMap, Promise), args[0] and args[1] are used and one promise is made; an
            // absent arg comes out as null.
            val values = method.parameterTypes.map { type ->
                when (type) {
                    Promise::class.java -> JsPromise().also(promises::add)
                    Callback::class.java -> Callback { result -> println("callback ${result.toList()}") }
                    else -> convert(args.opt(next++), type)
                }
            }
            val name = "${module.getName()}.${method.name}"
            println("call $name $args")
            // Events raised before the call cannot satisfy waitFor.
            val before = host.events.size
            val returned = method.invoke(module, *values.toTypedArray())
            if (returned != null && returned != Unit) println("returned $returned")
            // optString gives "" when the key is absent, which means no waitFor; "a|b" waits for
            // either event.
            val waitFor = call.optString("waitFor").split("|").filter(String::isNotEmpty)
            // The idle result is not checked, so on timeout the run goes on and prints what it
            // has.
            host.idleUntil(timeoutMs = call.optLong("timeoutMs", 60_000)) {
                printEvents()
                promises.all { it.settled } && (waitFor.isEmpty() || host.events.drop(before).any { it.first in waitFor })
            }
            printEvents()
            promises.forEach { promise ->
                val text = promise.toString()
                println(text)
                if (text == "pending") pending += name to promise
            }
        }
        host.idleUntil(timeoutMs = 60_000) {
            printEvents()
            pending.isEmpty()
        }
    }

    private fun convert(value: Any?, type: Class<*>): Any? = when {
        value == null || value == JSONObject.NULL -> null
        type == String::class.java -> value.toString()
        // Any JSON number fits an Int or Double parameter; 3.7 becomes 3 for an Int.
        type == Int::class.javaPrimitiveType -> (value as Number).toInt()
        type == Double::class.javaPrimitiveType -> (value as Number).toDouble()
        type == Boolean::class.javaPrimitiveType -> value as Boolean
        type == ReadableMap::class.java -> toMap(value as JSONObject)
        type == ReadableArray::class.java -> toArray(value as JSONArray)
        else -> error("Unsupported parameter type ${type.name}")
    }

    private fun toMap(json: JSONObject): WritableNativeMap = WritableNativeMap().apply {
        // Integers that fit in an Int become ints, and larger or fractional numbers become
        // doubles, which is why Int is tested before Number.
        json.keys().forEach { key ->
            when (val value = json.get(key)) {
                JSONObject.NULL -> putNull(key)
                is JSONObject -> putMap(key, toMap(value))
                is JSONArray -> putArray(key, toArray(value))
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Number -> putDouble(key, value.toDouble())
                else -> putString(key, value.toString())
            }
        }
    }

    private fun toArray(json: JSONArray): WritableNativeArray = WritableNativeArray().apply {
        for (index in 0 until json.length()) {
            // Only objects keep their type. Every other element, including numbers, booleans and
            // nested arrays, is pushed as its string, so [1, true] gives ["1", "true"].
            when (val value = json.get(index)) {
                is JSONObject -> pushMap(toMap(value))
                else -> pushString(value.toString())
            }
        }
    }
}

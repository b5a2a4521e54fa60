// Stand-in for the React Native bridge's ReactApplicationContext: the host that loads these
// modules is absent here, so the host (a test or the start example) attaches an event sink, and
// ReactActivity sets itself as the current activity and dispatches activity events.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArraySet

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    @Volatile private var eventSink: ((eventName: String, data: Any?) -> Unit)? = null
    private val activityEventListeners = CopyOnWriteArraySet<ActivityEventListener>()

    @Volatile var currentActivity: Activity? = null

    private val deviceEventEmitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            val sink = checkNotNull(eventSink) { "No React host is attached" }
            sink(eventName, data)
        }
    }

    /** The host attaches: events emitted to JS go to [sink] from now on. */
    fun attachHost(sink: (eventName: String, data: Any?) -> Unit) {
        eventSink = sink
    }

    fun hasActiveReactInstance(): Boolean = eventSink != null

    fun <T> getJSModule(jsInterface: Class<T>): T {
        // Only the device event emitter is served; React Native returns a proxy for any
        // JavaScriptModule interface instead of throwing.
        require(jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) {
            "No JS module ${jsInterface.name} here"
        }
        return jsInterface.cast(deviceEventEmitter)
    }

    fun addActivityEventListener(listener: ActivityEventListener) {
        activityEventListeners.add(listener)
    }

    fun removeActivityEventListener(listener: ActivityEventListener) {
        activityEventListeners.remove(listener)
    }

    /** Host side: hands an activity result to every registered listener. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
    }

    /** Host side: hands a new intent to every registered listener. */
    fun onNewIntent(intent: Intent) {
        activityEventListeners.forEach { it.onNewIntent(intent) }
    }
}

package com.fenrolor.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/** Hands the notification actions of JS-owned downloads to JS as EVENT with command and ids. */
class DownloadNotificationsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val command = intent.getStringExtra(DownloadNotificationIntents.EXTRA_COMMAND) ?: return
            val ids = intent.getStringArrayListExtra(DownloadNotificationIntents.EXTRA_IDS).orEmpty()
            // Without a React instance there is no listener; the tap is dropped.
            if (!reactApplicationContext.hasActiveReactInstance()) return
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(
                    EVENT,
                    Arguments.createMap().apply {
                        putString("command", command)
                        putArray("ids", Arguments.createArray().apply { ids.forEach(::pushString) })
                    },
                )
        }
    }

    init {
        ContextCompat.registerReceiver(
            reactContext,
            receiver,
            IntentFilter(DownloadNotificationIntents.ACTION_COMMAND),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    override fun getName(): String = "DownloadNotificationsModule"

    /**
     * No-op methods that the event emitter contract expects on the native module.
     */
    @ReactMethod
    fun addListener(eventName: String) = Unit

    @ReactMethod
    fun removeListeners(count: Double) = Unit

    override fun invalidate() {
        try {
            reactApplicationContext.unregisterReceiver(receiver)
        } catch (_: IllegalArgumentException) {
        }
        super.invalidate()
    }

    companion object {
        const val EVENT = "DownloadNotificationCommand"
    }
}

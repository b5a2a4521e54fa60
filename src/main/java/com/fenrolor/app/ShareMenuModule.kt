/*
 * Bridges Android intents to React Native JavaScript for shared text and launcher shortcuts. Each
 * new intent replaces the current activity's intent, so the read methods see the latest one. A
 * shortcut arrival is announced with a LauncherShortcut event, which JavaScript follows by calling
 * consumeLauncherShortcut. Every read reports an empty string when there is nothing to return.
 */
package com.fenrolor.app

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class ShareMenuModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {
    companion object {
        /**
         * Intent extra whose presence on a VIEW intent marks a launcher shortcut; its string value
         * is what consumeLauncherShortcut hands back.
         */
        const val SHORTCUT_EXTRA = "ninexShortcut"
    }

    /**
     * Without this registration, intents delivered to a running activity would not reach
     * onNewIntent here.
     */
    init {
        // Register activity event listener for onNewIntent
        reactContext.addActivityEventListener(this)
    }

    override fun getName(): String {
        return "ShareMenuModule"
    }

    /**
     * Does nothing when there is no current activity. The event carries no payload and is only
     * sent while a React instance is active.
     */
    override fun onNewIntent(intent: Intent) {
        // Update current activity's intent
        reactApplicationContext.currentActivity?.let { activity ->
            activity.intent = intent
            
            // Notify JS when a launcher shortcut arrives
            if (intent.action == Intent.ACTION_VIEW && intent.hasExtra(SHORTCUT_EXTRA) && reactApplicationContext.hasActiveReactInstance()) {
                reactApplicationContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("LauncherShortcut", null)
            }
        }
    }

    /**
     * Returns the shortcut value at most once: the extra is removed after reading, so a second
     * call on the same intent yields an empty string. The check runs on the UI thread and also
     * requires the activity to have window focus.
     */
    @ReactMethod
    fun consumeLauncherShortcut(callback: Callback) {
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            callback.invoke("")
            return
        }

        activity.runOnUiThread {
            val launchIntent = activity.intent
            if (activity.hasWindowFocus() && launchIntent?.action == Intent.ACTION_VIEW) {
                val value = launchIntent.getStringExtra(SHORTCUT_EXTRA) ?: ""
                launchIntent.removeExtra(SHORTCUT_EXTRA)
                callback.invoke(value)
            } else {
                callback.invoke("")
            }
        }
    }

    @ReactMethod
    fun getSharedText(successCallback: Callback) {
        try {
            val activity = reactApplicationContext.currentActivity
            if (activity == null) {
                successCallback.invoke("")
                return
            }
            
            val intent = activity.intent
            val action = intent.action
            val type = intent.type

            // Only plain-text SEND intents qualify; any other action or MIME type, including a
            // missing one, yields an empty string.
            if (Intent.ACTION_SEND == action && "text/plain" == type) {
                val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
                successCallback.invoke(sharedText ?: "")
            } else {
                successCallback.invoke("")
            }
        } catch (e: Exception) {
            successCallback.invoke("")
        }
    }

    @ReactMethod
    fun clearSharedText() {
        try {
            // Clear the shared text extra from the current activity's intent
            val activity = reactApplicationContext.currentActivity
            // Removing the extra makes later getSharedText calls return an empty string for this
            // intent.
            activity?.intent?.removeExtra(Intent.EXTRA_TEXT)
        } catch (e: Exception) {
            // Ignored
        }
    }

    // ActivityEventListener methods (required but not used)
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Not used
    }
}

/*
 * Lets React Native JavaScript start, update and stop the download foreground service, show or
 * clear a separate paused notification, and check notification permission. A start records an
 * explicit start in DownloadServiceSession before sending a START intent. An update asks the
 * session which action to use and falls back to a foreground restart when a plain service start is
 * refused. A stop ends the session before stopping the service.
 */
package com.fenrolor.app

import android.Manifest
import android.app.ForegroundServiceStartNotAllowedException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class DownloadServiceModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "DownloadServiceModule"
    }

    @ReactMethod
    fun startDownloadService(payload: String) {
        // On Android 13 and later a missing notification permission returns early, leaving the
        // session untouched and starting no service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    reactApplicationContext,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                android.util.Log.e("DownloadService", "POST_NOTIFICATIONS permission not granted")
                return
            }
        }

        // Recorded before the intent is sent, so the session changes even if the start below
        // fails.
        DownloadServiceSession.onExplicitStart()

        // Dismiss the separate paused notification before the service shows progress again.
        DownloadProgressNotifications(reactApplicationContext).cancelPaused()

        val serviceIntent = Intent(reactApplicationContext, DownloadService::class.java).apply {
            action = "START"
            putExtra(DownloadService.EXTRA_PAYLOAD, payload)
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8 and later need startForegroundService, and the service answers it by
                // calling startForeground.
                reactApplicationContext.startForegroundService(serviceIntent)
            } else {
                reactApplicationContext.startService(serviceIntent)
            }
        } catch (e: ForegroundServiceStartNotAllowedException) {
            android.util.Log.w(
                "DownloadService",
                "Cannot start foreground service from background (Android 12+ restriction)"
            )
        } catch (e: Exception) {
            android.util.Log.e("DownloadService", "Failed to start service", e)
        }
    }

    @ReactMethod
    fun updateDownloadService(payload: String) {
        // A null action drops the update; UPDATE tries a plain start first, and any other action
        // goes straight to a foreground restart.
        val updateAction = DownloadServiceSession.updateAction() ?: return

        val intent = Intent(reactApplicationContext, DownloadService::class.java).apply {
            putExtra(DownloadService.EXTRA_PAYLOAD, payload)
        }

        if (updateAction == "UPDATE") {
            intent.action = "UPDATE"
            try {
                // A plain startService can throw IllegalStateException while the app is in the
                // background and the service is not running, so the service is treated as out of
                // the foreground.
                reactApplicationContext.startService(intent)
                return
            } catch (e: IllegalStateException) {
                DownloadServiceSession.serviceForeground = false
                // Restart in the foreground only when the session now asks for START;
                // otherwise drop this progress update.
                if (DownloadServiceSession.updateAction() != "START") return
            } catch (e: Exception) {
                android.util.Log.e("DownloadService", "Failed to update service", e)
                return
            }
        }

        restartForegroundService(intent)
    }

        private fun restartForegroundService(intent: Intent) {
        android.util.Log.w("DownloadService", "Service stopped during an active download; restarting")
        // START makes the lifecycle show the notification whether or not it was active, while
        // UPDATE would stop an inactive service.
        intent.action = "START"
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactApplicationContext.startForegroundService(intent)
            } else {
                reactApplicationContext.startService(intent)
            }
        } catch (e: Exception) {
            android.util.Log.w("DownloadService", "Failed to restart service", e)
        }
    }

    @ReactMethod
    fun stopDownloadService() {
        // The session is ended even if stopService throws below.
        DownloadServiceSession.onSessionEnded()

        val intent = Intent(reactApplicationContext, DownloadService::class.java)
        try {
            reactApplicationContext.stopService(intent)
        } catch (e: Exception) {
            android.util.Log.e("DownloadService", "Failed to stop service", e)
        }
    }

    @ReactMethod
    fun showPausedNotification(payload: String) {
        DownloadProgressNotifications(reactApplicationContext)
            .showPaused(DownloadServicePayload.parse(payload))
    }

    @ReactMethod
    fun clearPausedNotification() {
        DownloadProgressNotifications(reactApplicationContext).cancelPaused()
    }

    @ReactMethod
    fun checkNotificationPermission(promise: Promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            promise.resolve(
                ContextCompat.checkSelfPermission(
                    reactApplicationContext,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            )
        } else {
            // Before Android 13 notifications need no runtime permission, so the result is always
            // true.
            promise.resolve(true)
        }
    }
}

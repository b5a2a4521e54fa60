/*
 * Runs downloads as a foreground service whose notification is built from the parsed intent
 * payload, and hands start, update, stop and timeout decisions to DownloadServiceLifecycle. Each
 * start command passes the intent action to the lifecycle, then copies its active flag into
 * DownloadServiceSession.serviceForeground. Timeouts also set the session's timedOut flag, and
 * both timeouts and destroy mark the session as not in the foreground.
 */
package com.fenrolor.app

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

class DownloadService : Service() {
    
    companion object {
        private const val NOTIFICATION_ID = 1001
        const val EXTRA_PAYLOAD = "payload"
    }

    private val notifications by lazy { DownloadProgressNotifications(this) }
    private val lifecycle = DownloadServiceLifecycle(
        removeForeground = { stopForeground(STOP_FOREGROUND_REMOVE) },
        stopService = { stopSelf() }
    )

    private fun startForegroundForDownload(notification: Notification) {
        // From Android 14 the foreground call names the data-sync type; older releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // Shows a placeholder notification with no payload at once; if that throws, the lifecycle
        // stops the service and rethrows.
        lifecycle.onCreate { startForegroundForDownload(createNotification(null)) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A STOP action ends the session first; the lifecycle then stops the service, because STOP
        // is neither START nor UPDATE.
        if (intent?.action == "STOP") DownloadServiceSession.onSessionEnded()
        try {
            lifecycle.onCommand(intent?.action) {
                val payload = intent?.getStringExtra(EXTRA_PAYLOAD)
                startForegroundForDownload(createNotification(DownloadServicePayload.parse(payload)))
            }
        } catch (e: Exception) {
            Log.e("DownloadService", "Error in onStartCommand", e)
        }

        DownloadServiceSession.serviceForeground = lifecycle.isActive
        // Not sticky, so the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    // Called when the foreground service runs out of its allowed time; stop at once.
    private fun stopOnTimeout(reason: String) {
        Log.w("DownloadService", "Foreground service timed out ($reason); stopping")
        DownloadServiceSession.timedOut = true
        DownloadServiceSession.serviceForeground = false
        try {
            lifecycle.onTimeout()
        } catch (e: Exception) {
            Log.e("DownloadService", "Error stopping foreground on timeout", e)
        }
    }

    override fun onTimeout(startId: Int) {
        stopOnTimeout("startId=$startId")
    }

    /**
     * Both timeout overloads share one path, and only the logged reason differs.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopOnTimeout("type=$fgsType")
    }

    override fun onDestroy() {
        lifecycle.onDestroy()
        DownloadServiceSession.serviceForeground = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotification(payload: DownloadServicePayload?): Notification =
        notifications.buildActive(payload)

    private fun createNotificationChannel() = notifications.ensureChannel()
}

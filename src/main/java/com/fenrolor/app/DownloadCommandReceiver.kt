/*
 * Turns notification taps into download commands. The companion builds immutable broadcast
 * PendingIntents for single-download commands and for pausing or resuming everything, and
 * onReceive decodes them off the main thread. Each broadcast runs on one shared single-thread
 * executor, so commands apply one at a time in arrival order. A fresh DownloadCommandGateway
 * performs the state change, and a DownloadNotificationController then refreshes or removes the
 * paused notification. goAsync keeps the broadcast alive until the executor task finishes, and any
 * failure is logged instead of propagating.
 */
package com.fenrolor.app

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.concurrent.Executors

class DownloadCommandReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "DownloadCommands"
        private const val ACTION_COMMAND = "com.fenrolor.app.DOWNLOAD_COMMAND"
        private const val ACTION_PAUSE_ACTIVE = "com.fenrolor.app.PAUSE_ACTIVE_DOWNLOADS"
        private const val ACTION_RESUME_ALL = "com.fenrolor.app.RESUME_PAUSED_DOWNLOADS"
        private const val EXTRA_DOWNLOAD_UID = "download_uid"
        private const val EXTRA_COMMAND = "download_command"
        private const val PAUSE_ACTIVE_REQUEST_CODE = 960647233
        private const val RESUME_ALL_REQUEST_CODE = 960647745
        /**
         * Shared by every receiver instance; the single thread means two quick taps never run
         * their gateway calls at the same time.
         */
        private val EXECUTOR = Executors.newSingleThreadExecutor()

        /**
         * The request code mixes the uid hash with the action ordinal, so pause and cancel for the
         * same download get separate PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras of
         * an existing one with the same code.
         */
        fun commandPendingIntent(
            context: Context,
            downloadUid: String,
            action: DownloadCommandAction
        ): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                downloadUid.hashCode() * 31 + action.ordinal,
                Intent(context, DownloadCommandReceiver::class.java).apply {
                    setAction(ACTION_COMMAND)
                    putExtra(EXTRA_DOWNLOAD_UID, downloadUid)
                    putExtra(EXTRA_COMMAND, action.storedValue)
                },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

        /**
         * Fixed request codes keep each bulk action in its own slot, so building it again reuses
         * and updates the same PendingIntent.
         */
        fun pauseActivePendingIntent(context: Context): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                PAUSE_ACTIVE_REQUEST_CODE,
                Intent(context, DownloadCommandReceiver::class.java)
                    .setAction(ACTION_PAUSE_ACTIVE),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

        fun resumeAllPendingIntent(context: Context): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                RESUME_ALL_REQUEST_CODE,
                Intent(context, DownloadCommandReceiver::class.java)
                    .setAction(ACTION_RESUME_ALL),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
    }

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync lets onReceive return at once while the work continues on the executor; the
        // finally block must call finish on every path or the broadcast stays pending.
        val pendingResult = goAsync()
        EXECUTOR.execute {
            try {
                val gateway = DownloadCommandGateway(context)
                val notifications = DownloadNotificationController(context)
                when (intent.action) {
                    ACTION_COMMAND -> {
                        val downloadUid = intent.getStringExtra(EXTRA_DOWNLOAD_UID).orEmpty()
                        val action = DownloadCommandAction.fromStoredValue(
                            intent.getStringExtra(EXTRA_COMMAND)
                        )
                        // A missing uid becomes empty and an unknown command decodes to null;
                        // either way the tap is silently dropped.
                        if (downloadUid.isNotBlank() && action != null) {
                            val result = gateway.execute(
                                downloadUid,
                                action,
                                "notification"
                            )
                            // Notifications are refreshed only for accepted commands, and RETRY
                            // leaves them untouched.
                            if (result.accepted) {
                                when (action) {
                                    DownloadCommandAction.PAUSE ->
                                        notifications.showPaused(gateway.readPausedDownloadUids())
                                    DownloadCommandAction.RESUME,
                                    DownloadCommandAction.CANCEL -> {
                                        notifications.showPaused(gateway.readPausedDownloadUids())
                                    }
                                    DownloadCommandAction.RETRY -> Unit
                                }
                            }
                        }
                    }
                    ACTION_PAUSE_ACTIVE -> {
                        val result = gateway.pauseAll("notification")
                        if (result.accepted) {
                            notifications.showPaused(gateway.readPausedDownloadUids())
                        }
                    }
                    ACTION_RESUME_ALL -> {
                        val result = gateway.resumeAll("notification")
                        if (result.handled) {
                            // After resume all is handled, the paused notification is removed
                            // instead of rebuilt; downloads left paused keep it.
                            notifications.cancelPaused()
                        }
                    }
                }
            } catch (exception: Throwable) {
                // Throwable is caught so that every failure, Errors included, is logged here while
                // finish still runs.
                Log.e(TAG, "Notification download command failed", exception)
            } finally {
                pendingResult.finish()
            }
        }
    }
}

package com.fenrolor.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.text.format.Formatter
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Notifications of the native hosts (Android-owned downloads): the ongoing one, the paused one and
 * the processing one. Actions go to DownloadCommandReceiver.
 */
class DownloadNotificationController(private val base: Context) {
    private val context: Context get() = DownloadNotifications.localizedContext(base)
    private val progress = DownloadProgressNotifications(base)

    fun ensureChannel() = progress.ensureChannel()

    fun build(snapshot: DownloadCoordinatorSnapshot): Notification {
        val builder = progress.base(DownloadNotificationLook.DOWNLOADING)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setOngoing(true)
        if (snapshot.activeCount <= 0) {
            return builder
                .setContentTitle(context.getString(R.string.native_download_title))
                .setContentText(context.getString(R.string.native_download_preparing))
                .setProgress(100, 0, true)
                .build()
        }
        val percent = DownloadNotificationPolicy.percent(snapshot.progress)
        builder
            .setContentTitle(
                if (snapshot.activeCount == 1) {
                    context.getString(R.string.native_download_title)
                } else {
                    context.resources.getQuantityString(
                        R.plurals.native_download_active_count,
                        snapshot.activeCount,
                        snapshot.activeCount,
                    )
                },
            )
            .setContentText(
                DownloadProgressNotifications.join(
                    listOf(
                        context.getString(R.string.native_notification_percent, percent),
                        if (snapshot.totalBytesKnown) {
                            context.getString(
                                R.string.native_download_progress,
                                Formatter.formatShortFileSize(context, snapshot.receivedBytes),
                                Formatter.formatShortFileSize(context, snapshot.totalBytes),
                            )
                        } else {
                            ""
                        },
                    ),
                ),
            )
            .setProgress(100, percent, false)
        val downloadUid = snapshot.singleActiveDownloadUid
        if (downloadUid != null) {
            builder.addAction(
                android.R.drawable.ic_media_pause,
                context.getString(R.string.native_download_pause),
                DownloadCommandReceiver.commandPendingIntent(base, downloadUid, DownloadCommandAction.PAUSE),
            ).addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                context.getString(R.string.native_download_cancel),
                DownloadCommandReceiver.commandPendingIntent(base, downloadUid, DownloadCommandAction.CANCEL),
            )
        } else {
            builder.addAction(
                android.R.drawable.ic_media_pause,
                context.getString(R.string.native_download_pause_active),
                DownloadCommandReceiver.pauseActivePendingIntent(base),
            )
        }
        return builder.build()
    }

    /** An empty list removes the paused notification; each call replaces the previous one. */
    fun showPaused(downloadUids: List<String>) {
        if (downloadUids.isEmpty()) {
            cancelPaused()
            return
        }
        try {
            if (!NotificationManagerCompat.from(base).areNotificationsEnabled()) return
            ensureChannel()
            val count = downloadUids.size
            val builder = progress.base(DownloadNotificationLook.PAUSED)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setOngoing(false)
                .setContentTitle(context.getString(R.string.native_download_paused_title))
                .setContentText(
                    context.resources.getQuantityString(R.plurals.native_download_paused_count, count, count),
                )
            if (count == 1) {
                val downloadUid = downloadUids.first()
                builder.addAction(
                    android.R.drawable.ic_media_play,
                    context.getString(R.string.native_download_resume),
                    DownloadCommandReceiver.commandPendingIntent(base, downloadUid, DownloadCommandAction.RESUME),
                ).addAction(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    context.getString(R.string.native_download_cancel),
                    DownloadCommandReceiver.commandPendingIntent(base, downloadUid, DownloadCommandAction.CANCEL),
                )
            } else {
                builder.addAction(
                    android.R.drawable.ic_media_play,
                    context.getString(R.string.native_download_resume_all),
                    DownloadCommandReceiver.resumeAllPendingIntent(base),
                )
            }
            base.getSystemService(NotificationManager::class.java)?.notify(PAUSED_ID, builder.build())
        } catch (error: RuntimeException) {
            Log.w(TAG, "Could not post paused notification", error)
        }
    }

    fun cancelPaused() = progress.cancelPaused(PAUSED_ID)

    fun ensureProcessingChannel() =
        progress.ensureChannel(PROCESSING_CHANNEL_ID, R.string.native_processing_channel_name)

    fun buildProcessing(): Notification =
        progress.base(DownloadNotificationLook.DOWNLOADING, PROCESSING_CHANNEL_ID)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setOngoing(true)
            .setContentTitle(context.getString(R.string.native_processing_title))
            .setContentText(context.getString(R.string.native_processing_body))
            .setProgress(100, 0, true)
            .build()

    private companion object {
        const val TAG = "DownloadNotifications"
        /** Not DownloadProgressNotifications.PAUSED_ID: JS-owned and native paused sets are separate. */
        const val PAUSED_ID = 1008
        const val PROCESSING_CHANNEL_ID = "download_processing"
    }
}

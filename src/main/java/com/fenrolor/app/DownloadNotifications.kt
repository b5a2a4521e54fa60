package com.fenrolor.app

import android.app.ActivityManager
import android.content.Context
import android.text.format.Formatter
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

/** Completed and failed notifications of native downloads. */
object DownloadNotifications {
    private const val TAG = "DownloadNotifications"
    /** One id for every outcome; the history id is the tag, so outcomes do not replace each other. */
    private const val OUTCOME_ID = 1003

    /** No app-level locale exists, so strings come from the base context's own. */
    fun localizedContext(base: Context): Context = base

    fun post(
        context: Context,
        historyId: String,
        status: String,
        willAutoRetry: Boolean,
        taskJson: String,
    ) {
        try {
            val manager = NotificationManagerCompat.from(context)
            if (!DownloadOutcomePolicy.shouldNotify(
                    status,
                    foreground = isForeground(),
                    enabled = manager.areNotificationsEnabled(),
                    retryPending = willAutoRetry,
                )
            ) {
                return
            }
            val task = JSONObject(taskJson)
            val local = localizedContext(context)
            val name = displayName(local, task.optString("name"), task.optString("fileExt"))
            DownloadProgressNotifications(context).ensureChannel()
            val builder = NotificationCompat.Builder(context, DownloadProgressNotifications.CHANNEL_ID)
                .setSmallIcon(DownloadNotificationLook.SMALL_ICON)
                .setColor(DownloadNotificationLook.DOWNLOADING)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setAutoCancel(true)
                .setContentIntent(DownloadNotificationIntents.openApp(context, "downloads"))
            if (status == "completed") {
                val size = task.optLong("size", 0L)
                builder.setContentTitle(local.getString(R.string.native_notification_complete_title))
                    .setContentText(
                        DownloadProgressNotifications.join(
                            listOf(name, if (size > 0L) Formatter.formatShortFileSize(local, size) else ""),
                        ),
                    )
            } else {
                builder.setContentTitle(local.getString(R.string.native_notification_failed_title))
                    .setContentText(
                        DownloadProgressNotifications.join(
                            listOfNotNull(name, failureText(local, task.optString("reasonCode"))),
                        ),
                    )
                val downloadUid = task.optString("downloadUid")
                if (downloadUid.isNotBlank()) {
                    builder.addAction(
                        android.R.drawable.ic_popup_sync,
                        local.getString(R.string.native_notification_action_try_again),
                        DownloadCommandReceiver.commandPendingIntent(context, downloadUid, DownloadCommandAction.RETRY),
                    )
                }
            }
            manager.notify(historyId, OUTCOME_ID, builder.build())
        } catch (error: Exception) {
            // The outcome is already stored; a notification problem must not surface to the store.
            Log.w(TAG, "Could not post download outcome notification", error)
        }
    }

    /** Foreground means a visible activity; a foreground service alone does not count. */
    private fun isForeground(): Boolean {
        val state = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(state)
        return state.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    private fun displayName(local: Context, name: String, fileExt: String): String {
        val title = DownloadProgressNotifications.name(local, name)
        val extension = fileExt.trim().trimStart('.')
        return if (name.isBlank() || extension.isEmpty() || title.endsWith(".$extension", ignoreCase = true)) {
            title
        } else {
            "$title.$extension"
        }
    }

    /** The stored failure kinds (DownloadCoordinator.classifyFailure, publication failures). */
    private fun failureText(local: Context, reasonCode: String): String? = when (reasonCode) {
        "network" -> R.string.native_notification_failure_network
        "forbidden", "auth-required", "browser-challenge" -> R.string.native_notification_failure_forbidden
        "not-found" -> R.string.native_notification_failure_not_found
        "expired-url" -> R.string.native_notification_failure_expired
        "rate-limited" -> R.string.native_notification_failure_rate_limited
        "server-error" -> R.string.native_notification_failure_server
        "disk-full", "storage-unavailable" -> R.string.native_notification_failure_storage
        else -> null
    }?.let(local::getString)
}

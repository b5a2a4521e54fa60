/*
 * Builds the download notifications: an ongoing progress notification that buildActive returns for
 * the caller to post, and a dismissible paused notification that showPaused posts itself under
 * PAUSED_ID. Both start from the shared builder made by base, which sets the icon, colour, silence
 * and a tap intent that opens the downloads screen. User-visible strings come from a localized
 * wrapper around base, while intents and system services use base directly. The companion
 * formatters turn item fields into the text used by both paths. On API 26 and above the channel
 * must exist before posting; showPaused calls ensureChannel itself, but buildActive does not.
 */
package com.fenrolor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.text.format.Formatter
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Builds the active and paused download notifications. */
class DownloadProgressNotifications(private val base: Context) {
    /**
     * A getter rather than a stored value, so localizedContext is called again on every access,
     * including once for each string lookup.
     */
    private val context: Context get() = DownloadNotifications.localizedContext(base)

    /**
     * Channels only exist from API 26, so older devices return without doing anything; the channel
     * is created with low importance.
     */
    fun ensureChannel(channelId: String = CHANNEL_ID, channelNameRes: Int = R.string.native_download_channel_name) {
        if (Build.VERSION.SDK_INT < 26) return
        base.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(
                channelId,
                context.getString(channelNameRes),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

    /**
     * Chooses one of three layouts: an indeterminate placeholder when there is no payload or no
     * items, a detailed single-download view when count is 1, and otherwise an inbox summary of
     * all items.
     */
    fun buildActive(payload: DownloadServicePayload?): Notification {
        val builder = base(DownloadNotificationLook.DOWNLOADING)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setOngoing(true)
        // The placeholder offers only a dismiss action, which stops the service instead of sending
        // a per-item command.
        if (payload == null || payload.items.isEmpty()) {
            return builder
                .setContentTitle(context.getString(R.string.native_download_title))
                .setContentText(context.getString(R.string.native_download_preparing))
                .setProgress(100, 0, true)
                .addAction(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    context.getString(R.string.native_download_dismiss),
                    DownloadNotificationIntents.stopService(base),
                )
                .build()
        }
        // This branches on payload.count rather than items.size, so a count of 1 always takes the
        // first item as the download to show.
        if (payload.count == 1) {
            val item = payload.items.first()
            builder
                .setContentTitle(name(context, item.name))
                .setContentText(activeDetail(context, item, withEta = true))
                .setProgress(100, DownloadNotificationPolicy.percent(item.progress), item.progress < 0)
            // Pause is added only for items that report pausable, while cancel is always offered.
            if (item.pausable) {
                builder.addAction(
                    android.R.drawable.ic_media_pause,
                    context.getString(R.string.native_download_pause),
                    DownloadNotificationIntents.command(
                        base,
                        7201,
                        "pause",
                        listOf(item.id),
                    ),
                )
            }
            builder.addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                context.getString(R.string.native_download_cancel),
                DownloadNotificationIntents.command(
                    base,
                    7202,
                    "cancel",
                    listOf(item.id),
                ),
            )
            return builder.build()
        }
        // Queued items show the queued label; other items use activeDetail without an ETA to keep
        // each inbox line short.
        val lines = payload.items.map { item ->
            context.getString(
                R.string.native_notification_line,
                name(context, item.name),
                if (item.queued) context.getString(R.string.native_notification_queued) else activeDetail(context, item, withEta = false),
            )
        }
        // The collapsed text is the first line, and the inbox summary counts items beyond those
        // listed. For example, a count of 7 with 5 items produces a "more" summary of 2. Pause
        // here targets every id in payload.ids.
        return builder
            .setContentTitle(
                context.getString(R.string.native_notification_active_title, payload.count, payload.progress),
            )
            .setContentText(lines.firstOrNull())
            .setStyle(inbox(context, lines, payload.count - payload.items.size))
            .setProgress(100, payload.progress, false)
            .addAction(
                android.R.drawable.ic_media_pause,
                context.getString(R.string.native_download_pause_active),
                DownloadNotificationIntents.command(
                    base,
                    7201,
                    "pause",
                    payload.ids,
                ),
            ).addAction(
                0,
                context.getString(R.string.native_notification_action_open_downloads),
                DownloadNotificationIntents.openApp(base, "downloads"),
            )
            .build()
    }

    /**
     * A null or empty payload removes any paused notification instead of posting one.
     */
    fun showPaused(payload: DownloadServicePayload?) {
        if (payload == null || payload.items.isEmpty()) {
            cancelPaused()
            return
        }
        try {
            // When notifications are disabled this returns without cancelling, so an earlier
            // paused notification stays as it was.
            if (!NotificationManagerCompat.from(base).areNotificationsEnabled()) return
            ensureChannel()
            val builder = base(DownloadNotificationLook.PAUSED)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setOngoing(false)
            if (payload.count == 1) {
                val item = payload.items.first()
                val percent = DownloadNotificationPolicy.percent(item.progress)
                // The byte detail appears only when both received and total are positive;
                // otherwise only the percentage is shown.
                val detail = if (item.total > 0 && item.received > 0) {
                    context.getString(
                        R.string.native_notification_paused_at_bytes,
                        percent,
                        Formatter.formatShortFileSize(context, item.received),
                        Formatter.formatShortFileSize(context, item.total),
                    )
                } else {
                    context.getString(R.string.native_notification_paused_at, percent)
                }
                builder.setContentTitle(name(context, item.name))
                    .setContentText(detail)
                    .setProgress(100, percent, false)
                    .addAction(
                        android.R.drawable.ic_media_play,
                        context.getString(R.string.native_download_resume),
                        DownloadNotificationIntents.command(
                            base, 7211, "resume", listOf(item.id),
                        ),
                    ).addAction(
                        android.R.drawable.ic_menu_close_clear_cancel,
                        context.getString(R.string.native_download_cancel),
                        DownloadNotificationIntents.command(
                            base,
                            7212,
                            "cancel",
                            listOf(item.id),
                        ),
                    )
            } else {
                // With several paused items, the plural form is chosen from payload.count and that
                // count is also the value inserted into the text.
                builder.setContentTitle(context.getString(R.string.native_download_paused_title))
                    .setContentText(
                        context.resources.getQuantityString(
                            R.plurals.native_download_paused_count,
                            payload.count,
                            payload.count,
                        ),
                    )
                    .setStyle(
                        inbox(
                            context,
                            payload.items.map {
                                // Each line shows the item's name and its percentage, with no
                                // speed or ETA, because nothing is transferring.
                                context.getString(R.string.native_notification_line, name(context, it.name), context.getString(R.string.native_notification_percent, DownloadNotificationPolicy.percent(it.progress)))
                            },
                            payload.count - payload.items.size,
                        ),
                    )
                    .setProgress(100, payload.progress, false)
                    .addAction(
                        android.R.drawable.ic_media_play,
                        context.getString(R.string.native_download_resume_all),
                        DownloadNotificationIntents.command(
                            base, 7211, "resume", payload.ids,
                        ),
                    )
            }
            // Posting under the fixed PAUSED_ID replaces any earlier paused notification instead
            // of stacking a new one.
            base.getSystemService(NotificationManager::class.java)?.notify(PAUSED_ID, builder.build())
        } catch (error: RuntimeException) {
            // Failures to post are logged and not rethrown, so pausing continues even when the
            // notification cannot be shown.
            Log.w("DownloadNotifications", "Could not post paused notification", error)
        }
    }

    /**
     * Any RuntimeException from the cancel call is swallowed, so callers never need their own
     * handling.
     */
    fun cancelPaused(id: Int = PAUSED_ID) {
        try {
            base.getSystemService(NotificationManager::class.java)?.cancel(id)
        } catch (_: RuntimeException) {
        }
    }

    /**
     * Shared setup: the download channel unless another is named, alert only once and silent, so
     * frequent progress rebuilds make no sound.
     */
    internal fun base(color: Int, channelId: String = CHANNEL_ID): NotificationCompat.Builder =
        NotificationCompat.Builder(base, channelId)
            .setSmallIcon(DownloadNotificationLook.SMALL_ICON)
            .setColor(color)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(DownloadNotificationIntents.openApp(base, "downloads"))

    companion object {
        // Channel used by base and ensureChannel unless another id is passed in.
        const val CHANNEL_ID = "download_service"
        const val PAUSED_ID = 1007
        private const val SEPARATOR = " · "
        // Surrounding whitespace is trimmed, and an empty or blank name falls back to the untitled
        // label.
        fun name(local: Context, value: String): String =
            value.trim().ifBlank { local.getString(R.string.native_notification_untitled) }

        // NaN, infinite, or sub-1-byte-per-second speeds return null so they drop out of the
        // detail. Fractions are truncated, so 1536.9 is formatted as 1536 bytes.
        fun speed(local: Context, bytesPerSecond: Double): String? =
            if (!bytesPerSecond.isFinite() || bytesPerSecond < 1.0) {
                null
            } else {
                local.getString(
                    R.string.native_notification_speed,
                    Formatter.formatShortFileSize(local, bytesPerSecond.toLong()),
                )
            }

        // Returns null both for a null ETA and for a null unit. Hours use major and minor, while
        // seconds and minutes use only major.
        fun eta(local: Context, eta: DownloadNotificationPolicy.Eta?): String? = eta?.let {
            when (it.unit) {
                DownloadNotificationPolicy.EtaUnit.SECONDS ->
                    local.getString(R.string.native_notification_eta_seconds, it.major)
                DownloadNotificationPolicy.EtaUnit.MINUTES ->
                    local.getString(R.string.native_notification_eta_minutes, it.major)
                DownloadNotificationPolicy.EtaUnit.HOURS ->
                    local.getString(R.string.native_notification_eta_hours, it.major, it.minor)
                null -> null
            }
        }

        // Parts appear in the order percent, speed, ETA, joined with SEPARATOR. If every part is
        // missing, for example with progress -1 and speed 0, the preparing text is returned
        // instead.
        fun activeDetail(local: Context, item: DownloadServiceItem, withEta: Boolean): String = listOfNotNull(
            if (item.progress >= 0) local.getString(R.string.native_notification_percent, DownloadNotificationPolicy.percent(item.progress)) else null,
            speed(local, item.speed),
            if (withEta) eta(local, DownloadNotificationPolicy.eta(item.received, item.total, item.speed)) else null,
        ).let { parts ->
            if (parts.isEmpty()) local.getString(R.string.native_download_preparing) else parts.joinToString(SEPARATOR)
        }

        // Summary text is added only when some items are hidden; a zero or negative count leaves
        // it unset.
        fun inbox(local: Context, lines: List<String>, hidden: Int): NotificationCompat.InboxStyle =
            NotificationCompat.InboxStyle().also { style ->
                lines.forEach(style::addLine)
                if (hidden > 0) style.setSummaryText(local.getString(R.string.native_notification_more, hidden))
            }

        // Blank parts are dropped before joining, so no doubled separators appear.
        fun join(parts: List<String>): String = parts.filter { it.isNotBlank() }.joinToString(SEPARATOR)
    }
}

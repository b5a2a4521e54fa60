package com.fenrolor.app

import kotlin.math.ceil

/** Pure rules behind the numbers that download notifications show. */
object DownloadNotificationPolicy {
    enum class EtaUnit { SECONDS, MINUTES, HOURS }

    /** A null unit means nothing is left to download, so no text is shown. */
    data class Eta(val unit: EtaUnit?, val major: Int, val minor: Int = 0)

    fun percent(value: Int): Int = value.coerceIn(0, 100)

    /** Null when the total or the speed is unknown. */
    fun eta(receivedBytes: Long, totalBytes: Long, bytesPerSecond: Double): Eta? {
        if (totalBytes <= 0L || !bytesPerSecond.isFinite() || bytesPerSecond <= 0.0) return null
        val remaining = (totalBytes - receivedBytes.coerceAtLeast(0L)).coerceAtLeast(0L)
        if (remaining == 0L) return Eta(null, 0)
        val seconds = ceil(remaining / bytesPerSecond).coerceAtMost(Int.MAX_VALUE.toDouble()).toLong()
        return when {
            seconds < 60L -> Eta(EtaUnit.SECONDS, seconds.toInt())
            seconds < 3_600L -> Eta(EtaUnit.MINUTES, (seconds / 60L).toInt())
            else -> Eta(EtaUnit.HOURS, (seconds / 3_600L).toInt(), ((seconds % 3_600L) / 60L).toInt())
        }
    }
}

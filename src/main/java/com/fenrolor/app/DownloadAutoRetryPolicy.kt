/*
 * Works out when a failed download should retry automatically; 0 means no retry.
 */
package com.fenrolor.app

object DownloadAutoRetryPolicy {
    private val RETRYABLE_FAILURES = setOf("network", "rate-limited", "server-error", "unknown")

    fun nextRetryAt(
        failureReason: String,
        nowMs: Long,
        settings: DownloadHostSettings,
    ): Long {
        if (!settings.autoRetryEnabled || failureReason !in RETRYABLE_FAILURES) return 0L
        // The interval never drops below 5 seconds, and the sum saturates at Long.MAX_VALUE
        // instead of overflowing.
        val interval = settings.autoRetryIntervalMs.coerceAtLeast(5_000L)
        return if (nowMs > Long.MAX_VALUE - interval) Long.MAX_VALUE else nowMs + interval
    }
}

/*
 * Paces downloads by charging each transfer's byte count against one shared token bucket and
 * sleeping the caller when the balance goes negative. State changes happen under the object's
 * monitor, while charge sleeps outside it.
 */
package com.fenrolor.app

import java.io.InterruptedIOException
import kotlin.math.ceil
import kotlin.math.min

/**
 * Process-wide download throughput limiter.
 *
 * The token bucket is refilled continuously and allows a one-second burst.
 */
object DownloadRateLimiter {
    private const val BURST_SECONDS = 1.0

    private var bytesPerSecond = 0L
    private var availableBytes = 0.0
    private var lastRefillAt = System.nanoTime()

    val isActive: Boolean
        @Synchronized get() = bytesPerSecond > 0L

    @Synchronized
    fun setLimit(newBytesPerSecond: Long) {
        // A zero or negative limit disables limiting; setting the current limit again keeps the
        // existing balance.
        val normalized = newBytesPerSecond.takeIf { it > 0L } ?: 0L
        if (normalized == bytesPerSecond) return
        bytesPerSecond = normalized
        // A new limit starts with a full one-second burst available.
        availableBytes = normalized * BURST_SECONDS
        lastRefillAt = System.nanoTime()
    }

    /** Returns how long the calling transfer must pause before continuing. */
    @Synchronized
    private fun consume(byteCount: Int): Long {
        if (bytesPerSecond <= 0L || byteCount <= 0) return 0L
        val now = System.nanoTime()
        val elapsedSeconds = (now - lastRefillAt).toDouble() / 1_000_000_000.0
        if (elapsedSeconds > 0.0) {
            lastRefillAt = now
            // Refill is capped at one burst: at 1000 B/s, after 3 s idle the balance is 1000, not
            // 3000.
            availableBytes =
                min(
                    bytesPerSecond * BURST_SECONDS,
                    availableBytes + elapsedSeconds * bytesPerSecond,
                )
        }
        availableBytes -= byteCount
        if (availableBytes >= 0.0) return 0L
        // Debt becomes a wait: a balance of -250 at 1000 B/s gives ceil(250.0) = 250 ms. The bytes
        // stay deducted, so later callers also wait for this debt.
        return ceil((-availableBytes / bytesPerSecond) * 1_000.0).toLong()
    }

    @Throws(InterruptedIOException::class)
    fun charge(byteCount: Int) {
        val delayMs = consume(byteCount).takeIf { it > 0L } ?: return
        try {
            Thread.sleep(delayMs)
        } catch (interrupted: InterruptedException) {
            // Restores the interrupt flag before reporting the cancellation as an
            // InterruptedIOException to I/O callers.
            Thread.currentThread().interrupt()
            throw InterruptedIOException("Download cancelled while rate limited")
        }
    }
}

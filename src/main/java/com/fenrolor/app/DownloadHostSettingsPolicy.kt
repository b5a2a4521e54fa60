/*
 * Clamps raw host settings into the ranges the host accepts, and converts the retry interval from
 * seconds to milliseconds.
 */
package com.fenrolor.app

internal object DownloadHostSettingsPolicy {
    const val DEFAULT_PARALLEL_LIMIT = 4
    const val DEFAULT_CONNECTION_COUNT = 1

    private const val MAX_PARALLEL_LIMIT = 10
    private const val MAX_CONNECTION_COUNT = 32
    private const val MIN_AUTO_RETRY_INTERVAL_SECONDS = 5
    private const val MAX_AUTO_RETRY_INTERVAL_SECONDS = 86_400
    const val MAX_AUTO_RETRY_ATTEMPTS = 20

    fun normalize(
        parallelLimit: Int,
        connectionCount: Int,
        speedLimitBytesPerSec: Double,
        autoRetryEnabled: Boolean = false,
        autoRetryIntervalSeconds: Int = 30,
        autoRetryMaxAttempts: Int = 3
    ): DownloadHostSettings {
        // Out-of-range values are clamped instead of rejected. A parallel limit of 0 becomes 1 and
        // 50 becomes 10. A NaN, infinite or non-positive speed becomes 0.0. An interval of 2
        // seconds becomes 5 and then 5_000 ms, and the 86_400-second cap gives 86_400_000 ms,
        // which the Long multiply holds.
        return DownloadHostSettings(
            parallelLimit = parallelLimit.coerceIn(1, MAX_PARALLEL_LIMIT),
            connectionCount = connectionCount.coerceIn(1, MAX_CONNECTION_COUNT),
            speedLimitBytesPerSec = speedLimitBytesPerSec
                .takeIf { it.isFinite() && it > 0.0 }
                ?: 0.0,
            autoRetryEnabled = autoRetryEnabled,
            autoRetryIntervalMs = autoRetryIntervalSeconds.coerceIn(
                MIN_AUTO_RETRY_INTERVAL_SECONDS,
                MAX_AUTO_RETRY_INTERVAL_SECONDS
            ) * 1_000L,
            autoRetryMaxAttempts = autoRetryMaxAttempts.coerceIn(1, MAX_AUTO_RETRY_ATTEMPTS)
        )
    }
}

/*
 * Persists host settings in a private SharedPreferences file and reads them back through the
 * settings policy. Stored values outside the allowed ranges come back clamped, and missing keys
 * fall back to defaults.
 */
package com.fenrolor.app

import android.content.Context

internal class DownloadHostSettingsStore(context: Context) {
    private val preferences = context.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    fun write(settings: DownloadHostSettings) {
        // SharedPreferences has no double setter, so the speed is stored as its raw IEEE 754 bits
        // and restored with Double.fromBits. commit writes synchronously and reports whether it
        // succeeded.
        val committed = preferences.edit()
            .putInt(KEY_PARALLEL_LIMIT, settings.parallelLimit)
            .putInt(KEY_CONNECTION_COUNT, settings.connectionCount)
            .putLong(KEY_SPEED_LIMIT_BITS, settings.speedLimitBytesPerSec.toRawBits())
            .putBoolean(KEY_AUTO_RETRY_ENABLED, settings.autoRetryEnabled)
            .putLong(KEY_AUTO_RETRY_INTERVAL_MS, settings.autoRetryIntervalMs)
            .putInt(KEY_AUTO_RETRY_MAX_ATTEMPTS, settings.autoRetryMaxAttempts)
            .commit()
        // A failed commit throws IllegalStateException, so callers are not left assuming the
        // settings were saved.
        check(committed) { "Could not persist native download host settings" }
    }

    fun read(): DownloadHostSettings {
        // The interval is stored in milliseconds, but normalize takes seconds. It is divided by
        // 1_000, so 45_500 ms becomes 45 s and then 45_000 ms. It is clamped to the Int range
        // before the cast, so a huge stored Long cannot wrap.
        return DownloadHostSettingsPolicy.normalize(
            parallelLimit = preferences.getInt(
                KEY_PARALLEL_LIMIT,
                DownloadHostSettingsPolicy.DEFAULT_PARALLEL_LIMIT
            ),
            connectionCount = preferences.getInt(
                KEY_CONNECTION_COUNT,
                DownloadHostSettingsPolicy.DEFAULT_CONNECTION_COUNT
            ),
            speedLimitBytesPerSec = Double.fromBits(preferences.getLong(KEY_SPEED_LIMIT_BITS, 0L)),
            autoRetryEnabled = preferences.getBoolean(KEY_AUTO_RETRY_ENABLED, false),
            autoRetryIntervalSeconds = (
                preferences.getLong(KEY_AUTO_RETRY_INTERVAL_MS, 30_000L) / 1_000L
            ).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt(),
            autoRetryMaxAttempts = preferences.getInt(KEY_AUTO_RETRY_MAX_ATTEMPTS, 3)
        )
    }

    /**
     * These key names are the on-disk format; renaming one makes existing saved values read back
     * as defaults.
     */
    private companion object {
        const val PREFERENCES_NAME = "native_download_host"
        const val KEY_PARALLEL_LIMIT = "parallel_limit"
        const val KEY_CONNECTION_COUNT = "connection_count"
        const val KEY_SPEED_LIMIT_BITS = "speed_limit_bits"
        const val KEY_AUTO_RETRY_ENABLED = "auto_retry_enabled"
        const val KEY_AUTO_RETRY_INTERVAL_MS = "auto_retry_interval_ms"
        const val KEY_AUTO_RETRY_MAX_ATTEMPTS = "auto_retry_max_attempts"
    }
}

/*
 * Host limits and auto-retry settings; the store's read always clamps them through the settings
 * policy.
 */
package com.fenrolor.app

data class DownloadHostSettings(
    val parallelLimit: Int,
    val connectionCount: Int,
    val speedLimitBytesPerSec: Double,
    val autoRetryEnabled: Boolean = false,
    val autoRetryIntervalMs: Long = 30_000L,
    val autoRetryMaxAttempts: Int = 3
)

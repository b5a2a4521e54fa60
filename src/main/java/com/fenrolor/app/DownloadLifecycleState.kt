/*
 * Holds owner, status string, attempt counter, stop reason and update time.
 */
package com.fenrolor.app

data class DownloadLifecycleState(
    val executionOwner: DownloadExecutionOwner,
    val status: String,
    val nativeAttempt: Long,
    val nativeStopReason: String,
    val nativeUpdatedAt: Long,
)

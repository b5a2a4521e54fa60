/*
 * Carries the fields written when a download fails; the retry time and attempt limit default to 0
 * unless given.
 */
package com.fenrolor.app

data class DownloadFailureUpdate(
    val failureReason: String,
    val statusCode: Int,
    val stopReason: String,
    val updatedAt: Long,
    val autoRetryNextAt: Long = 0L,
    val autoRetryMaxAttempts: Int = 0,
)

/*
 * Groups a completion request with an attempt value, an optional checkpoint, and an expected byte
 * count that defaults to 0.
 */
package com.fenrolor.app

data class InterruptedDownloadPublication(
    val request: DownloadCompletionRequest,
    val attempt: Long,
    val checkpoint: DownloadPublicationCheckpoint?,
    val expectedBytes: Long = 0,
)

/*
 * Failure details handed to the store: reasons, destination error code, byte count and timestamp.
 */
package com.fenrolor.app

data class DownloadPublicationFailure(
    val failureReason: String,
    val destinationErrorCode: String,
    val stopReason: String,
    val totalBytes: Long,
    val updatedAt: Long,
)

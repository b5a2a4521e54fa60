/*
 * Persistence contract the coordinator drives for each attempt: begin, checkpoint, commit or
 * failure. Every call is keyed by expectedAttempt and returns whether the store accepted the
 * transition. readInterruptedPublications supplies records that reconcileInterrupted resumes or
 * fails.
 */
package com.fenrolor.app

interface DownloadPublicationStore {
    fun beginPublication(
        request: DownloadCompletionRequest,
        expectedAttempt: Long,
        totalBytes: Long,
        updatedAt: Long,
    ): Boolean

    fun checkpointPublication(
        downloadUid: String,
        expectedAttempt: Long,
        checkpoint: DownloadPublicationCheckpoint,
        updatedAt: Long,
    ): Boolean

    fun commitPublication(
        request: DownloadCompletionRequest,
        expectedAttempt: Long,
        checkpoint: DownloadPublicationCheckpoint,
        legacyFilePath: String,
        updatedAt: Long,
    ): Boolean

    fun commitPublicationFailure(
        request: DownloadCompletionRequest,
        expectedAttempt: Long,
        failure: DownloadPublicationFailure,
    ): Boolean

    fun readInterruptedPublications(): List<InterruptedDownloadPublication>
}

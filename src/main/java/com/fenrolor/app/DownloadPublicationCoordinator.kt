/*
 * Moves a finished download's source file into its destination through a guarded sequence of store
 * transitions: begin, checkpoint once the asset is written, then commit. A failure record is
 * written instead when the source is rejected or any step throws. Every store call carries
 * expectedAttempt, and a false return stops the sequence, deleting the asset if it was already
 * written. The write runs inside capacity.withReservation, using the validated destination and the
 * source size. reconcileInterrupted replays the publications the store reports as interrupted: it
 * finishes checkpointed ones after re-verifying them and re-runs or fails the rest.
 */
package com.fenrolor.app

import java.io.File
import java.net.URI

class DownloadPublicationCoordinator(
    private val store: DownloadPublicationStore,
    private val destinationRuntime: DownloadDestinationRuntime,
    private val capacity: DownloadPublicationCapacity = DownloadPublicationCapacity(),
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) : DownloadCompletionRuntime {
    // Returns the store's verdict. It is false when beginPublication, checkpointPublication or
    // commitPublication refuses the attempt and true after a successful commit. When validation
    // fails or an exception escapes, it is the result of commitPublicationFailure.
    override fun complete(
        request: DownloadCompletionRequest,
        expectedAttempt: Long,
    ): Boolean {
        val source = File(request.sourcePath)
        // A rejected source is recorded as a failure without touching the destination; totalBytes
        // is 0 when the path is not a regular file.
        validateSource(source, request)?.let { (reason, message) ->
            return store.commitPublicationFailure(
                request,
                expectedAttempt,
                DownloadPublicationFailure(
                    failureReason = reason,
                    destinationErrorCode = "",
                    stopReason = message,
                    totalBytes = source.takeIf(File::isFile)?.length() ?: 0L,
                    updatedAt = nowMs(),
                ),
            )
        }
        // Read once after validation; every later size check compares against this value.
        val totalBytes = source.length()
        // Holds the URI of an asset that exists in the destination but is not yet committed, so
        // the catch block knows what to delete; it is cleared wherever the code deletes the asset
        // itself.
        var publishedAssetUri = ""
        return try {
            capacity.withReservation(destinationRuntime.validate(request.destination), totalBytes) {
                // A false return means the store refused to start this attempt, and nothing has
                // been written to the destination yet.
                if (!store.beginPublication(request, expectedAttempt, totalBytes, nowMs())) {
                    return@withReservation false
                }
                val published =
                    destinationRuntime.publish(
                        source,
                        request.displayName,
                        request.mimeType,
                        request.mediaKind,
                        request.destination,
                    )
                // Set before the byte check so that a mismatch throw still leads the catch block
                // to delete the asset.
                publishedAssetUri = published.uri
                if (published.bytesWritten != totalBytes) {
                    throw StorageBackendException(
                        "BYTE_COUNT_MISMATCH",
                        "Published ${published.bytesWritten} bytes; expected $totalBytes",
                    )
                }
                val checkpoint =
                    DownloadPublicationCheckpoint(
                        assetUri = published.uri,
                        mediaStoreUri = published.uri.takeIf {
                            request.destination is StoredMediaStoreDestination &&
                                it.startsWith("content://")
                        }.orEmpty(),
                        expectedBytes = totalBytes,
                    )
                // The checkpoint is stored before finalizing or verifying, so an interrupted run
                // leaves the asset URI and expected size for reconcileInterrupted.
                if (
                    !store.checkpointPublication(
                        request.downloadUid,
                        expectedAttempt,
                        checkpoint,
                        nowMs(),
                    )
                ) {
                    destinationRuntime.deleteAsset(published.uri)
                    publishedAssetUri = ""
                    return@withReservation false
                }
                // Assets that need finalization go through finalizePublication; all others must
                // already exist with exactly totalBytes.
                if (published.requiresFinalization) {
                    destinationRuntime.finalizePublication(
                        published.uri,
                        totalBytes,
                    )
                } else {
                    val inspected =
                        destinationRuntime.inspectAsset(
                            published.uri,
                        )
                    if (
                        !inspected.exists ||
                        inspected.size != totalBytes
                    ) {
                        throw StorageBackendException(
                            "BYTE_COUNT_MISMATCH",
                            "Published asset does not contain the expected bytes",
                        )
                    }
                }
                val legacyPath = fileUriPath(published.uri)
                if (
                    !store.commitPublication(
                        request,
                        expectedAttempt,
                        checkpoint,
                        legacyPath,
                        nowMs(),
                    )
                ) {
                    destinationRuntime.deleteAsset(published.uri)
                    publishedAssetUri = ""
                    return@withReservation false
                }
                if (source.absolutePath != legacyPath) source.delete()
                true
            }
        } catch (error: Exception) {
            // Errors from the cleanup delete are swallowed so that the failure record below is
            // still written.
            if (publishedAssetUri.isNotBlank()) {
                runCatching { destinationRuntime.deleteAsset(publishedAssetUri) }
            }
            // Only the code ENOSPC maps to disk-full. Any other code, including STORAGE_ERROR for
            // exceptions that are not StorageBackendException, maps to storage-unavailable.
            val code = (error as? StorageBackendException)?.code ?: "STORAGE_ERROR"
            store.commitPublicationFailure(
                request,
                expectedAttempt,
                DownloadPublicationFailure(
                    failureReason =
                        if (code == "ENOSPC") {
                            "disk-full"
                        } else {
                            "storage-unavailable"
                        },
                    destinationErrorCode = code,
                    stopReason = "native-publication-failed",
                    totalBytes = totalBytes,
                    updatedAt = nowMs(),
                ),
            )
        }
    }

    // Counts the interrupted publications for which the final store call (or the replayed
    // complete) returned true.
    fun reconcileInterrupted(): Int =
        store.readInterruptedPublications().count { publication ->
            val source = File(publication.request.sourcePath)
            val checkpoint = publication.checkpoint
            // Without a checkpoint, no asset is known. The publication is redone through complete
            // only if the destination allows an uncheckpointed resume and the source still has
            // exactly expectedBytes (e.g. 5000 expected, 5000 on disk).
            if (checkpoint == null || checkpoint.assetUri.isBlank()) {
                val uncheckpointedResume =
                    destinationRuntime.canResumeUncheckpointed(
                        publication.request.destination,
                    )
                if (
                    uncheckpointedResume &&
                    publication.expectedBytes > 0L &&
                    source.isFile &&
                    source.length() == publication.expectedBytes
                ) {
                    return@count complete(
                        publication.request,
                        publication.attempt,
                    )
                }
                // The error code shows why no resume happened: BYTE_COUNT_MISMATCH when resume was
                // allowed but the source check failed, FINALIZE_FAILED when the destination does
                // not allow resuming.
                return@count store.commitPublicationFailure(
                    publication.request,
                    publication.attempt,
                    DownloadPublicationFailure(
                        failureReason = "storage-unavailable",
                        destinationErrorCode = if (uncheckpointedResume) "BYTE_COUNT_MISMATCH" else "FINALIZE_FAILED",
                        stopReason = "native-publication-interrupted",
                        totalBytes = source.takeIf(File::isFile)?.length() ?: 0L,
                        updatedAt = nowMs(),
                    ),
                )
            }
            try {
                val inspected =
                    destinationRuntime.inspectAsset(
                        checkpoint.assetUri,
                    )
                // The checkpointed asset must exist with exactly expectedBytes; anything else
                // throws into the catch, which deletes it.
                if (!inspected.exists || inspected.size != checkpoint.expectedBytes) {
                    throw StorageBackendException(
                        "BYTE_COUNT_MISMATCH",
                        "Interrupted publication is incomplete",
                    )
                }
                // Finalizes again only assets that complete recorded with a MediaStore content
                // URI.
                if (checkpoint.mediaStoreUri.isNotBlank()) {
                    destinationRuntime.finalizePublication(
                        checkpoint.assetUri,
                        checkpoint.expectedBytes,
                    )
                }
                // The commit result is what count tallies; the source is deleted only on a
                // successful commit, with the same same-path exception as in complete.
                store.commitPublication(
                    publication.request,
                    publication.attempt,
                    checkpoint,
                    fileUriPath(checkpoint.assetUri),
                    nowMs(),
                ).also { committed ->
                    if (committed) {
                        val legacyPath = fileUriPath(checkpoint.assetUri)
                        if (source.absolutePath != legacyPath) source.delete()
                    }
                }
            } catch (error: Exception) {
                // An exception at any recovery step discards the checkpointed asset; errors from
                // the delete itself are ignored.
                runCatching {
                    destinationRuntime.deleteAsset(
                        checkpoint.assetUri,
                    )
                }
                val code = (error as? StorageBackendException)?.code ?: "STORAGE_ERROR"
                store.commitPublicationFailure(
                    publication.request,
                    publication.attempt,
                    DownloadPublicationFailure(
                        failureReason =
                            if (code == "ENOSPC") {
                                "disk-full"
                            } else {
                                "storage-unavailable"
                            },
                        destinationErrorCode = code,
                        stopReason = "native-publication-recovery-failed",
                        totalBytes = checkpoint.expectedBytes,
                        updatedAt = nowMs(),
                    ),
                )
            }
        }

    // Returns null for an acceptable source, otherwise a (failureReason, stopReason) pair. A
    // missing or empty file yields unknown/native-source-missing. Only mediaKind "download"
    // inspects in a mode derived from the file extension as a video direct download; other kinds
    // use PLAIN. A rejected payload flagged as challenge markup yields browser-challenge.
    private fun validateSource(
        source: File,
        request: DownloadCompletionRequest,
    ): Pair<String, String>? {
        if (!source.isFile || source.length() <= 0L) {
            return "unknown" to "native-source-missing"
        }
        val mode =
            if (request.mediaKind == "download") {
                MediaPayloadInspector.parseMode(
                    MediaPayloadInspector.directDownloadMode(
                        downloadType = "video",
                        fileExtension = request.fileExt,
                    ),
                )
            } else {
                MediaPayloadInspector.Mode.PLAIN
            }
        val inspection =
            MediaPayloadInspector.inspectFile(
                file = source,
                mode = mode,
            )
        if (inspection.accepted) return null
        return (
            if (inspection.challengeMarkup) {
                "browser-challenge"
            } else {
                "unknown"
            }
        ) to "native-invalid-media-payload"
    }

    private fun fileUriPath(uri: String): String {
        if (!uri.startsWith("file://")) return ""
        return runCatching { URI(uri).path }.getOrNull().orEmpty()
    }
}

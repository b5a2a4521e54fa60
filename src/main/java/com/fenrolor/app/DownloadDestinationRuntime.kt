/*
 * Abstracts where finished downloads go: validating a destination, publishing a file into it, then
 * inspecting, finalizing or deleting the resulting asset by URI.
 */
package com.fenrolor.app

import java.io.File

interface DownloadDestinationRuntime {
    fun validate(destination: StoredDownloadDestination): StorageDestinationValidation
    fun publish(
        source: File,
        displayName: String,
        mimeType: String,
        mediaKind: String,
        destination: StoredDownloadDestination,
    ): StoredPublication
    fun inspectAsset(assetUri: String): StoredAssetInfo
    fun finalizePublication(assetUri: String, expectedBytes: Long)
    fun deleteAsset(assetUri: String): Boolean
    /**
     * Defaults to false, so an implementation that does not override it refuses uncheckpointed
     * resumes.
     */
    fun canResumeUncheckpointed(destination: StoredDownloadDestination): Boolean = false
}

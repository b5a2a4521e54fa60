/*
 * Carries everything needed to finish a transferred file: its source path, naming, media type,
 * destination and display metadata.
 */
package com.fenrolor.app

data class DownloadCompletionRequest(
    val downloadUid: String,
    val sourcePath: String,
    val displayName: String,
    val mimeType: String,
    val mediaKind: String,
    val destination: StoredDownloadDestination,
    val title: String,
    val thumbnail: String,
    val sourceUrl: String,
    val fileExt: String,
    val destinationDisplayName: String
)

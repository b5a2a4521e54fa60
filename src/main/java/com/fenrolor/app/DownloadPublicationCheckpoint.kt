package com.fenrolor.app

/** Publication target of a download asset together with its expected size. */
data class DownloadPublicationCheckpoint(
    val assetUri: String,
    val mediaStoreUri: String,
    val expectedBytes: Long,
)

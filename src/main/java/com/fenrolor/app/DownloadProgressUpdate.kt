package com.fenrolor.app

/** Live byte counters for a download that is still writing. */
data class DownloadProgressUpdate(
    val progress: Int,
    val receivedBytes: Long,
    val totalBytes: Long,
    val downloadSpeed: Long,
    val updatedAt: Long,
)

/*
 * Pairs a download UID with its lifecycle state as one stored record.
 */
package com.fenrolor.app

data class DownloadLifecycleRecord(
    val downloadUid: String,
    val state: DownloadLifecycleState,
)

/*
 * Holds one snapshot of downloads.db settings, as checked by verifySharedDatabase.
 */
package com.fenrolor.app

internal data class DownloadDatabaseInspection(
    val path: String,
    val userVersion: Int,
    val journalMode: String,
    val busyTimeoutMs: Int,
    val hasLifecycleColumns: Boolean,
)

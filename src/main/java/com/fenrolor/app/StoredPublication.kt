/*
 * Records a written item's uri, byte count, name, volume and path, and whether it still needs
 * finalization.
 */
package com.fenrolor.app

data class StoredPublication(
    val uri: String,
    val bytesWritten: Long,
    val displayName: String,
    val volumeName: String,
    val relativePath: String,
    val requiresFinalization: Boolean,
)

/*
 * A download destination made of a volume name, a relative folder, and a display name.
 */
package com.fenrolor.app

data class StoredMediaStoreDestination(
    val volumeName: String,
    val relativeFolder: String,
    override val displayName: String,
) : StoredDownloadDestination

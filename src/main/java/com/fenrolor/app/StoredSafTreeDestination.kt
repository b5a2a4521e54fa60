/*
 * A download destination identified by a tree uri string and a display name.
 */
package com.fenrolor.app

data class StoredSafTreeDestination(
    val treeUri: String,
    override val displayName: String,
) : StoredDownloadDestination

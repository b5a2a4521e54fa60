/*
 * Describes a stored item: whether it exists, its size if known, its name, and its location.
 */
package com.fenrolor.app

data class StoredAssetInfo(
    val exists: Boolean,
    val size: Long?,
    val displayName: String,
    val location: String = "",
)

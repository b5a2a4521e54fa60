/*
 * Bundles the inputs for one transfer call as a data class: source URL, target path, headers, ids,
 * connection count and speed limit. The route, byte range and plan default to null.
 */
package com.fenrolor.app

data class DownloadTransferRequest(
    val url: String,
    val filePath: String,
    val headers: Map<String, String>,
    val downloadUid: Int,
    val id: Int,
    val connectionCount: Int,
    val speedLimitBytesPerSec: Double,
    val attempt: Double?,
    val mediaPayloadMode: String?,
    val networkRouteId: String? = null,
    val byteRange: DownloadTransferByteRange? = null,
    val plan: DownloadTransferPlan? = null
)

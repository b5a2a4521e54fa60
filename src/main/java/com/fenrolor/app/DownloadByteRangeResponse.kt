/*
 * Holds the status code and raw header text that DownloadByteRangePolicy.validate checks.
 */
package com.fenrolor.app

data class DownloadByteRangeResponse(
    val statusCode: Int,
    val contentRange: String,
    val contentLength: String,
)

/*
 * Describes one fetchable unit with separate download and output paths. The byte range and AES-128
 * details are optional and default to null.
 */
package com.fenrolor.app

data class DownloadTransferUnit(
    val id: Int,
    val url: String,
    val downloadPath: String,
    val outputPath: String,
    val headers: Map<String, String>,
    val fileUid: String,
    val type: String,
    val byteRange: DownloadTransferByteRange? = null,
    val aes128: DownloadTransferAes128? = null
)

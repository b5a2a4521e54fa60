/*
 * Holds a key string and an IV string without validating either.
 */
package com.fenrolor.app

data class DownloadTransferAes128(
    val keyHex: String,
    val ivHex: String,
)

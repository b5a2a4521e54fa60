/*
 * A non-empty byte range given by offset and length whose last byte must fit in a Long.
 */
package com.fenrolor.app

data class DownloadTransferByteRange(
    val offset: Long,
    val length: Long,
) {
    val endInclusive: Long

    init {
        require(offset >= 0) { "Byte-range offset must be non-negative" }
        require(length > 0) { "Byte-range length must be positive" }
        // For example, offset 10 and length 5 give endInclusive 14; this check stops the sum from
        // overflowing.
        require(offset <= Long.MAX_VALUE - (length - 1)) { "Byte range overflows" }
        endInclusive = offset + length - 1
    }
}

/*
 * Turns HLS AES-128 key and IV inputs into 16-byte arrays, either by decoding a 32-digit hex
 * string or by building an IV from an unsigned media sequence number.
 */
package com.fenrolor.app

object DownloadAes128Policy {
    private val hexPattern = Regex("^[0-9a-fA-F]{32}$")
    private val sequencePattern = Regex("^(?:0|[1-9][0-9]*)$")

    fun parseHex(value: String, label: String): ByteArray {
        require(hexPattern.matches(value)) { "$label must contain exactly 16 hexadecimal bytes" }
        // Each byte comes from two hex digits; for example, a value starting "0aff" gives bytes 10
        // and -1 first.
        return ByteArray(16) { index ->
            value.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }

    // The sequence number is written big-endian into the last 8 bytes of the IV.
    fun ivFromSequence(value: String): ByteArray {
        require(sequencePattern.matches(value)) { "Invalid unsigned HLS media sequence" }
        // The regex accepts any length of digits, so values above 18446744073709551615 are caught
        // here.
        var remaining = value.toULongOrNull()
            ?: throw IllegalArgumentException("HLS media sequence exceeds unsigned 64-bit range")
        return ByteArray(16).also { output ->
            for (index in 15 downTo 8) {
                output[index] = (remaining and 0xFFu).toByte()
                remaining = remaining shr 8
            }
        }
    }
}

package com.fenrolor.app

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

internal object BoundedTextReader {
    class TooLarge : Exception()

    @Throws(TooLarge::class, IOException::class)
    fun read(
        input: InputStream,
        limit: Int,
    ): String {
        require(limit >= 0)
        /**
         * The initial capacity is capped so a huge limit does not allocate its full size up front.
         */
        val output = ByteArrayOutputStream(minOf(limit, DEFAULT_BUFFER_SIZE))
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            // Ask for one byte more than the limit allows so an oversized input is detected.
            val read = input.read(buffer, 0, minOf(buffer.size, limit - output.size() + 1))
            if (read < 0) break
            if (read == 0) {
                // A zero-length read does not signal end of stream; fall back to a single-byte read.
                val single = input.read()
                if (single < 0) break
                // A limit of 0 accepts only an empty stream.
                if (output.size() == limit) throw TooLarge()
                output.write(single)
            } else {
                if (read > limit - output.size()) throw TooLarge()
                output.write(buffer, 0, read)
            }
        }
        /**
         * Bytes are decoded as UTF-8 only after the whole bounded read, so a multi-byte character
         * is never split between buffers.
         */
        return output.toString(Charsets.UTF_8.name())
    }
}

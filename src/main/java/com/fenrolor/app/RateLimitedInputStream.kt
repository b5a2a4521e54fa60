package com.fenrolor.app

import java.io.InputStream

/** Pass-through body stream that charges every byte read to the process-wide rate limiter. */
internal class RateLimitedInputStream(
    private val delegate: InputStream,
) : InputStream() {
    override fun read(): Int {
        val value = delegate.read()
        if (value >= 0) DownloadRateLimiter.charge(1)
        return value
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val count = delegate.read(b, off, len)
        if (count > 0) DownloadRateLimiter.charge(count)
        return count
    }

    override fun available(): Int = delegate.available()

    override fun close() = delegate.close()
}

/*
 * Wraps a connected response so that only its body stream is throttled through
 * `RateLimitedInputStream`, while the status, headers and redirect location pass through from the
 * delegate.
 */
package com.fenrolor.app

import com.liulishuo.okdownload.core.connection.DownloadConnection
import java.io.InputStream

internal class RateLimitedConnected(
    private val delegate: DownloadConnection.Connected,
) : DownloadConnection.Connected {
    override fun getResponseCode() = delegate.responseCode
    /**
     * Each call wraps whatever stream the delegate returns in a new `RateLimitedInputStream`.
     */
    override fun getInputStream(): InputStream = RateLimitedInputStream(delegate.inputStream)
    override fun getResponseHeaderFields() = delegate.responseHeaderFields
    override fun getResponseHeaderField(name: String?) = delegate.getResponseHeaderField(name)
    override fun getRedirectLocation() = delegate.redirectLocation
}

/*
 * Forwards request setup, header queries and release to the delegate unchanged. Only `execute`
 * adds anything: it wraps the connected result so that reading the body goes through the rate
 * limiter.
 */
package com.fenrolor.app

import com.liulishuo.okdownload.core.connection.DownloadConnection

internal class RateLimitedConnection(
    private val delegate: DownloadConnection,
) : DownloadConnection {
    override fun addHeader(name: String?, value: String?) = delegate.addHeader(name, value)
    override fun setRequestMethod(method: String) = delegate.setRequestMethod(method)
    /**
     * Each call wraps the delegate's result in a new `RateLimitedConnected`.
     */
    override fun execute(): DownloadConnection.Connected = RateLimitedConnected(delegate.execute())
    override fun release() = delegate.release()
    override fun getRequestProperties() = delegate.requestProperties
    override fun getRequestProperty(key: String?) = delegate.getRequestProperty(key)
}

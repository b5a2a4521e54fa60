/*
 * Wraps every connection made by the delegate factory in a `RateLimitedConnection`, so throttling
 * applies on top of whatever connection type that factory builds.
 */
package com.fenrolor.app

import com.liulishuo.okdownload.core.connection.DownloadConnection

class RateLimitedConnectionFactory(
    private val delegate: DownloadConnection.Factory,
) : DownloadConnection.Factory {
    override fun create(url: String): DownloadConnection =
        RateLimitedConnection(delegate.create(url))
}

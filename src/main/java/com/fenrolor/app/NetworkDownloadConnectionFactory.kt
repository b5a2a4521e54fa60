/*
 * Creates a `NetworkDownloadConnection` for each URL string, sharing one opener across all of
 * them. The secondary constructor builds that opener from a `Network`'s `openConnection`, so every
 * request goes through that network.
 */
package com.fenrolor.app

import android.net.Network
import com.liulishuo.okdownload.core.connection.DownloadConnection
import java.net.URL

class NetworkDownloadConnectionFactory(
    private val opener: DownloadUrlConnectionOpener,
) : DownloadConnection.Factory {
    constructor(network: Network) : this(DownloadUrlConnectionOpener(network::openConnection))

    /**
     * An invalid URL string makes `URL` throw `MalformedURLException` here.
     */
    override fun create(url: String): DownloadConnection =
        NetworkDownloadConnection(URL(url), opener)
}

/*
 * Holds one connect and read timeout pair, in milliseconds. It applies the pair both to plain
 * URLConnections and to okdownload's connection configuration, so both paths time out alike.
 */
package com.fenrolor.app

import com.liulishuo.okdownload.core.connection.DownloadUrlConnection
import java.net.URLConnection

internal object DownloadConnectionTimeouts {
    const val CONNECT_TIMEOUT_MS: Int = 15_000
    const val READ_TIMEOUT_MS: Int = 30_000

    fun apply(connection: URLConnection) {
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
    }

    fun okDownloadConfiguration(): DownloadUrlConnection.Configuration =
        DownloadUrlConnection.Configuration()
            .connectTimeout(CONNECT_TIMEOUT_MS)
            .readTimeout(READ_TIMEOUT_MS)
}

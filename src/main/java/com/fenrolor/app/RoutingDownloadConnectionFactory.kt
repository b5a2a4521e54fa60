/*
 * Creates a RoutingDownloadConnection for each URL, passing along the same fallback factory and
 * route registry every time.
 */
package com.fenrolor.app

import com.liulishuo.okdownload.core.connection.DownloadConnection

class RoutingDownloadConnectionFactory(
  private val fallback: DownloadConnection.Factory,
  private val routes: DownloadNetworkRouteRegistry
) : DownloadConnection.Factory {
  override fun create(url: String): DownloadConnection = RoutingDownloadConnection(url, fallback, routes)
}

/*
 * Delays the choice of connection factory until `execute`. Headers and method are buffered first.
 * An internal route header then selects a factory from the registry, or the fallback when no route
 * is set. The remaining headers and the method are replayed onto the new connection, whose
 * connected result is cached, and `release` is passed to that connection.
 */
package com.fenrolor.app

import com.liulishuo.okdownload.core.connection.DownloadConnection
import java.io.IOException

internal class RoutingDownloadConnection(
    private val url: String,
    private val fallback: DownloadConnection.Factory,
    private val routes: DownloadNetworkRouteRegistry,
) : DownloadConnection {
    private val headers = linkedMapOf<String, MutableList<String>>()
    /**
     * Null means the method was never set, so the created connection keeps its own default.
     */
    private var requestMethod: String? = null
    private var delegate: DownloadConnection? = null
    private var connected: DownloadConnection.Connected? = null

    override fun addHeader(name: String?, value: String?) {
        if (name == null || value == null) return
        headers.getOrPut(name) { mutableListOf() }.add(value)
    }

    override fun setRequestMethod(method: String): Boolean {
        requestMethod = method
        return true
    }

    override fun execute(): DownloadConnection.Connected {
        // A later call returns the cached result without creating another connection.
        connected?.let { return it }
        // The route header selects the network factory and is never sent upstream.
        val route = headers.entries.firstOrNull { it.key.equals(INTERNAL_NETWORK_ROUTE_HEADER, ignoreCase = true) }?.value?.lastOrNull()
        val factory = if (route == null) {
            fallback
        } else {
            // A route that no longer resolves fails the request rather than falling back.
            routes.resolve(route) ?: throw IOException("Assigned download network route is no longer available")
        }
        val next = factory.create(url)
        for ((name, values) in headers) {
            if (name.equals(INTERNAL_NETWORK_ROUTE_HEADER, ignoreCase = true)) continue
            for (value in values) next.addHeader(name, value)
        }
        requestMethod?.let(next::setRequestMethod)
        // Stored before `execute`, so `release` can still reach this connection if `execute`
        // throws.
        delegate = next
        // The result is cached only on success, so a failed call leaves `connected` null and the
        // next call creates a new connection.
        return next.execute().also { connected = it }
    }

    override fun release() {
        // Does nothing when `execute` has never been called.
        delegate?.release()
    }

    /**
     * The route header is left out, so callers see only the headers that are sent upstream.
     */
    override fun getRequestProperties(): MutableMap<String, MutableList<String>> =
        headers.filterKeys { !it.equals(INTERNAL_NETWORK_ROUTE_HEADER, ignoreCase = true) }
            .mapValuesTo(linkedMapOf()) { it.value.toMutableList() }

    override fun getRequestProperty(key: String?): String? =
        if (key == null || key.equals(INTERNAL_NETWORK_ROUTE_HEADER, ignoreCase = true)) {
            null
        } else {
            headers.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value?.lastOrNull()
        }
}

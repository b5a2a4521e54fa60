package com.fenrolor.app

import com.liulishuo.okdownload.core.connection.DownloadConnection

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Maps route IDs to native connection factories.
 *
 * Each registration gets a new generation, so a stale lease cannot remove a
 * factory registered later under the same route ID.
 */
class DownloadNetworkRouteRegistry {
    private val generations = AtomicLong()
    private val routes = ConcurrentHashMap<String, Entry>()

    fun register(
        routeId: String,
        factory: DownloadConnection.Factory,
    ): DownloadNetworkRouteLease {
        // A blank ID is rejected with IllegalArgumentException.
        require(routeId.isNotBlank()) { "Download network route ID cannot be blank" }
        // Generations come from one counter, so re-registering an ID always gets a higher number
        // than its earlier lease.
        val generation = generations.incrementAndGet()
        // Replaces any earlier factory under this ID; the earlier lease then no longer matches.
        routes[routeId] = Entry(generation, factory)
        return DownloadNetworkRouteLease(routeId, generation)
    }

    fun unregister(lease: DownloadNetworkRouteLease) {
        // Atomic check-and-remove: returning null deletes the entry, but only when the generation
        // matches, so an old lease leaves a newer factory in place.
        routes.computeIfPresent(lease.routeId) { _, current ->
            if (current.generation == lease.generation) null else current
        }
    }

    /**
     * Null when the route is unregistered or was never registered.
     */
    internal fun resolve(routeId: String): DownloadConnection.Factory? =
        routes[routeId]?.factory

    private data class Entry(
        val generation: Long,
        val factory: DownloadConnection.Factory,
    )
}

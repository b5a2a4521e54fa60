/*
 * Pairs a route ID with its registration generation; only this module can create one.
 */
package com.fenrolor.app

class DownloadNetworkRouteLease internal constructor(
    val routeId: String,
    internal val generation: Long,
)

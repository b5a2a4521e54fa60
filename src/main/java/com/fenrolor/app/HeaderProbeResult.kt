/*
 * Holds a probe's final status code, its comma-joined header values and its final URL.
 */
package com.fenrolor.app

internal data class HeaderProbeResult(
    val status: Int,
    val headers: Map<String, String>,
    val url: String,
)

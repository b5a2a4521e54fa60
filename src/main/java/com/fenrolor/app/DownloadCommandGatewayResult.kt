/*
 * Reports whether a download command was handled, accepted, why, and at which attempt.
 */
package com.fenrolor.app

data class DownloadCommandGatewayResult(
    val handled: Boolean,
    val accepted: Boolean,
    val reason: String,
    val attempt: Long = 0L
)

/*
 * Decides whether a download outcome gets a notification: only completed or failed downloads while
 * the app is in the background, with notifications enabled and no retry pending.
 */
package com.fenrolor.app

object DownloadOutcomePolicy {

    fun shouldNotify(
        status: String,
        foreground: Boolean,
        enabled: Boolean,
        retryPending: Boolean
    ): Boolean =
        !foreground &&
            enabled &&
            !retryPending &&
            status in setOf("completed", "failed")
}

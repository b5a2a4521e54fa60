/*
 * Single-method hook that handoff calls to make sure the host runs.
 */
package com.fenrolor.app

internal fun interface DownloadHostScheduler {
    fun ensureScheduled(): HostScheduleResult
}

/*
 * Outcomes of scheduling the download job: accepted, already scheduled, rejected with a reason, or
 * unsupported.
 */
package com.fenrolor.app

sealed class DownloadUidtScheduleResult {
    data object Accepted : DownloadUidtScheduleResult()

    data object AlreadyScheduled : DownloadUidtScheduleResult()

    data class Rejected(
        val reason: String,
    ) : DownloadUidtScheduleResult()

    data object Unsupported : DownloadUidtScheduleResult()
}

/*
 * The outcome of a coordinator command: accepted at an attempt, rejected with a reason, lost to
 * contention, or no such download.
 */
package com.fenrolor.app

sealed class DownloadCoordinatorCommandResult {
    data class Accepted(val attempt: Long) : DownloadCoordinatorCommandResult()
    data class Rejected(val reason: String) : DownloadCoordinatorCommandResult()
    data object Contended : DownloadCoordinatorCommandResult()
    data object Missing : DownloadCoordinatorCommandResult()
}

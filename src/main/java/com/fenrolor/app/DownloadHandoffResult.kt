/*
 * Outcomes of a handoff; alreadyOwned is true when the call did not change the stored state.
 */
package com.fenrolor.app

internal sealed class DownloadHandoffResult {
    data class Accepted(
        val attempt: Long,
        val alreadyOwned: Boolean
    ) : DownloadHandoffResult()

    data class Rejected(val reason: String) : DownloadHandoffResult()
    data object Missing : DownloadHandoffResult()
    data object Contended : DownloadHandoffResult()
}

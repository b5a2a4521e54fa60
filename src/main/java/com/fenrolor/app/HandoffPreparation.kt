/*
 * Outcome of preparing a handoff: an accepted lifecycle state with a changed flag, or a rejection
 * with a reason.
 */
package com.fenrolor.app

sealed class HandoffPreparation {
  data class Accepted(val state: DownloadLifecycleState, val changed: Boolean) : HandoffPreparation()
  data class Rejected(val reason: String) : HandoffPreparation()
}

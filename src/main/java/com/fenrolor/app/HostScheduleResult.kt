/*
 * A two-way outcome: the single Accepted value, or Rejected carrying a reason string.
 */
package com.fenrolor.app

sealed class HostScheduleResult {
    data object Accepted : HostScheduleResult()
    data class Rejected(val reason: String) : HostScheduleResult()
}

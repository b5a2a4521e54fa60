/*
 * Carries whether a handoff was accepted, its attempt number and a reason.
 */
package com.fenrolor.app

data class DownloadLocalProcessingHandoff(
    val accepted: Boolean,
    val attempt: Long,
    val reason: String,
)

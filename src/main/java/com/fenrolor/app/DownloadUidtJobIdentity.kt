package com.fenrolor.app

internal object DownloadUidtJobIdentity {
    // Only the app's fixed job id counts, and the callback must report the same id.
    fun matches(sessionJobId: Int, callbackJobId: Int): Boolean {
        // Any other session job id fails even when both ids are equal.
        return sessionJobId == DownloadUidtScheduler.JOB_ID && callbackJobId == sessionJobId
    }
}

/*
 * Picks the execution host for a given Android API level.
 */
package com.fenrolor.app

internal object DownloadExecutionHostPolicy {
    /**
     * Branches are tested highest first, so 34 maps to UIDT, 30 to WORK_MANAGER and 23 to
     * UNSUPPORTED.
     */
    fun select(apiLevel: Int): DownloadExecutionHost = when {
        apiLevel >= 34 -> DownloadExecutionHost.UIDT
        apiLevel >= 24 -> DownloadExecutionHost.WORK_MANAGER
        else -> DownloadExecutionHost.UNSUPPORTED
    }
}

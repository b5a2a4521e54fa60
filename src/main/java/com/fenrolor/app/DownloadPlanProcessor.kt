/*
 * Contract for running and cancelling post-download work on a plan.
 */
package com.fenrolor.app

interface DownloadPlanProcessor {
    fun process(
        downloadUid: Int,
        plan: DownloadTransferPlan,
        onComplete: (Result<String>) -> Unit,
    )

    fun cancel(downloadUid: Int)
}

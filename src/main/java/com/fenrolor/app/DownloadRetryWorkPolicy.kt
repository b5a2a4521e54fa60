/*
 * Names retry wakes for WorkManager, with one unique name per deadline.
 */
package com.fenrolor.app

object DownloadRetryWorkPolicy {
    const val WORK_TAG = "native-download-retry"

    private const val WORK_NAME_PREFIX = "native-download-retry-at"

    fun workName(deadlineMs: Long): String = "$WORK_NAME_PREFIX:$deadlineMs"
}

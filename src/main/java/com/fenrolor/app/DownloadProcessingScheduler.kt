/*
 * Enqueues DownloadProcessingWorker as unique one-time work under a fixed name, tagged for lookup.
 */
package com.fenrolor.app

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

class DownloadProcessingScheduler(private val context: Context) {
    fun ensureScheduled(): Boolean {
        return try {
            val request = OneTimeWorkRequest.Builder(DownloadProcessingWorker::class.java)
                .addTag(DownloadProcessingWorkPolicy.WORK_TAG)
                .build()
            // KEEP leaves already queued or running work in place, so repeated calls never start a
            // second worker.
            WorkManager.getInstance(context).enqueueUniqueWork(
                DownloadProcessingWorkPolicy.UNIQUE_WORK_NAME,
                ExistingWorkPolicy.KEEP,
                request,
            )
            true
        } catch (_: RuntimeException) {
            false
        }
    }
}

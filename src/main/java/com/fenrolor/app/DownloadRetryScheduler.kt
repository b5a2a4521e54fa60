package com.fenrolor.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules one WorkManager wake for the earliest stored retry deadline; the deadline travels in
 * the input data under KEY_DEADLINE_MS.
 */
class DownloadRetryScheduler(private val context: Context, private val store: DownloadRetryStore) {
    /**
     * Returns false when nothing is stored or WorkManager throws, true once the unique work is
     * enqueued.
     */
    fun reconcile(nowMs: Long = System.currentTimeMillis()): Boolean {
        val deadlineMs = store.readEarliestRetryAt() ?: return false
        // A deadline already past gives a delay of zero, so the worker runs as soon as the network
        // allows.
        val request = OneTimeWorkRequest.Builder(DownloadRetryWorker::class.java)
            .setInitialDelay((deadlineMs - nowMs).coerceAtLeast(0), TimeUnit.MILLISECONDS)
            // The worker runs only once a network connection is available.
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(Data.Builder().putLong(KEY_DEADLINE_MS, deadlineMs).build())
            .addTag(DownloadRetryWorkPolicy.WORK_TAG)
            .build()

        return try {
            // A different earliest deadline gets a different unique name, so it is enqueued
            // alongside any older wake rather than replacing it.
            WorkManager.getInstance(context).enqueueUniqueWork(
                DownloadRetryWorkPolicy.workName(deadlineMs),
                // The deadline is part of the work identity. Keeping an existing
                // identical wake avoids resetting its delay.
                ExistingWorkPolicy.KEEP,
                request
            )
            true
        } catch (_: RuntimeException) {
            // WorkManager could not accept the work; report that nothing was scheduled.
            false
        }
    }

    companion object {
        const val KEY_DEADLINE_MS = "retry_deadline_ms"
    }
}

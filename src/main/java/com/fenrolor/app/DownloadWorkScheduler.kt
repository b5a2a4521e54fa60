/*
 * Enqueues one unique WorkManager request for DownloadWorker on API levels 24 through 33,
 * requiring a connected network and tagged with the host tag. Because it uses
 * ExistingWorkPolicy.KEEP, repeated calls leave existing work under the same name untouched.
 */
package com.fenrolor.app

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

class DownloadWorkScheduler(private val context: Context) : DownloadHostScheduler {
  override fun ensureScheduled(): HostScheduleResult {
    // API 34 and later are rejected here; DownloadUidtScheduler covers those levels through
    // JobScheduler.
    if (!DownloadWorkHostPolicy.supports(Build.VERSION.SDK_INT)) {
      return HostScheduleResult.Rejected("workmanager-unsupported")
    }
    val request = OneTimeWorkRequestBuilder<DownloadWorker>()
      .setConstraints(
        Constraints.Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED)
          .build(),
      )
      .addTag(DownloadWorkHostPolicy.WORK_TAG)
      .build()
    return try {
      WorkManager.getInstance(context)
        .enqueueUniqueWork(
          DownloadWorkHostPolicy.UNIQUE_WORK_NAME,
          ExistingWorkPolicy.KEEP,
          request,
        )
      // Accepted means only that the enqueue call returned; it says nothing about whether the work
      // has run.
      HostScheduleResult.Accepted
    } catch (_: RuntimeException) {
      // This also catches the IllegalStateException that WorkManager.getInstance throws when
      // WorkManager is not initialized.
      HostScheduleResult.Rejected("workmanager-enqueue-failed")
    }
  }
}

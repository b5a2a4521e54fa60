/*
 * Schedules one user-initiated JobScheduler job for DownloadUidtJobService on API 34 and later,
 * and reports the outcome as a DownloadUidtScheduleResult instead of throwing. Scheduling and
 * cancelling share the fixed JOB_ID. A new schedule call keeps a pending job whose network request
 * already permits VPNs, and otherwise submits a fresh job under the same id. Scheduler failures,
 * whether a failure code or a thrown exception, come back as Rejected with a short reason string.
 */
package com.fenrolor.app

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.RequiresApi

class DownloadUidtScheduler(private val context: Context) {

  companion object {
    /**
     * Fixed job identity; scheduling again with this id replaces any pending job with that id.
     */
    const val JOB_ID = 960644180
    private const val MIN_BACKOFF_MILLIS = 10_000L
  }

  /**
   * Below API 34, Unsupported is returned without touching JobScheduler.
   */
  fun schedule(estimatedDownloadBytes: Long? = null): DownloadUidtScheduleResult {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      return DownloadUidtScheduleResult.Unsupported
    }
    return scheduleApi34(estimatedDownloadBytes)
  }

  @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
  private fun scheduleApi34(estimatedDownloadBytes: Long?): DownloadUidtScheduleResult {
    val scheduler = context.getSystemService(JobScheduler::class.java)
      ?: return DownloadUidtScheduleResult.Rejected("jobscheduler-unavailable")
    val existingJob = scheduler.getPendingJob(JOB_ID)
    if (existingJob != null) {
      // A pending job that already allows VPN networks is kept as is.
      val existingRequest = existingJob.requiredNetwork
      if (existingRequest != null && !existingRequest.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
        return DownloadUidtScheduleResult.AlreadyScheduled
      }
    }
    // A default NetworkRequest carries NOT_VPN, so removing it lets the job run over a VPN; jobs
    // built here therefore pass the check above on the next call.
    val networkRequest = NetworkRequest.Builder()
      .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
      .build()
    // Failed attempts back off exponentially from a 10 second base.
    val builder = JobInfo.Builder(
      JOB_ID,
      ComponentName(context, DownloadUidtJobService::class.java),
    )
      .setUserInitiated(true)
      .setRequiredNetwork(networkRequest)
      .setBackoffCriteria(MIN_BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
    // Null or negative estimates are skipped, so -1 leaves the estimate unset; upload bytes are
    // always reported as 0.
    estimatedDownloadBytes?.takeIf { it >= 0L }?.let {
      builder.setEstimatedNetworkBytes(it, 0L)
    }
    return try {
      // Any code other than the two known results maps to schedule-unknown-result.
      when (scheduler.schedule(builder.build())) {
        JobScheduler.RESULT_FAILURE -> DownloadUidtScheduleResult.Rejected("schedule-rejected")
        JobScheduler.RESULT_SUCCESS -> DownloadUidtScheduleResult.Accepted
        else -> DownloadUidtScheduleResult.Rejected("schedule-unknown-result")
      }
    } catch (_: SecurityException) {
      // A SecurityException becomes schedule-not-allowed; an IllegalArgumentException from
      // building or scheduling becomes schedule-invalid.
      DownloadUidtScheduleResult.Rejected("schedule-not-allowed")
    } catch (_: IllegalArgumentException) {
      DownloadUidtScheduleResult.Rejected("schedule-invalid")
    }
  }

  /**
   * Nothing happens if the JobScheduler service is unavailable.
   */
  fun cancel() {
    context.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
  }
}

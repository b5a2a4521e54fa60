/*
 * Picks a download execution host from the running SDK level and schedules work on it. Each host's
 * outcome is mapped into a common `HostScheduleResult`. The `DownloadUidtScheduler` outcomes are
 * translated case by case, the `DownloadWorkScheduler` result passes through unchanged, and an
 * unsupported host is rejected outright.
 */
package com.fenrolor.app

import android.content.Context
import android.os.Build

class PlatformDownloadHostScheduler(
    private val context: Context,
) : DownloadHostScheduler {
    override fun ensureScheduled(): HostScheduleResult =
        when (DownloadExecutionHostPolicy.select(Build.VERSION.SDK_INT)) {
            DownloadExecutionHost.UIDT ->
                when (val result = DownloadUidtScheduler(context).schedule()) {
                    // An already-scheduled job counts as accepted, so repeated calls do not report
                    // a failure.
                    DownloadUidtScheduleResult.Accepted,
                    DownloadUidtScheduleResult.AlreadyScheduled,
                    -> HostScheduleResult.Accepted
                    // A fixed reason string separates this case from a rejection that carries its
                    // own reason.
                    DownloadUidtScheduleResult.Unsupported ->
                        HostScheduleResult.Rejected("uidt-unsupported")
                    is DownloadUidtScheduleResult.Rejected ->
                        HostScheduleResult.Rejected(result.reason)
                }
            DownloadExecutionHost.WORK_MANAGER ->
                DownloadWorkScheduler(context).ensureScheduled()
            DownloadExecutionHost.UNSUPPORTED ->
                HostScheduleResult.Rejected("host-unsupported")
        }
}

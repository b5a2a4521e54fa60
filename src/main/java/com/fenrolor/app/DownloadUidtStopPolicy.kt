package com.fenrolor.app

import android.app.job.JobParameters

object DownloadUidtStopPolicy {
    /** A stop the user or the app asked for is final; every other stop reason asks for a reschedule. */
    fun wantsReschedule(stopReason: Int): Boolean =
        stopReason != JobParameters.STOP_REASON_USER &&
            stopReason != JobParameters.STOP_REASON_CANCELLED_BY_APP
}

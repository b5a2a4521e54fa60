/*
 * Holds the identifiers the processing work shares and decides per API level how it runs in the
 * foreground. The scheduler uses the unique name and tag, while the type and fallback checks turn
 * on the API level.
 */
package com.fenrolor.app

import android.content.pm.ServiceInfo
import android.os.Build

internal object DownloadProcessingWorkPolicy {
    const val UNIQUE_WORK_NAME = "native-media-processing"
    const val WORK_TAG = "native-media-processing-host"
    const val NOTIFICATION_ID = 960647250

    private const val FOREGROUND_START_NOT_ALLOWED =
        "android.app.ForegroundServiceStartNotAllowedException"

    fun canContinueWithoutForeground(
        apiLevel: Int,
        errorClassName: String,
    ): Boolean {
        // Below Android 12 (S) this is always false; from S on, only the named start-not-allowed
        // exception lets the work go on without the foreground.
        if (apiLevel < Build.VERSION_CODES.S) return false
        return errorClassName == FOREGROUND_START_NOT_ALLOWED
    }

    /**
     * API level 35 and above uses the media processing type; older levels use data sync.
     */
    fun foregroundServiceType(apiLevel: Int): Int =
        if (apiLevel >= 35) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING
        } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        }
}

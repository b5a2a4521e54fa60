package com.fenrolor.app

/** Colours and icon shared by the download notifications; framework art only. */
object DownloadNotificationLook {
    const val DOWNLOADING: Int = 0xFF1E88E5.toInt()
    const val PAUSED: Int = 0xFFFB8C00.toInt()
    const val SMALL_ICON: Int = android.R.drawable.stat_sys_download
}

package com.fenrolor.app

import android.os.Build

/** WorkManager host policy for native transfers on API levels 24 through 33. */
object DownloadWorkHostPolicy {
  const val UNIQUE_WORK_NAME: String = "native-direct-downloads"
  const val WORK_TAG: String = "native-direct-download-host"

  /**
   * True for API 24 through 33; API 34 and above use the user-initiated job instead.
   */
  fun supports(apiLevel: Int): Boolean = apiLevel in Build.VERSION_CODES.N until
    Build.VERSION_CODES.UPSIDE_DOWN_CAKE
}

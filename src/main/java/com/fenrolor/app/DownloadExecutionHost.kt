/*
 * The hosts a download can run under, including one for unsupported API levels.
 */
package com.fenrolor.app

internal enum class DownloadExecutionHost {
    UIDT,
    WORK_MANAGER,
    UNSUPPORTED,
}

/*
 * Declares a read by UID and a conditional record replacement that reports success.
 */
package com.fenrolor.app

interface DownloadLifecycleStore {
    fun read(downloadUid: String): DownloadLifecycleRecord?

    fun compareAndSet(
        expected: DownloadLifecycleRecord,
        replacement: DownloadLifecycleRecord,
    ): Boolean
}

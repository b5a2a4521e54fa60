/*
 * Retry storage contract; a null earliest deadline makes the scheduler enqueue nothing.
 */
package com.fenrolor.app

interface DownloadRetryStore {
    fun readEarliestRetryAt(): Long?
    fun hasPendingRetryWork(): Boolean
    fun activateDueRetries(nowMs: Long, limit: Int): Int
}

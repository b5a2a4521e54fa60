/*
 * Lets callers set or clear an event observer, start a request, and cancel by download uid through
 * a Boolean callback.
 */
package com.fenrolor.app

interface DownloadTransferRuntime {
    fun setDurableEventObserver(observer: DownloadTransferEventObserver?)
    fun makeRequest(request: DownloadTransferRequest): Int
    fun cancelByDownloadUid(downloadUid: Int, onStopped: (Boolean) -> Unit)
}

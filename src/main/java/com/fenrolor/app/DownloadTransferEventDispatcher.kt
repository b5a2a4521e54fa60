package com.fenrolor.app

import android.util.Log

class DownloadTransferEventDispatcher(
  private val eventHub: DownloadTransferEventHub,
) {
  /**
   * Volatile so a swap from another thread is seen by the next publish without locking.
   */
  @Volatile private var durableObserver: DownloadTransferEventObserver? = null

  fun setDurableObserver(observer: DownloadTransferEventObserver?) {
    durableObserver = observer
  }

  /**
   * Observer exceptions are logged and treated as a rejection, so the hub never sees an event that
   * failed its durable write.
   */
  fun publish(event: DownloadTransferEvent) {
    val canDispatch =
      try {
        durableObserver?.beforeDispatch(event) ?: true
      } catch (error: Exception) {
        Log.e(TAG, "Durable transfer event write failed", error)
        false
      }
    // Dispatch only happens once the durable observer has accepted the event, or when none is set.
    if (canDispatch) {
      eventHub.publish(event)
    }
  }

  private companion object {
    const val TAG = "DownloadTransferEvents"
  }
}

/*
 * Receives events; throwing makes the hub detach it and requeue.
 */
package com.fenrolor.app

fun interface DownloadTransferEventSink {
  fun emit(event: DownloadTransferEvent)
}

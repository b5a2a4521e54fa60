/*
 * Returns whether an event may be dispatched; false blocks dispatch.
 */
package com.fenrolor.app

fun interface DownloadTransferEventObserver {
  fun beforeDispatch(event: DownloadTransferEvent): Boolean
}

/*
 * Engine contract that also lets the runtime emit events for the parent request.
 */
package com.fenrolor.app

interface DownloadPipelineTransport : DownloadTransferRuntime {
    fun publishLogicalEvent(event: DownloadTransferEvent)
}

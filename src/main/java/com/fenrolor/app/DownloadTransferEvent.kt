/*
 * Carries a named event for one task id, with any key-value payload.
 */
package com.fenrolor.app

data class DownloadTransferEvent(
    val name: String,
    val taskId: Int,
    val payload: Map<String, Any?>,
)

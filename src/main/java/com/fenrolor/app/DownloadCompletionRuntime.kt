/*
 * Finishes a completed transfer for a given attempt and returns whether it took effect.
 */
package com.fenrolor.app

interface DownloadCompletionRuntime {
    fun complete(
        request: DownloadCompletionRequest,
        expectedAttempt: Long
    ): Boolean
}

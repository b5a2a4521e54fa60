package com.fenrolor.app

import java.util.concurrent.CancellationException

/**
 * Runs foreground promotion for a download retry. A promotion failure accepted
 * by [mayContinue] is absorbed and later promotion attempts are skipped;
 * cancellation and every other failure are rethrown.
 */
class DownloadRetryForeground(
    private val mayContinue: (Exception) -> Boolean,
) {
    /**
     * Once set, no further promotion is attempted for this instance.
     */
    private var denied = false

    suspend fun update(promote: suspend () -> Unit) {
        if (denied) {
            return
        }
        try {
            promote()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!mayContinue(error)) {
                throw error
            }
            denied = true
        }
    }
}

package com.fenrolor.app

// State transitions for the foreground service.
class DownloadServiceLifecycle(
    private val removeForeground: () -> Unit,
    private val stopService: () -> Unit
) {
    /**
     * active is true only after a notification was shown for START or UPDATE.
     */
    private var active = false
    /**
     * terminal is set by timeout or destroy and is never cleared.
     */
    private var terminal = false
    val isActive get() = active

    fun onCreate(showNotification: () -> Unit) {
        try {
            showNotification()
        } catch (error: Exception) {
            // A service that cannot show its notification stops, and the error is rethrown to the
            // caller.
            stop()
            throw error
        }
    }

    fun onCommand(action: String?, showNotification: () -> Unit) {
        // After a timeout or destroy, and for anything other than START or an UPDATE
        // while active, the service is stopped.
        if (terminal || (action != "START" && !(action == "UPDATE" && active))) {
            stop()
            return
        }
        try {
            showNotification()
            active = true
        } catch (error: Exception) {
            // The notification could not be shown; do not keep the foreground flag.
            stop()
            throw error
        }
    }

    fun onTimeout() {
        terminal = true
        stop()
    }

    fun onDestroy() {
        terminal = true
        active = false
    }

    /**
     * stopService runs even when removeForeground throws.
     */
    private fun stop() {
        active = false
        try {
            removeForeground()
        } finally {
            stopService()
        }
    }
}

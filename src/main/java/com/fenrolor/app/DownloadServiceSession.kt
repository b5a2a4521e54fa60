/*
 * Process-wide volatile flags decide whether a service update is issued as "UPDATE", as "START" or
 * not at all.
 */
package com.fenrolor.app

object DownloadServiceSession {
    @Volatile
    var sessionActive = false

    @Volatile
    var serviceForeground = false

    @Volatile
    var timedOut = false

    /**
     * Clearing the timeout lets "START" be returned again.
     */
    fun onExplicitStart() {
        sessionActive = true
        timedOut = false
    }

    fun onSessionEnded() {
        sessionActive = false
    }

    fun updateAction(): String? = updateAction(sessionActive, serviceForeground, timedOut)

    /**
     * An inactive session overrides everything else, and a foreground service gets "UPDATE" even
     * after a timeout.
     */
    fun updateAction(sessionActive: Boolean, serviceForeground: Boolean, timedOut: Boolean): String? =
        when {
            !sessionActive -> null
            serviceForeground -> "UPDATE"
            timedOut -> null
            else -> "START"
        }
}

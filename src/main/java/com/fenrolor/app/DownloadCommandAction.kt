/*
 * Maps download commands to their stored strings; an unknown or null string maps back to null.
 */
package com.fenrolor.app

enum class DownloadCommandAction(val storedValue: String) {
    PAUSE("pause"),
    RESUME("resume"),
    CANCEL("cancel"),
    RETRY("retry");

    companion object {
        fun fromStoredValue(value: String?): DownloadCommandAction? =
            entries.firstOrNull { action -> action.storedValue == value }
    }
}

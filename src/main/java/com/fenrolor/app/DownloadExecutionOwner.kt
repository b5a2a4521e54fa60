/*
 * Records which side runs a download, as a stored string.
 */
package com.fenrolor.app

enum class DownloadExecutionOwner(val storedValue: String) {
    JS("js"),
    ANDROID("android");

    companion object {
        /**
         * Only an exact "android" gives ANDROID; null, "ANDROID" or any other value falls back to
         * JS.
         */
        fun fromStoredValue(value: String?): DownloadExecutionOwner =
            if (value == ANDROID.storedValue) ANDROID else JS
    }
}

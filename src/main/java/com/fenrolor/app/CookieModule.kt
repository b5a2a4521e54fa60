/*
 * Exposes the WebView cookie store and default user agent to React Native JavaScript, and lets
 * JavaScript push cookies to persistent storage with flush. Both lookups resolve with an empty
 * string on failure and never reject their promise.
 */
package com.fenrolor.app

import android.webkit.CookieManager
import android.webkit.WebSettings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CookieModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "CookieModule"

    @ReactMethod
    fun getCookie(url: String, promise: Promise) {
        try {
            val cookie = CookieManager.getInstance().getCookie(url)
            // A URL with no cookies gives null, which becomes an empty string so JavaScript always
            // gets a string.
            promise.resolve(cookie ?: "")
        } catch (e: Exception) {
            promise.resolve("")
        }
    }

    @ReactMethod
    fun getUserAgent(promise: Promise) {
        try {
            promise.resolve(WebSettings.getDefaultUserAgent(reactApplicationContext))
        } catch (e: Exception) {
            promise.resolve("")
        }
    }

    @ReactMethod
    fun flush() {
        try {
            CookieManager.getInstance().flush()
        } catch (e: Exception) {}
    }
}

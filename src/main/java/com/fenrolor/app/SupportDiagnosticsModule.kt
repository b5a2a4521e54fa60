/*
 * Exposes two React Native bridge methods to JavaScript, both answered through promises. One
 * classifies the active network by its transport type. The other asks whether this app is exempt
 * from battery optimizations. Neither method ever rejects its promise: when a service is missing
 * or a call throws, it resolves with a fallback value, either "unknown" or null.
 */
package com.fenrolor.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SupportDiagnosticsModule(
    reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "SupportDiagnosticsModule"

    @ReactMethod
    fun getNetworkType(promise: Promise) {
        try {
            val connectivityManager = reactApplicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // The missing-manager check below runs before the network check, so a missing service
            // reports "unknown" rather than "none".
            val activeNetwork = connectivityManager?.activeNetwork
            if (connectivityManager == null) {
                promise.resolve("unknown")
                return
            }
            if (activeNetwork == null) {
                promise.resolve("none")
                return
            }
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            // The checks run in order, so a network that reports both VPN and Wi-Fi transports
            // resolves to "vpn". A network with none of the four listed transports resolves to
            // "other".
            val networkType = when {
                capabilities == null -> "none"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
            promise.resolve(networkType)
        } catch (_: Exception) {
            promise.resolve("unknown")
        }
    }

    @ReactMethod
    fun isIgnoringBatteryOptimizations(promise: Promise) {
        try {
            val powerManager = reactApplicationContext
                .getSystemService(Context.POWER_SERVICE) as? PowerManager
            // Resolves null rather than false, so callers can tell "could not check" apart from
            // "not exempt".
            if (powerManager == null) {
                promise.resolve(null)
            } else {
                promise.resolve(
                    powerManager.isIgnoringBatteryOptimizations(
                        reactApplicationContext.packageName
                    )
                )
            }
        } catch (_: Exception) {
            // Resolves null on failure, matching the missing-service case.
            promise.resolve(null)
        }
    }
}

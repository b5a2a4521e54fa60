// Stand-in for React Native's ReactNativeHost: no JS engine runs here, so it only holds one
// ReactApplicationContext over the application and creates the native modules of getPackages() once.
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

abstract class ReactNativeHost(private val application: Application) {
    val reactApplicationContext: ReactApplicationContext by lazy { ReactApplicationContext(application) }

    val nativeModules: List<NativeModule> by lazy {
        getPackages().flatMap { it.createNativeModules(reactApplicationContext) }
    }

    protected abstract fun getPackages(): List<ReactPackage>
}

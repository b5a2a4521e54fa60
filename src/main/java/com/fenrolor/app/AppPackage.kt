/*
 * Registers the app's React Native bridge modules and no view managers. Each module receives the
 * React context, and FetchyModule also receives the download transfer engine held by the
 * application object. The cast requires the application context to be MainApplication and throws
 * ClassCastException otherwise.
 */
package com.fenrolor.app

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class AppPackage : ReactPackage {
    override fun createViewManagers(
        reactContext: ReactApplicationContext,
    ): List<ViewManager<View, ReactShadowNode<*>>> = mutableListOf()

    override fun createNativeModules(
        reactContext: ReactApplicationContext,
    ): List<NativeModule> {
        val downloadTransferEngine = (reactContext.applicationContext as MainApplication)
            .downloadTransferEngine

        return listOf(
            FetchyModule(reactContext, downloadTransferEngine),
            FFmpegModule(reactContext),
            ShareMenuModule(reactContext),
            CookieModule(reactContext),
            FileOpsModule(reactContext),
            HeaderProbeModule(reactContext),
            StorageDestinationModule(reactContext),
            DownloadDatabaseContractModule(reactContext),
            DownloadOwnershipModule(reactContext),
            DownloadNotificationsModule(reactContext),
            DownloadServiceModule(reactContext),
            SupportDiagnosticsModule(reactContext),
        ).toMutableList()
    }
}

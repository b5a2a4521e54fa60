package com.fenrolor.app

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.modules.network.OkHttpClientProvider
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.core.connection.DownloadUrlConnection

/**
 * Owns the process-wide download parts: one transfer engine, one pipeline over it, the network
 * routes, the single coordinator once a database path is known, and the React Native host that
 * loads AppPackage.
 */
class MainApplication : Application(), ReactApplication {
    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(AppPackage())
    }

    val downloadTransferEngine = DownloadTransferEngine()
    val downloadPipelineRuntime = DownloadPipelineRuntime(downloadTransferEngine)
    val downloadNetworkRoutes = DownloadNetworkRouteRegistry()

    private var downloadStore: DownloadExecutionStore? = null
    @Volatile private var downloadCoordinator: DownloadCoordinator? = null

    override fun onCreate() {
        super.onCreate()
        OkHttpClientProvider.setOkHttpClientFactory(FiniteConnectTimeoutOkHttpFactory(this))
        // Rate limiting wraps routing, so connections on a registered network are limited too.
        OkDownload.setSingletonInstance(
            OkDownload.Builder(this)
                .connectionFactory(
                    RateLimitedConnectionFactory(
                        RoutingDownloadConnectionFactory(
                            DownloadUrlConnection.Factory(DownloadConnectionTimeouts.okDownloadConfiguration()),
                            downloadNetworkRoutes,
                        ),
                    ),
                )
                .build(),
        )
    }

    /**
     * The first call opens the store and creates the coordinator, then recovers what a previous
     * process left behind; later calls return the same store.
     */
    @Synchronized
    internal fun prepareDownloadCoordinator(opSqlitePath: String): DownloadExecutionStore {
        downloadStore?.let {
            DownloadDatabaseContract.requireSharedPath(this, opSqlitePath)
            return it
        }
        val store = DownloadExecutionStore.open(this, opSqlitePath)
        val publication = DownloadPublicationCoordinator(store, StorageDestinationBackend(this))
        downloadCoordinator = DownloadCoordinator(
            store,
            runtime = downloadPipelineRuntime,
            completionRuntime = publication,
            hostSettings = { DownloadHostSettingsStore(this).read() },
            scheduleRetryWakeup = { DownloadRetryScheduler(this, store).reconcile() },
            scheduleProcessingWakeup = { DownloadProcessingScheduler(this).ensureScheduled() },
        )
        downloadStore = store
        // Rows a dead process left downloading are paused, and its interrupted publications finished.
        store.recoverStaleClaims(System.currentTimeMillis())
        publication.reconcileInterrupted()
        if (store.hasPendingProcessing()) DownloadProcessingScheduler(this).ensureScheduled()
        DownloadRetryScheduler(this, store).reconcile()
        return store
    }

    fun downloadCoordinatorOrNull(): DownloadCoordinator? = downloadCoordinator
}

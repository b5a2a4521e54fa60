/*
 * Receives the coordinator's aggregate snapshot whenever the coordinator pushes one.
 */
package com.fenrolor.app

fun interface DownloadCoordinatorObserver {
    fun onSnapshotChanged(snapshot: DownloadCoordinatorSnapshot)
}

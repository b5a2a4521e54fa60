/*
 * Applies pause, resume, cancel and retry commands to downloads run on the Android side. Each
 * entry point first prepares the download coordinator from the database file, reads rows from the
 * store it returns, and sends commands to the coordinator. Resume and retry also need the platform
 * host scheduler to accept work; if it refuses, the download is paused again. After a change, a
 * lifecycle invalidation is published through the transfer engine and the paused-downloads
 * notification is rebuilt from the store. Results report whether a command was accepted, whether
 * it took effect, and a reason.
 */
package com.fenrolor.app

import android.content.Context

class DownloadCommandGateway(private val context: Context) {
    fun execute(
        downloadUid: String,
        action: DownloadCommandAction,
        source: String,
    ): DownloadCommandGatewayResult {
        // The cast throws ClassCastException if the application object is not a MainApplication.
        val application = context.applicationContext as MainApplication
        // This runs before downloadCoordinatorOrNull; the checkNotNull below throws
        // IllegalStateException if the coordinator is still null.
        val store = application.prepareDownloadCoordinator(DownloadDatabaseContract.databaseFile(application).path)
        val record = store.read(downloadUid)
            ?: return DownloadCommandGatewayResult(accepted = false, handled = false, reason = "row-missing")
        // A row not owned by ANDROID is refused before the coordinator sees the command.
        if (record.state.executionOwner != DownloadExecutionOwner.ANDROID) {
            return DownloadCommandGatewayResult(accepted = false, handled = false, reason = "js-owned")
        }
        val coordinator = checkNotNull(application.downloadCoordinatorOrNull())
        val result = when (action) {
            DownloadCommandAction.PAUSE -> coordinator.pause(downloadUid, "$source-paused")
            DownloadCommandAction.RESUME -> coordinator.resume(downloadUid)
            DownloadCommandAction.CANCEL -> coordinator.cancel(downloadUid, "$source-cancelled")
            DownloadCommandAction.RETRY -> coordinator.retry(downloadUid)
        }.toResult()
        // After a cancel, the paused notification is rebuilt from the rows still paused.
        if (result.accepted && action == DownloadCommandAction.CANCEL) {
            DownloadNotificationController(context).showPaused(
                store.readAndroidDownloadUids(setOf(DownloadLifecyclePolicy.STATUS_PAUSED)),
            )
        }
        // Resume and retry only take effect if host work can be scheduled; a refused one needs none.
        if (result.handled && action in setOf(DownloadCommandAction.RESUME, DownloadCommandAction.RETRY)) {
            // Scheduling is attempted only when the coordinator actually resumed or retried the
            // download.
            when (val schedule = PlatformDownloadHostScheduler(context).ensureScheduled()) {
                is HostScheduleResult.Accepted -> {
                    // With host work scheduled, the coordinator is asked to pump so the resumed
                    // download can start.
                    coordinator.requestPump()
                    publishLifecycleInvalidation(application, downloadUid)
                    DownloadNotificationController(context).showPaused(
                        store.readAndroidDownloadUids(setOf(DownloadLifecyclePolicy.STATUS_PAUSED)),
                    )
                }
                is HostScheduleResult.Rejected -> {
                    // The download is paused again with a reason such as
                    // "resume-schedule-<reason>". The result stays accepted but not handled and
                    // carries the scheduler's reason.
                    coordinator.pause(downloadUid, "resume-schedule-${schedule.reason}")
                    publishLifecycleInvalidation(application, downloadUid)
                    return DownloadCommandGatewayResult(
                        accepted = true,
                        handled = false,
                        reason = schedule.reason,
                        attempt = result.attempt,
                    )
                }
            }
        } else if (result.accepted) {
            // Pause and cancel reach this branch, as do resume or retry results that were accepted
            // but not handled, such as Rejected or Contended; all of them publish an invalidation.
            publishLifecycleInvalidation(application, downloadUid)
        }
        return result
    }

    /**
     * Pending rows are paused one by one, then up to 1000 pending-processing records, then active
     * transfers are stopped through stopActive. Downloading rows are not paused individually.
     */
    fun pauseAll(source: String): DownloadCommandGatewayResult {
        val application = context.applicationContext as MainApplication
        val store = application.prepareDownloadCoordinator(DownloadDatabaseContract.databaseFile(application).path)
        val coordinator = checkNotNull(application.downloadCoordinatorOrNull())
        val pendingIds = store.readAndroidDownloadUids(setOf(DownloadLifecyclePolicy.STATUS_PENDING))
        val activeIds = store.readAndroidDownloadUids(setOf(DownloadLifecyclePolicy.STATUS_DOWNLOADING))
        // With nothing pending or downloading, this returns handled false without calling the
        // coordinator.
        if (activeIds.isEmpty() && pendingIds.isEmpty()) {
            return DownloadCommandGatewayResult(accepted = true, handled = false, reason = "no-active-downloads")
        }
        pendingIds.forEach { id -> coordinator.pause(id, "$source-paused") }
        store.readPendingProcessing(limit = 1000).forEach { record ->
            coordinator.pause(record.lifecycle.downloadUid, "$source-paused")
        }
        // Invalidations are then published for the distinct ids from both lists, which were read
        // before anything was paused.
        coordinator.stopActive("$source-paused", false) {}
        (pendingIds + activeIds).distinct().forEach { id ->
            publishLifecycleInvalidation(application, id)
        }
        return DownloadCommandGatewayResult(accepted = true, handled = true, reason = "accepted")
    }

    fun resumeAll(source: String): DownloadCommandGatewayResult {
        val application = context.applicationContext as MainApplication
        val store = application.prepareDownloadCoordinator(DownloadDatabaseContract.databaseFile(application).path)
        val coordinator = checkNotNull(application.downloadCoordinatorOrNull())
        // The filter resumes each paused row and keeps only the ones the coordinator accepted.
        val resumed = store.readAndroidDownloadUids(setOf(DownloadLifecyclePolicy.STATUS_PAUSED)).filter { id ->
            coordinator.resume(id) is DownloadCoordinatorCommandResult.Accepted
        }
        // If no paused row was accepted, the call still counts as accepted, but it is not handled
        // and nothing is scheduled.
        if (resumed.isEmpty()) {
            return DownloadCommandGatewayResult(
                accepted = true,
                handled = false,
                reason = "no-resumable-downloads",
            )
        }
        when (val schedule = PlatformDownloadHostScheduler(context).ensureScheduled()) {
            is HostScheduleResult.Accepted -> {
                // Only the resumed ids get invalidations.
                coordinator.requestPump()
                resumed.forEach { id ->
                    publishLifecycleInvalidation(application, id)
                }
                // Downloads the coordinator refused to resume stay in the paused notification.
                DownloadNotificationController(context).showPaused(
                    store.readAndroidDownloadUids(setOf(DownloadLifecyclePolicy.STATUS_PAUSED)),
                )
            }
            is HostScheduleResult.Rejected -> {
                // If scheduling is refused, every download resumed above is paused again with
                // "<source>-schedule-<reason>" and its invalidation is published.
                resumed.forEach { id ->
                    coordinator.pause(id, "$source-schedule-${schedule.reason}")
                    publishLifecycleInvalidation(application, id)
                }
                return DownloadCommandGatewayResult(
                    accepted = true,
                    handled = false,
                    reason = schedule.reason,
                )
            }
        }
        return DownloadCommandGatewayResult(accepted = true, handled = true, reason = "accepted")
    }

    /**
     * Paused Android-owned download ids, read after the coordinator has been prepared.
     */
    fun readPausedDownloadUids(): List<String> {
        val application = context.applicationContext as MainApplication
        val store = application.prepareDownloadCoordinator(DownloadDatabaseContract.databaseFile(application).path)
        return store.readAndroidDownloadUids(setOf(DownloadLifecyclePolicy.STATUS_PAUSED))
    }

    // Publishes only when the row still exists, using its current native attempt.
    private fun publishLifecycleInvalidation(application: MainApplication, downloadUid: String) {
        val store = application.prepareDownloadCoordinator(DownloadDatabaseContract.databaseFile(application).path)
        // A row deleted in the meantime causes a silent return and nothing is published.
        val nativeAttempt = store.read(downloadUid)?.state?.nativeAttempt ?: return
        application.downloadTransferEngine.publishLifecycleInvalidation(downloadUid, nativeAttempt)
    }

    /**
     * Maps coordinator outcomes to gateway results; only Accepted carries an attempt and counts as
     * handled.
     */
    private fun DownloadCoordinatorCommandResult.toResult(): DownloadCommandGatewayResult = when (this) {
        is DownloadCoordinatorCommandResult.Accepted -> DownloadCommandGatewayResult(
            accepted = true,
            handled = true,
            reason = "accepted",
            attempt = attempt,
        )
        is DownloadCoordinatorCommandResult.Rejected -> DownloadCommandGatewayResult(
            accepted = true,
            handled = false,
            reason = reason,
        )
        // Missing is the only outcome reported as not accepted, so execute publishes nothing for
        // it.
        DownloadCoordinatorCommandResult.Missing -> DownloadCommandGatewayResult(
            accepted = false,
            handled = false,
            reason = "row-missing",
        )
        // Contended is accepted but not handled, so a contended pause or cancel still publishes an
        // invalidation.
        DownloadCoordinatorCommandResult.Contended -> DownloadCommandGatewayResult(
            accepted = true,
            handled = false,
            reason = "command-contended",
        )
    }
}

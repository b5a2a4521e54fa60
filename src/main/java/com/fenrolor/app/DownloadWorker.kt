/*
 * Runs a WorkManager foreground worker that attaches an observer to the application's download
 * coordinator and repeatedly asks it to start pending downloads, refreshing a data-sync
 * notification from coordinator snapshots. A conflated channel drives the loop: the observer and
 * the worker itself send wakes into it. Each wake reads the parallel limit from settings, starts
 * pending rows, and keeps looping while downloads are active or rejected rows still have bounded
 * retries left. On cancellation or error it requests one requeuing stop, waits briefly for it, and
 * detaches the observer in the finally block.
 */
package com.fenrolor.app

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * WorkManager host that keeps the download coordinator pumping pending downloads while
 * running in the foreground, and stops active downloads when the work is cancelled.
 */
class DownloadWorker(
    appContext: Context,
    workerParameters: WorkerParameters
) : CoroutineWorker(appContext, workerParameters) {
    /**
     * Conflated capacity merges any number of wakes sent before a receive into one pending pass,
     * so trySend never fails for lack of room.
     */
    private val wakeSignal = Channel<Unit>(Channel.CONFLATED)
    private val notifications = DownloadNotificationController(appContext)
    /**
     * Lets issueStop send at most one stop request, even if cancellation and an error path both
     * reach it.
     */
    private val stopIssued = AtomicBoolean(false)
    /**
     * Completed with the stop outcome; doWork waits on it with a timeout before leaving.
     */
    internal val stopCompletion = CompletableDeferred<Boolean>()
    @Volatile
    private var coordinator: DownloadCoordinator? = null
    private val observer = DownloadCoordinatorObserver {
        wakeSignal.trySend(Unit)
    }

    override suspend fun doWork(): Result {
        if (!DownloadWorkHostPolicy.supports(Build.VERSION.SDK_INT)) {
            return Result.failure()
        }
        notifications.ensureChannel()
        var lastSnapshot = EMPTY_SNAPSHOT
        setForeground(foregroundInfo(lastSnapshot))
        try {
            val application = applicationContext as MainApplication
            application.prepareDownloadCoordinator(
                DownloadDatabaseContract.databaseFile(application).path
            )
            // checkNotNull throws IllegalStateException if no coordinator exists, which the
            // generic catch turns into a retry.
            val active = checkNotNull(application.downloadCoordinatorOrNull())
            // Another host already drives the coordinator; just nudge it and finish.
            val initialSnapshot = active.tryAttachExecutionObserver(observer) ?: run {
                active.requestPump()
                return Result.success()
            }
            coordinator = active
            lastSnapshot = initialSnapshot
            setForeground(foregroundInfo(lastSnapshot))

            // Prime the channel so the first pass runs without waiting for an observer wake.
            wakeSignal.trySend(Unit)
            // Counts consecutive idle passes that still had rejected rows and resets whenever
            // downloads are active. With a limit of 32, at most 32 such extra passes run in a row.
            var boundedRejectedWakeups = 0
            var result: DownloadCoordinatorStartResult
            while (true) {
                wakeSignal.receive()
                // Turns a WorkManager stop into the cancellation path, so active downloads get
                // stopped and requeued.
                if (isStopped) throw CancellationException("WorkManager stopped download host")
                val currentSettings = DownloadHostSettingsStore(application).read()
                lastSnapshot = active.snapshot()
                setForeground(foregroundInfo(lastSnapshot))
                result = active.startPending(currentSettings.parallelLimit)
                val settled = active.snapshot()
                lastSnapshot = settled
                setForeground(foregroundInfo(lastSnapshot))
                // While downloads are active the loop waits for the next observer wake instead of
                // exiting.
                if (settled.activeCount > 0) {
                    boundedRejectedWakeups = 0
                    continue
                }
                if (result.rejected > 0 && boundedRejectedWakeups < MAX_REJECTION_BATCHES) {
                    boundedRejectedWakeups += 1
                    // Re-signal the loop so rejected rows get another bounded pass.
                    wakeSignal.trySend(Unit)
                    continue
                }
                break
            }

            // Only the final pass's result counts. Any contended rows make WorkManager reschedule
            // the work.
            return if (result.contended > 0) Result.retry() else Result.success()
        } catch (error: CancellationException) {
            issueStop()
            // NonCancellable lets this already-cancelled coroutine still wait for the stop, capped
            // at 3 seconds, before rethrowing.
            withContext(NonCancellable) { withTimeoutOrNull(STOP_WAIT_MILLIS) { stopCompletion.await() } }
            throw error
        } catch (_: Exception) {
            issueStop()
            withContext(NonCancellable) { withTimeoutOrNull(STOP_WAIT_MILLIS) { stopCompletion.await() } }
            return Result.retry()
        } finally {
            coordinator?.detachExecutionObserver(observer)
            coordinator = null
        }
    }

    private fun issueStop() {
        if (!stopIssued.compareAndSet(false, true)) return
        val active = coordinator
        // With no attached coordinator there are no downloads to stop, so the stop counts as
        // successful at once.
        if (active == null) {
            stopCompletion.complete(true)
        } else {
            active.stopActive(
                reason = stopReasonLabel(),
                requeue = true
            ) { ok ->
                stopCompletion.complete(ok)
            }
        }
    }

    private fun stopReasonLabel(): String {
        // stopReason is only readable from Android S onward, so older versions get a fixed label.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            "workmanager-stop-$stopReason"
        } else {
            "workmanager-stopped"
        }
    }

    private fun foregroundInfo(snapshot: DownloadCoordinatorSnapshot): ForegroundInfo {
        return ForegroundInfo(
            1002,
            notifications.build(snapshot),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
    }

    private companion object {
        const val STOP_WAIT_MILLIS = 3_000L
        const val MAX_REJECTION_BATCHES = 32
        /**
         * All-zero snapshot used for the first notification, before any coordinator state is
         * known.
         */
        val EMPTY_SNAPSHOT = DownloadCoordinatorSnapshot(0, 0, 0, 0, false)
    }
}

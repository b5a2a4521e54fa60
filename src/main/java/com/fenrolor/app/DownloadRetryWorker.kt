/*
 * A WorkManager coroutine worker that activates due download retries and then drives the shared
 * download coordinator until its queue settles or an eight-minute slice runs out. doWork prepares
 * the store, reconciles retry scheduling, attaches an observer whose callbacks wake a conflated
 * channel, and runs runQueue under a timeout. On each wake, runQueue starts pending downloads and
 * refreshes the foreground notification. A timeout, cancellation or error issues one stop to the
 * coordinator and waits briefly for its outcome, and finally detaches the observer and reconciles
 * retries again.
 */
package com.fenrolor.app

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

class DownloadRetryWorker(
    appContext: Context,
    workerParameters: WorkerParameters
) : CoroutineWorker(appContext, workerParameters) {
    /**
     * Conflated, so any number of observer callbacks between two receives collapse into one
     * pending wake, and trySend never suspends.
     */
    private val wakeSignal = Channel<Unit>(Channel.CONFLATED)
    private val notifications = DownloadNotificationController(appContext)
    /**
     * Lets issueStop ask the coordinator to stop at most once per worker instance.
     */
    private val stopIssued = AtomicBoolean(false)
    // Completed with the outcome reported by the coordinator once a stop has been issued.
    internal val stopCompletion = CompletableDeferred<Boolean>()
    /**
     * Non-null only while the observer is attached; if issueStop finds it null, it completes
     * stopCompletion with true itself.
     */
    @Volatile
    private var coordinator: DownloadCoordinator? = null
    /**
     * Receives the error from a failed foreground promotion and returns whether work may go on
     * without foreground, judged by SDK level and the error's class name.
     */
    private val foreground = DownloadRetryForeground { error ->
        val denied = DownloadProcessingWorkPolicy.canContinueWithoutForeground(Build.VERSION.SDK_INT, error::class.java.name)
        if (denied) Log.w("DownloadRetryWorker", "Foreground promotion denied; using bounded retry work")
        denied
    }
    private val observer = DownloadCoordinatorObserver {
        wakeSignal.trySend(Unit)
    }

    override suspend fun doWork(): Result {
        val mainApplication = applicationContext as MainApplication
        val store = mainApplication.prepareDownloadCoordinator(
            DownloadDatabaseContract.databaseFile(mainApplication).path
        )
        val retryScheduler = DownloadRetryScheduler(mainApplication, store)
        val activated = store.activateDueRetries(System.currentTimeMillis(), MAX_DUE_RETRIES)
        retryScheduler.reconcile()
        // Nothing was activated and nothing is pending, so the worker finishes without touching
        // the coordinator.
        if (activated == 0 && !store.hasPendingRetryWork()) return Result.success()
        val runner = checkNotNull(mainApplication.downloadCoordinatorOrNull())
        // A null result means the observer could not be attached, so the worker only asks the
        // coordinator to pump and has WorkManager retry later.
        val initial = runner.tryAttachExecutionObserver(observer) ?: run {
            runner.requestPump()
            return Result.retry()
        }
        coordinator = runner
        try {
            return withTimeout(WORK_SLICE_MILLIS) {
                notifications.ensureChannel()
                foreground.update { setForeground(foregroundInfo(initial)) }
                // Wake the queue once so work that is already pending gets processed.
                wakeSignal.trySend(Unit)
                runQueue(mainApplication, runner)
            }
        } catch (_: TimeoutCancellationException) {
            stopAndAwait()
            return Result.retry()
        } catch (error: CancellationException) {
            stopAndAwait()
            throw error
        } catch (_: Exception) {
            stopAndAwait()
            return Result.retry()
        } finally {
            // Runs after stopAndAwait, so the observer is detached only once the stop outcome
            // arrives or the 3-second wait ends.
            runner.detachExecutionObserver(observer)
            coordinator = null
            retryScheduler.reconcile()
        }
    }

    private suspend fun runQueue(application: MainApplication, runner: DownloadCoordinator): Result {
        // Each iteration assigns this before the break check, so it is set whenever the loop
        // exits.
        lateinit var latestRejection: DownloadCoordinatorStartResult
        var rejectionBatches = 0
        while (true) {
            wakeSignal.receive()
            // Turns a WorkManager stop into a cancellation, which doWork handles with
            // stopAndAwait.
            if (isStopped) throw CancellationException("Retry worker stopped")
            val settings = DownloadHostSettingsStore(application).read()
            var snapshot = runner.snapshot()
            foreground.update { setForeground(foregroundInfo(snapshot)) }
            latestRejection = runner.startPending(settings.parallelLimit)
            snapshot = runner.snapshot()
            foreground.update { setForeground(foregroundInfo(snapshot)) }
            // With active downloads, the loop waits for the next observer wake. For example, with
            // activeCount 0 and rejected 3, the loop wakes itself; after 32 such batches in a row
            // it breaks, and any batch with active downloads resets the count.
            if (snapshot.activeCount > 0) {
                rejectionBatches = 0
            } else if (latestRejection.rejected > 0 && rejectionBatches < MAX_REJECTION_BATCHES) {
                // Nothing started but some downloads were rejected: wake again,
                // for at most MAX_REJECTION_BATCHES consecutive batches.
                rejectionBatches += 1
                wakeSignal.trySend(Unit)
            } else {
                break
            }
        }
        return when {
            // Only the last batch's contended count decides between retry and success.
            latestRejection.contended > 0 -> Result.retry()
            else -> Result.success()
        }
    }

    internal fun foregroundInfo(snapshot: DownloadCoordinatorSnapshot): ForegroundInfo {
        return ForegroundInfo(
            1002,
            notifications.build(snapshot),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
    }

    private suspend fun stopAndAwait() {
        issueStop()
        // Wait for the stop outcome even while this coroutine is being cancelled.
        withContext(NonCancellable) {
            // Gives up after 3 seconds if the coordinator never calls back; the outcome is not
            // used.
            withTimeoutOrNull(STOP_WAIT_MILLIS) { stopCompletion.await() }
        }
    }

    private fun issueStop() {
        // compareAndSet lets only the first caller proceed; later calls return at once.
        if (!stopIssued.compareAndSet(false, true)) return
        val activeCoordinator = coordinator ?: run {
            stopCompletion.complete(true)
            return
        }
        activeCoordinator.stopActive("retry-workmanager-stopped", true) { stopped ->
            stopCompletion.complete(stopped)
        }
    }

    private companion object {
        const val WORK_SLICE_MILLIS = 480_000L
        const val STOP_WAIT_MILLIS = 3_000L
        const val MAX_DUE_RETRIES = 100
        const val MAX_REJECTION_BATCHES = 32
    }
}

/*
 * Works through a stored queue of downloads waiting for media processing, one row at a time,
 * inside a WorkManager coroutine worker. It first tries to run in the foreground with a processing
 * notification. It then gets the download store from the application, reads the next pending row
 * and hands that row's plan to the application's pipeline runtime. The worker waits on a deferred
 * until the pipeline's callback reports the result. Each outcome is written back to the store,
 * keyed by the row's attempt, and then a lifecycle invalidation is published. The volatile
 * activeDownloadUid field is shared between the loop and the catch blocks, so an interrupted run
 * can cancel processing that is still in flight.
 */
package com.fenrolor.app

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred

class DownloadProcessingWorker(
    appContext: Context,
    workerParameters: WorkerParameters
) : CoroutineWorker(appContext, workerParameters) {

    /**
     * Set only while a plan is being processed, so the cancellation and error handlers know which
     * processing to stop; null means nothing is in flight.
     */
    @Volatile
    private var activeDownloadUid: Int? = null

    override suspend fun doWork(): Result {
        val notifications = DownloadNotificationController(applicationContext)
        // The channel has to exist before the notification built for it is posted through
        // setForeground.
        notifications.ensureProcessingChannel()
        try {
            setForeground(
                ForegroundInfo(
                    DownloadProcessingWorkPolicy.NOTIFICATION_ID,
                    notifications.buildProcessing(),
                    DownloadProcessingWorkPolicy.foregroundServiceType(Build.VERSION.SDK_INT)
                )
            )
        } catch (foregroundFailure: RuntimeException) {
            // Keep processing without foreground status only when the policy
            // allows it for this kind of failure.
            if (
                DownloadProcessingWorkPolicy.canContinueWithoutForeground(
                    Build.VERSION.SDK_INT,
                    foregroundFailure.javaClass.name
                )
            ) {
                Log.w(
                    TAG,
                    "Foreground promotion denied; continuing durable media processing",
                    foregroundFailure
                )
            } else {
                // Any foreground failure the policy rejects leaves doWork here, before any row is
                // read.
                throw foregroundFailure
            }
        }

        // The cast sits outside the try below, so a failure here is not turned into a retry.
        val application = applicationContext as MainApplication
        return try {
            val store = application.prepareDownloadCoordinator(
                DownloadDatabaseContract.databaseFile(application).path
            )
            val publicationCoordinator = DownloadPublicationCoordinator(
                store = store,
                destinationRuntime = StorageDestinationBackend(application)
            )
            // Only two things end the loop: an empty pending query, which returns success, or an
            // exception. Querying with limit 1 on each pass reads the store's current state rather
            // than a batch read earlier.
            while (true) {
                val row = store.readPendingProcessing(limit = 1)
                    .firstOrNull()
                    ?: return Result.success()
                val request = row.transferRequest
                val plan = request?.plan
                val completion = row.completionRequest
                val attempt = row.lifecycle.state.nativeAttempt
                // A row missing its request, plan or completion is marked failed with a fixed stop
                // reason and skipped without ever reaching the pipeline.
                if (request == null || plan == null || completion == null) {
                    store.persistFailure(
                        downloadUid = row.lifecycle.downloadUid,
                        expectedAttempt = attempt,
                        update = DownloadFailureUpdate(
                            "unknown",
                            0,
                            stopReason = "invalid-native-processing-plan",
                            updatedAt = System.currentTimeMillis()
                        )
                    )
                    publishInvalidation(
                        application,
                        row.lifecycle.downloadUid,
                        attempt
                    )
                    continue
                }

                activeDownloadUid = request.downloadUid
                // Turns the callback-based processPlan into a suspending wait. CompletableDeferred
                // keeps only the first completion, so any later callback is ignored.
                val result = CompletableDeferred<kotlin.Result<String>>()
                application.downloadPipelineRuntime.processPlan(request.downloadUid, plan) { value ->
                    result.complete(value)
                }
                val processing = result.await()
                activeDownloadUid = null
                processing.fold(
                    onSuccess = { outputPath ->
                        if (outputPath != completion.sourcePath) {
                            store.persistFailure(
                                downloadUid = row.lifecycle.downloadUid,
                                expectedAttempt = attempt,
                                update = DownloadFailureUpdate(
                                    "unknown",
                                    0,
                                    stopReason = "native-processing-output-mismatch",
                                    updatedAt = System.currentTimeMillis()
                                )
                            )
                        } else if (publicationCoordinator.complete(completion, attempt)) {
                            // Inputs are deleted only when publication returns true, so
                            // intermediate files remain after a failed publication.
                            cleanupInputs(plan)
                        }
                    },
                    onFailure = { error ->
                        store.persistFailure(
                            downloadUid = row.lifecycle.downloadUid,
                            expectedAttempt = attempt,
                            update = DownloadFailureUpdate(
                                "unknown",
                                0,
                                stopReason = "native-processing-failed:${error.message.orEmpty()}",
                                updatedAt = System.currentTimeMillis()
                            )
                        )
                    }
                )
                // An invalidation is published after every row that reached the pipeline, whatever
                // the outcome.
                publishInvalidation(application, row.lifecycle.downloadUid, attempt)
            }
            @Suppress("UNREACHABLE_CODE")
            Result.success()
        } catch (error: CancellationException) {
            // Stops in-flight processing, then rethrows so WorkManager sees the cancellation
            // rather than a result.
            activeDownloadUid?.let { application.downloadPipelineRuntime.cancelProcessing(it) }
            throw error
        } catch (error: Throwable) {
            // Any other error also stops in-flight processing and asks WorkManager to run the work
            // again later.
            activeDownloadUid?.let { application.downloadPipelineRuntime.cancelProcessing(it) }
            Result.retry()
        } finally {
            // Clears the field on every exit path, including the rethrow.
            activeDownloadUid = null
        }
    }

    private fun publishInvalidation(
        application: MainApplication,
        downloadUid: String,
        attempt: Long
    ) {
        application.downloadTransferEngine.publishLifecycleInvalidation(
            downloadUid = downloadUid,
            attempt = attempt
        )
    }

    /**
     * Gathers each unit's download and output paths, removes duplicates and deletes all of them
     * except the plan's final output. For example, units (a.part, a.ts) and (b.part, out.mp4) with
     * plan output out.mp4 delete a.part, a.ts and b.part. Delete failures are swallowed.
     */
    private fun cleanupInputs(plan: DownloadTransferPlan) {
        plan.units
            .flatMap { listOf(it.downloadPath, it.outputPath) }
            .distinct()
            .filter { it != plan.outputPath }
            .forEach { path -> runCatching { File(path).delete() } }
    }

    private companion object {
        const val TAG = "DownloadProcessingWork"
    }
}

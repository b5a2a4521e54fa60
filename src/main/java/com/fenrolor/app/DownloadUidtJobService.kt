/*
 * Runs one user-initiated data transfer job that hosts the shared download coordinator on the
 * job's assigned network. onStartJob checks the job, attaches its notification and records a
 * Session. A single worker thread then registers a network route under the session's route ID,
 * attaches an observer to the coordinator and asks it to start pending downloads. Each coordinator
 * snapshot is passed back to the worker, which refreshes the notification and byte estimate and
 * starts more work while capacity remains. The finished flag and sessionLock let only the first of
 * finish, onStopJob or onDestroy release the route and end the session.
 */
package com.fenrolor.app

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class DownloadUidtJobService : JobService() {
    /**
     * State for one job run. routeLease and coordinator stay null until startSession registers
     * them on the worker thread. The finished flag flips once, and whichever caller flips it does
     * the teardown.
     */
    private data class Session(
        val params: JobParameters,
        val jobId: Int,
        val routeId: String,
        val observer: DownloadCoordinatorObserver,
        val finished: AtomicBoolean = AtomicBoolean(false),
        @Volatile var routeLease: DownloadNetworkRouteLease? = null,
        @Volatile var coordinator: DownloadCoordinator? = null,
    )

    private lateinit var notifications: DownloadNotificationController
    /**
     * A single thread runs startSession, handleSnapshot and pump one after another, so pump never
     * overlaps itself.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val sessionLock = Any()
    /**
     * At most one live session exists. It is read without the lock in isCurrent, and replaced or
     * cleared only under sessionLock.
     */
    @Volatile private var session: Session? = null

    override fun onCreate() {
        super.onCreate()
        notifications = DownloadNotificationController(this)
        notifications.ensureChannel()
    }

    override fun onStartJob(params: JobParameters): Boolean {
        // Below API 34, returning false ends the job at once with no work.
        if (Build.VERSION.SDK_INT < 34) return false
        if (params.jobId != DownloadUidtScheduler.JOB_ID) {
            Log.e(TAG, "Refusing unexpected UIDT job ID ${params.jobId}")
            return false
        }
        if (!params.isUserInitiatedJob) {
            Log.e(TAG, "Refusing non-UIDT invocation for aggregate transfer host")
            return false
        }
        // The notification is attached before returning true, and failing to attach it refuses the
        // job.
        try {
            setNotification(
                params,
                1002,
                notifications.build(EMPTY_SNAPSHOT),
                JobService.JOB_END_NOTIFICATION_POLICY_REMOVE,
            )
        } catch (exception: RuntimeException) {
            Log.e(TAG, "Could not attach required UIDT notification", exception)
            return false
        }
        if (params.network == null) {
            Log.e(TAG, "UIDT host started without its required Network")
            return false
        }
        // The observer needs the Session and the Session holds the observer, so the observer
        // captures a lateinit reference that is assigned before it can be called.
        lateinit var created: Session
        val observer = DownloadCoordinatorObserver { snapshot ->
            worker.execute { handleSnapshot(created, snapshot) }
        }
        created = Session(
            params = params,
            jobId = params.jobId,
            routeId = "uidt:${params.jobId}:${SESSION_IDS.incrementAndGet()}",
            observer = observer,
        )
        synchronized(sessionLock) {
            val active = session
            // A previous session that has already finished may be overwritten. One still running
            // causes this start to be refused.
            if (active != null && !active.finished.get()) {
                Log.e(TAG, "Aggregate UIDT host already has a running session")
                return false
            }
            session = created
        }
        worker.execute { startSession(created) }
        return true
    }

    override fun onNetworkChanged(params: JobParameters) {
        if (Build.VERSION.SDK_INT < 34) return
        val target = session ?: return
        if (!DownloadUidtJobIdentity.matches(target.jobId, params.jobId) ||
            target.finished.get()
        ) {
            return
        }
        val network = params.network ?: return
        val app = applicationContext as MainApplication
        // Only replace a route that the running session has already registered.
        val eligible = synchronized(sessionLock) {
            session === target && !target.finished.get() && target.routeLease != null
        }
        if (!eligible) return
        // Registration happens outside the lock, so the session is checked again afterwards and
        // the new lease is undone if the session ended in between.
        val replacement = app.downloadNetworkRoutes.register(
            target.routeId,
            NetworkDownloadConnectionFactory(network),
        )
        val previous = synchronized(sessionLock) {
            if (session !== target || target.finished.get()) {
                app.downloadNetworkRoutes.unregister(replacement)
                return
            }
            // The new lease is swapped in under the lock, and the old one is unregistered
            // afterwards outside it.
            target.routeLease.also { target.routeLease = replacement }
        }
        previous?.let(app.downloadNetworkRoutes::unregister)
        Log.i(TAG, "Updated assigned network for UIDT job ${params.jobId}")
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Clearing the session first makes isCurrent fail, so any queued worker task becomes a
        // no-op.
        val target = synchronized(sessionLock) {
            session
                ?.takeIf {
                    DownloadUidtJobIdentity.matches(it.jobId, params.jobId)
                }
                ?.also { session = null }
        }
        val reschedule = DownloadUidtStopPolicy.wantsReschedule(params.stopReason)
        // If finish already ran, nothing is torn down twice, but the stop policy's answer is still
        // returned.
        if (target == null || !target.finished.compareAndSet(false, true)) return reschedule
        target.coordinator?.detachExecutionObserver(target.observer)
        val reason = "uidt-stop-${params.stopReason}"
        val app = applicationContext as MainApplication
        fun releaseRoute() {
            target.routeLease?.let(app.downloadNetworkRoutes::unregister)
            target.routeLease = null
        }
        val coordinator = target.coordinator
        if (coordinator == null) {
            releaseRoute()
        } else {
            // The route is released only in the completion callback, so stopping writers keep
            // their network until they report they have stopped.
            coordinator.stopActive(reason, reschedule) { writers ->
                releaseRoute()
                Log.i(
                    TAG,
                    "UIDT job ${params.jobId} stopped writers=$writers reason=${params.stopReason}",
                )
            }
        }
        return reschedule
    }

    override fun onDestroy() {
        val target = synchronized(sessionLock) {
            session?.also { session = null }
        }
        // Same teardown as onStopJob, but the stopActive call passes no reschedule argument.
        if (target != null && target.finished.compareAndSet(false, true)) {
            target.coordinator?.detachExecutionObserver(target.observer)
            val app = applicationContext as MainApplication
            val coordinator = target.coordinator
            if (coordinator != null) {
                coordinator.stopActive("uidt-service-destroyed") {
                    target.routeLease?.let(app.downloadNetworkRoutes::unregister)
                }
            } else {
                target.routeLease?.let(app.downloadNetworkRoutes::unregister)
            }
        }
        // Tasks already queued may still run, but isCurrent now fails for them because the session
        // was cleared.
        worker.shutdown()
        super.onDestroy()
    }

    private fun startSession(target: Session) {
        if (target.finished.get()) return
        val app = applicationContext as MainApplication
        try {
            app.prepareDownloadCoordinator(DownloadDatabaseContract.databaseFile(app).path)
            // checkNotNull throws when no coordinator was prepared, and the catch below finishes
            // the job with reschedule.
            val coordinator = checkNotNull(app.downloadCoordinatorOrNull())
            val activeNetwork = checkNotNull(target.params.network)
            val lease = app.downloadNetworkRoutes.register(
                target.routeId,
                NetworkDownloadConnectionFactory(activeNetwork),
            )
            val snapshot = synchronized(sessionLock) {
                // The session may have been stopped while the route was being registered. In that
                // case the lease is dropped and nothing is attached.
                if (session !== target || target.finished.get()) {
                    app.downloadNetworkRoutes.unregister(lease)
                    return
                }
                target.routeLease = lease
                target.coordinator = coordinator
                coordinator.tryAttachExecutionObserver(target.observer)
            }
            // A null snapshot from the attach ends the job without reschedule.
            if (snapshot == null) {
                target.routeLease?.let(app.downloadNetworkRoutes::unregister)
                target.routeLease = null
                finish(target, reschedule = false)
            } else {
                publish(target, snapshot)
                pump(target)
            }
        } catch (exception: Exception) {
            Log.e(TAG, "Could not start aggregate UIDT coordinator", exception)
            finish(target, reschedule = true)
        }
    }

    private fun handleSnapshot(
        target: Session,
        snapshot: DownloadCoordinatorSnapshot,
    ) {
        if (!isCurrent(target)) return
        publish(target, snapshot)
        // More work is started only while the reported active count is below the current limit.
        if (snapshot.activeCount < parallelLimit()) pump(target)
    }

    private fun pump(target: Session) {
        val coordinator = target.coordinator ?: return
        var contended = false
        // Each batch stops early once something is active, since later snapshots drive further
        // pumping. With no active work and no rejections, the queue is done and the job is
        // rescheduled only if any batch reported contention. If all 32 batches had rejections and
        // nothing became active, the job finishes with reschedule.
        repeat(MAX_REJECTION_BATCHES) {
            if (!isCurrent(target)) return
            val result = coordinator.startPending(parallelLimit(), target.routeId)
            if (result.contended > 0) contended = true
            val snapshot = coordinator.snapshot()
            publish(target, snapshot)
            if (snapshot.activeCount > 0) return
            if (result.rejected == 0) {
                finish(target, reschedule = contended || result.contended > 0)
                return
            }
        }
        finish(target, reschedule = true)
    }

    private fun publish(target: Session, snapshot: DownloadCoordinatorSnapshot) {
        if (!isCurrent(target)) return
        setNotification(
            target.params,
            1002,
            notifications.build(snapshot),
            JobService.JOB_END_NOTIFICATION_POLICY_REMOVE,
        )
        if (snapshot.totalBytesKnown) {
            // With total 5000 and received 2000 the estimate is 3000. If received exceeds total,
            // it is clamped to 0.
            val estimate = (snapshot.totalBytes - snapshot.receivedBytes).coerceAtLeast(0L)
            updateEstimatedNetworkBytes(target.params, estimate, 0L)
        }
    }

    private fun finish(target: Session, reschedule: Boolean) {
        // The compare-and-set makes teardown run once even when stop, destroy and pump race.
        if (!target.finished.compareAndSet(false, true)) return
        target.coordinator?.detachExecutionObserver(target.observer)
        val app = applicationContext as MainApplication
        target.routeLease?.let(app.downloadNetworkRoutes::unregister)
        target.routeLease = null
        synchronized(sessionLock) {
            // The session is cleared only if it is still this one, so a newer session is left in
            // place.
            if (session === target) session = null
        }
        jobFinished(target.params, reschedule)
        Log.i(
            TAG,
            "Finished aggregate UIDT job ${target.params.jobId}; reschedule=$reschedule",
        )
    }

    private fun isCurrent(target: Session): Boolean {
        return !target.finished.get() && session === target
    }

    /**
     * Settings are read on every call, so a changed limit applies at the next pump or snapshot.
     */
    private fun parallelLimit(): Int =
        DownloadHostSettingsStore(this).read().parallelLimit

    private companion object {
        const val TAG = "DownloadUidtHost"
        const val MAX_REJECTION_BATCHES = 32
        val SESSION_IDS = AtomicLong()
        /**
         * Used for the notification shown before any coordinator snapshot exists.
         */
        val EMPTY_SNAPSHOT = DownloadCoordinatorSnapshot(
            activeCount = 0,
            progress = 0,
            receivedBytes = 0L,
            totalBytes = 0L,
            totalBytesKnown = false,
        )
    }
}

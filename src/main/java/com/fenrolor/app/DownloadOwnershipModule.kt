/*
 * Exposes download-ownership operations to React Native JavaScript and runs every bridge call one
 * at a time on a single background thread, so the JS caller returns at once. Most calls first
 * prepare the download coordinator for the given op-sqlite database path, which gives back a
 * store. They then read or update one download's lifecycle row and resolve the promise with a
 * small map of results. The handoff path checks the stored candidate, validates its destination
 * and saves normalized host settings. Only then does it ask a handoff coordinator to move the
 * download to native execution, and it wakes the coordinator on acceptance. Reconcile repeats this
 * for a bounded batch of pending rows, and any thrown error becomes a promise rejection with a
 * code specific to the call.
 */
package com.fenrolor.app

import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.Locale
import java.util.concurrent.Executors

class DownloadOwnershipModule(
    reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    private val executor = Executors.newSingleThreadExecutor()

    override fun getName(): String = "DownloadOwnershipModule"

    /**
     * JS sees these as module constants; executionHost is the lower-cased name of the host
     * DownloadExecutionHostPolicy picks for the running SDK level, and Locale.ROOT keeps the
     * device language from changing its spelling.
     */
    override fun getConstants(): Map<String, Any> =
        mapOf(
            "nativeDirectDownloadsEnabled" to true,
            "executionHost" to DownloadExecutionHostPolicy
                .select(Build.VERSION.SDK_INT)
                .name
                .lowercase(Locale.ROOT)
        )

    /**
     * Tries to move one download from JS to native execution. The promise resolves with owner,
     * attempt, accepted and reason even when the handoff is refused, and rejects only if something
     * throws; the settings arguments arrive raw and are normalized before they are stored.
     */
    @ReactMethod
    fun handoff(
        opSqlitePath: String,
        downloadUid: String,
        parallelLimit: Int,
        connectionCount: Int,
        speedLimitBytesPerSec: Double,
        autoRetryEnabled: Boolean,
        autoRetryIntervalSeconds: Int,
        autoRetryMaxAttempts: Int,
        promise: Promise
    ) {
        executor.execute {
            try {
                // If the application class is not MainApplication, this cast throws and the outer
                // catch turns it into DOWNLOAD_HANDOFF_FAILED.
                val app = reactApplicationContext.applicationContext as MainApplication
                val store = app.prepareDownloadCoordinator(opSqlitePath)
                // A null candidate means there is no row for this uid, so JS is reported as owner
                // with attempt 0.
                val nativeCandidate = store.readHandoffCandidate(downloadUid)
                if (nativeCandidate == null) {
                    promise.resolve(
                        result(
                            DownloadExecutionOwner.JS.storedValue,
                            0,
                            false,
                            "row-missing"
                        )
                    )
                    return@execute
                }
                // A row without both a transfer request and a completion request cannot run
                // natively; the row's current owner and attempt are reported, with its own
                // rejection reason or unsupported-native-request when that is blank.
                if (
                    nativeCandidate.transferRequest == null ||
                    nativeCandidate.completionRequest == null
                ) {
                    promise.resolve(
                        result(
                            nativeCandidate.lifecycle.state.executionOwner.storedValue,
                            nativeCandidate.lifecycle.state.nativeAttempt,
                            false,
                            nativeCandidate.rejectionReason.ifBlank {
                                "unsupported-native-request"
                            }
                        )
                    )
                    return@execute
                }
                // The destination is checked before any settings are written or ownership changes,
                // so a failing destination leaves the row as it was; a backend error code ABC is
                // reported as destination-abc.
                try {
                    StorageDestinationBackend(app).validate(
                        nativeCandidate.completionRequest.destination
                    )
                } catch (error: StorageBackendException) {
                    promise.resolve(
                        result(
                            nativeCandidate.lifecycle.state.executionOwner.storedValue,
                            nativeCandidate.lifecycle.state.nativeAttempt,
                            false,
                            "destination-${error.code.lowercase(Locale.ROOT)}"
                        )
                    )
                    return@execute
                }

                // Settings are normalized and saved before the handoff so scheduled native work
                // sees the limits sent with this call; they stay written even when the handoff
                // below is rejected or contended.
                DownloadHostSettingsStore(app).write(
                    DownloadHostSettingsPolicy.normalize(
                        parallelLimit = parallelLimit,
                        connectionCount = connectionCount,
                        speedLimitBytesPerSec = speedLimitBytesPerSec,
                        autoRetryEnabled = autoRetryEnabled,
                        autoRetryIntervalSeconds = autoRetryIntervalSeconds,
                        autoRetryMaxAttempts = autoRetryMaxAttempts
                    )
                )
                // A fresh coordinator is built for each call, with the platform scheduler and
                // wall-clock time; its result type picks the reason string below.
                val handoffResult = DownloadHandoffCoordinator(
                    store = store,
                    scheduler = PlatformDownloadHostScheduler(app),
                    nowMs = { System.currentTimeMillis() }
                ).handoff(downloadUid)
                // Only an accepted handoff wakes the running coordinator, and only if one
                // currently exists.
                if (handoffResult is DownloadHandoffResult.Accepted) {
                    app.downloadCoordinatorOrNull()?.requestPump()
                }
                // Owner and attempt are read again after the handoff rather than taken from the
                // candidate, because the handoff may have changed them; if the row is gone by now,
                // JS and attempt 0 are reported.
                val current = store.read(downloadUid)
                val owner = current?.state?.executionOwner?.storedValue ?: DownloadExecutionOwner.JS.storedValue
                val attempt = current?.state?.nativeAttempt ?: 0L
                // accepted is true only for an Accepted result whose re-read row names ANDROID as
                // owner; the reason is already-owned when alreadyOwned is set and accepted
                // otherwise.
                val resolved = when (handoffResult) {
                    is DownloadHandoffResult.Accepted -> result(
                        owner,
                        attempt,
                        owner == DownloadExecutionOwner.ANDROID.storedValue,
                        if (handoffResult.alreadyOwned) "already-owned" else "accepted"
                    )
                    is DownloadHandoffResult.Rejected -> result(
                        owner,
                        attempt,
                        false,
                        handoffResult.reason
                    )
                    DownloadHandoffResult.Missing -> result(
                        owner,
                        attempt,
                        false,
                        "row-missing"
                    )
                    DownloadHandoffResult.Contended -> result(
                        owner,
                        attempt,
                        false,
                        "handoff-contended"
                    )
                }
                promise.resolve(resolved)
            } catch (error: Throwable) {
                // Exceptions from the cast, the store, the settings write or the coordinator all
                // end here with the error's message.
                promise.reject(
                    "DOWNLOAD_HANDOFF_FAILED",
                    error.message,
                    error
                )
            }
        }
    }

    /**
     * Asks the coordinator to pass a download to the WebView, guarded by the attempt number JS
     * last saw; expectedAttempt arrives as a Double because JS numbers do, and the promise
     * resolves with the coordinator's accepted flag.
     */
    @ReactMethod
    fun handoffToWebView(
        opSqlitePath: String,
        downloadUid: String,
        expectedAttempt: Double,
        promise: Promise
    ) {
        executor.execute {
            try {
                // The attempt must be a finite, non-negative whole number.
                if (
                    expectedAttempt.isNaN() ||
                    expectedAttempt.isInfinite() ||
                    expectedAttempt < 0 ||
                    expectedAttempt % 1.0 != 0.0
                ) {
                    // A malformed attempt such as 2.5, -1 or NaN is reported as not accepted
                    // rather than as an error, and the coordinator is never called.
                    promise.resolve(false)
                    return@execute
                }
                val app = reactApplicationContext.applicationContext as MainApplication
                // Called only so that a coordinator exists for this database path; the returned
                // store is not needed here.
                app.prepareDownloadCoordinator(opSqlitePath)
                val coordinator = app.downloadCoordinatorOrNull()
                // With no coordinator available, the handoff is reported as not accepted.
                if (coordinator == null) {
                    promise.resolve(false)
                    return@execute
                }
                // The promise is settled from the callback, so the answer may arrive after this
                // executor task has already returned.
                coordinator.handoffToWebView(
                    downloadUid,
                    expectedAttempt.toLong()
                ) { accepted ->
                    promise.resolve(accepted)
                }
            } catch (error: Throwable) {
                // Only exceptions thrown before or during the call to the coordinator reach this
                // catch; the callback itself carries only a boolean.
                promise.reject(
                    "WEBVIEW_HANDOFF_FAILED",
                    error.message,
                    error
                )
            }
        }
    }

    /**
     * Follows the same checks and flow as handoffToWebView but calls the coordinator's
     * handoffForRestart, and errors reject with RESTART_HANDOFF_FAILED.
     */
    @ReactMethod
    fun handoffForRestart(
        opSqlitePath: String,
        downloadUid: String,
        expectedAttempt: Double,
        promise: Promise
    ) {
        executor.execute {
            try {
                // The attempt must be a finite, non-negative whole number.
                if (
                    expectedAttempt.isNaN() ||
                    expectedAttempt.isInfinite() ||
                    expectedAttempt < 0 ||
                    expectedAttempt % 1.0 != 0.0
                ) {
                    promise.resolve(false)
                    return@execute
                }
                val app = reactApplicationContext.applicationContext as MainApplication
                app.prepareDownloadCoordinator(opSqlitePath)
                val coordinator = app.downloadCoordinatorOrNull()
                if (coordinator == null) {
                    promise.resolve(false)
                    return@execute
                }
                // toLong() is exact here because the value was already checked to be a
                // non-negative whole number, e.g. 3.0 becomes 3.
                coordinator.handoffForRestart(
                    downloadUid,
                    expectedAttempt.toLong()
                ) { accepted ->
                    promise.resolve(accepted)
                }
            } catch (error: Throwable) {
                promise.reject(
                    "RESTART_HANDOFF_FAILED",
                    error.message,
                    error
                )
            }
        }
    }

    /**
     * Runs a user command on one download through DownloadCommandGateway and tags its origin as
     * screen. Unlike the other calls it does not prepare the coordinator; it only passes the path
     * to DownloadDatabaseContract.requireSharedPath, and anything that throws ends in
     * DOWNLOAD_COMMAND_FAILED.
     */
    @ReactMethod
    fun command(
        opSqlitePath: String,
        downloadUid: String,
        action: String,
        promise: Promise
    ) {
        executor.execute {
            try {
                DownloadDatabaseContract.requireSharedPath(
                    reactApplicationContext.applicationContext,
                    opSqlitePath
                )
                // An action string with no matching DownloadCommandAction rejects with
                // INVALID_DOWNLOAD_COMMAND instead of resolving a map.
                val parsed = DownloadCommandAction.fromStoredValue(action)
                if (parsed == null) {
                    promise.reject(
                        "INVALID_DOWNLOAD_COMMAND",
                        "Unknown command: $action"
                    )
                    return@execute
                }
                val result = DownloadCommandGateway(
                    reactApplicationContext
                ).execute(downloadUid, parsed, "screen")
                // This map uses its own keys, handled, accepted, reason and attempt, rather than
                // the result() shape; attempt is sent as a Double so JS receives it as a number.
                promise.resolve(
                    Arguments.createMap().apply {
                        putBoolean("handled", result.handled)
                        putBoolean("accepted", result.accepted)
                        putString("reason", result.reason)
                        putDouble("attempt", result.attempt.toDouble())
                    }
                )
            } catch (error: Throwable) {
                promise.reject(
                    "DOWNLOAD_COMMAND_FAILED",
                    error.message,
                    error
                )
            }
        }
    }

    /**
     * Hands a local processing job for a download to the store, with its source, time range, fade
     * and convert options. If the store accepts it, processing work is scheduled and a lifecycle
     * invalidation is published for the attempt the store returned.
     */
    @ReactMethod
    fun handoffLocalProcessing(
        opSqlitePath: String,
        downloadUid: String,
        sourcePath: String,
        fileUid: String,
        inputType: String,
        kind: String,
        startSeconds: Double,
        durationSeconds: Double,
        fadeIn: Boolean,
        fadeOut: Boolean,
        convert: Boolean,
        promise: Promise
    ) {
        executor.execute {
            try {
                val application = reactApplicationContext.applicationContext as MainApplication
                val store = application.prepareDownloadCoordinator(opSqlitePath)
                // fileUid is passed as requestedFileUid; the store decides acceptance, attempt and
                // reason, and updatedAt stamps the change with wall-clock time.
                val result = store.handoffLocalProcessing(
                    downloadUid = downloadUid,
                    sourcePath = sourcePath,
                    requestedFileUid = fileUid,
                    inputType = inputType,
                    kind = kind,
                    startSeconds = startSeconds,
                    durationSeconds = durationSeconds,
                    fadeIn = fadeIn,
                    fadeOut = fadeOut,
                    convert = convert,
                    updatedAt = System.currentTimeMillis()
                )
                // Scheduling and the invalidation happen only after the store accepted, so a
                // refused job queues no processing work.
                if (result.accepted) {
                    val workScheduled = DownloadProcessingScheduler(application)
                        .ensureScheduled()
                    // The invalidation is published with the store's attempt whether or not
                    // ensureScheduled reported success.
                    application.downloadTransferEngine.publishLifecycleInvalidation(
                        downloadUid,
                        result.attempt
                    )
                    // An accepted job is always reported as ANDROID-owned; the reason is the
                    // store's own unless ensureScheduled returned false, in which case it is
                    // processing-schedule-deferred.
                    promise.resolve(
                        result(
                            owner = DownloadExecutionOwner.ANDROID.storedValue,
                            attempt = result.attempt,
                            accepted = true,
                            reason = if (workScheduled) {
                                result.reason
                            } else {
                                "processing-schedule-deferred"
                            }
                        )
                    )
                } else {
                    // A refused job is reported as JS-owned with the store's attempt and reason,
                    // without reading the row again.
                    promise.resolve(
                        result(
                            owner = DownloadExecutionOwner.JS.storedValue,
                            attempt = result.attempt,
                            accepted = false,
                            reason = result.reason
                        )
                    )
                }
            } catch (error: Throwable) {
                promise.reject(
                    "PROCESSING_HANDOFF_FAILED",
                    error.message,
                    error
                )
            }
        }
    }

    /**
     * Passes the uid, the maximum attempts and the current time to the store's stopAutoRetry and
     * resolves the promise with whatever that returns.
     */
    @ReactMethod
    fun stopAutoRetry(
        opSqlitePath: String,
        downloadUid: String,
        maxAttempts: Int,
        promise: Promise
    ) {
        executor.execute {
            try {
                val application = reactApplicationContext.applicationContext as MainApplication
                val store = application.prepareDownloadCoordinator(opSqlitePath)
                promise.resolve(
                    store.stopAutoRetry(
                        downloadUid = downloadUid,
                        maxAttempts = maxAttempts,
                        updatedAt = System.currentTimeMillis()
                    )
                )
            } catch (error: Throwable) {
                promise.reject(
                    "STOP_AUTO_RETRY_FAILED",
                    error.message,
                    error
                )
            }
        }
    }

    /**
     * Sweeps pending rows in one pass. Each runnable row goes through a handoff and each
     * non-runnable row gets a rejected state that returns it to JS. Every row visited lands in
     * exactly one count: scheduled, returnedToJs or contended.
     */
    @ReactMethod
    fun reconcile(opSqlitePath: String, promise: Promise) {
        executor.execute {
            try {
                val app = reactApplicationContext.applicationContext as MainApplication
                val store = app.prepareDownloadCoordinator(opSqlitePath)
                var scheduled = 0
                var returnedToJs = 0
                var contended = 0
                // At most MAX_RECONCILE_ROWS rows are read, so rows beyond that cap are not
                // visited in this call.
                for (work in store.readPending(MAX_RECONCILE_ROWS)) {
                    if (
                        work.transferRequest != null &&
                        work.completionRequest != null
                    ) {
                        // A new coordinator is made for each row; any result other than Accepted
                        // (Rejected, Missing or Contended) falls through to the contended count.
                        val result = DownloadHandoffCoordinator(
                            store = store,
                            scheduler = PlatformDownloadHostScheduler(app),
                            nowMs = { System.currentTimeMillis() }
                        ).handoff(work.lifecycle.downloadUid)
                        if (result is DownloadHandoffResult.Accepted) {
                            scheduled += 1
                            continue
                        }
                    } else {
                        // A blank rejection reason falls back to unsupported-native-request, the
                        // same default handoff uses.
                        val reason = work.rejectionReason.ifBlank {
                            "unsupported-native-request"
                        }
                        // The rejected state is computed against the row's own current attempt; a
                        // null result means the policy allows no such transition, and the row then
                        // counts as contended.
                        val rejectedState = DownloadLifecyclePolicy.scheduleRejected(
                            current = work.lifecycle.state,
                            expectedAttempt = work.lifecycle.state.nativeAttempt,
                            reason = reason,
                            nowMs = System.currentTimeMillis()
                        )
                        // compareAndSet runs only when a rejected state exists; the row as read by
                        // readPending is the expected value and its copy with the new state is the
                        // replacement, and a false return sends the row to contended.
                        val rejected = rejectedState != null &&
                            store.compareAndSet(
                                work.lifecycle,
                                work.lifecycle.copy(state = rejectedState)
                            )
                        if (rejected) {
                            returnedToJs += 1
                            continue
                        }
                    }
                    // Reached by every row that was neither accepted for handoff nor successfully
                    // returned to JS.
                    contended += 1
                }
                // The coordinator is woken once after the loop rather than once for each accepted
                // row.
                if (scheduled > 0) {
                    app.downloadCoordinatorOrNull()?.requestPump()
                }
                // For example, 5 pending rows with 3 accepted, 1 rejected back to JS and 1 failed
                // swap resolve as scheduled 3, returnedToJs 1 and contended 1.
                promise.resolve(
                    Arguments.createMap().apply {
                        putInt("scheduled", scheduled)
                        putInt("returnedToJs", returnedToJs)
                        putInt("contended", contended)
                    }
                )
            } catch (error: Throwable) {
                promise.reject(
                    "DOWNLOAD_RECONCILE_FAILED",
                    error.message,
                    error
                )
            }
        }
    }

    /**
     * Runs when React tears the module down; shutdownNow interrupts the running task and discards
     * queued ones, which then never run.
     */
    override fun invalidate() {
        executor.shutdownNow()
        super.invalidate()
    }

    /**
     * Builds the map shared by the handoff calls; attempt travels as a Double, which holds whole
     * numbers exactly up to 2^53.
     */
    private fun result(
        owner: String,
        attempt: Long,
        accepted: Boolean,
        reason: String
    ) = Arguments.createMap().apply {
        putString("owner", owner)
        putDouble("attempt", attempt.toDouble())
        putBoolean("accepted", accepted)
        putString("reason", reason)
    }

    /**
     * MAX_RECONCILE_ROWS bounds how many pending rows one reconcile pass reads.
     */
    private companion object {
        const val TAG = "DownloadOwnership"
        const val MAX_RECONCILE_ROWS = 1_000
    }
}

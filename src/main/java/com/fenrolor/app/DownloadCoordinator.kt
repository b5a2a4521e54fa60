/*
 * Runs the Android side of downloads. It claims pending rows from DownloadCoordinatorStore and
 * starts them on DownloadTransferRuntime. beforeDispatch writes each progress, metadata,
 * completion, processing or error event for the current attempt to the store, and lets that event
 * through only if the write succeeds. Every lifecycle change is a bounded compare-and-set loop on
 * the stored record, and the in-memory active maps only follow what the store accepted. startLock
 * serialises claiming and user commands, stoppingDownloadUids blocks restarts while a writer is
 * still being cancelled, and retiredTasks remembers finished task identities so their late events
 * are dropped.
 */
package com.fenrolor.app

import java.util.concurrent.ConcurrentHashMap

/**
 * Copies into a new ArrayList element by element, so the result is unaffected by later changes to
 * the source collection.
 */
internal fun <T> copyDownloadValues(values: Collection<T>): List<T> =
    ArrayList<T>().apply {
        for (value in values) add(value)
    }

/**
 * The one owner of accepted in-process Android download writes.
 *
 * Persistence deliberately happens before UI notification. A callback that
 * cannot prove its lifecycle identity is rejected before it can mutate the
 * writer map.
 */
class DownloadCoordinator(
    private val store: DownloadCoordinatorStore,
    private val runtime: DownloadTransferRuntime,
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val maxCompareAndSetAttempts: Int = 8,
    private val completionRuntime: DownloadCompletionRuntime? = null,
    private val hostSettings: () -> DownloadHostSettings = {
        DownloadHostSettingsPolicy.normalize(
            DownloadHostSettingsPolicy.DEFAULT_PARALLEL_LIMIT,
            DownloadHostSettingsPolicy.DEFAULT_CONNECTION_COUNT,
            0.0,
        )
    },
    private val scheduleRetryWakeup: () -> Unit = {},
    private val scheduleProcessingWakeup: () -> Unit = {}
) : DownloadTransferEventObserver {
    // In-memory record of one running transfer, keyed both by string uid and by runtime task id.
    // attempt ties it to the stored nativeAttempt, and the byte and progress fields only grow,
    // through persistProgress and persistMetadata.
    private data class ActiveTransfer(
        val downloadUid: String,
        val numericDownloadUid: Int,
        val taskId: Int,
        val attempt: Long,
        val completionRequest: DownloadCompletionRequest?,
        val totalBytes: Long = 0L,
        val receivedBytes: Long = 0L,
        val progress: Int = 0
    )

    // Only one observer is attached at a time; it is volatile because notifications read it from
    // any calling thread without taking startLock.
    @Volatile private var executionObserver: DownloadCoordinatorObserver? = null
    // Both maps hold the same records: entries are added, replaced and removed as a pair.
    private val activeByDownloadUid = ConcurrentHashMap<String, ActiveTransfer>()
    private val activeByTaskId = ConcurrentHashMap<Int, ActiveTransfer>()
    // Uids whose writer is being cancelled after a pause, cancel, stop or release; while a uid is
    // present, startPending skips it and resume and retry reject it.
    private val stoppingDownloadUids: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val retiredTaskLock = Any()
    // Maps task id to the (uid, attempt) of transfers that left the active maps, in insertion
    // order and capped at MAX_RETIRED_TASKS; guarded by retiredTaskLock because LinkedHashMap is
    // not thread-safe.
    private val retiredTasks = LinkedHashMap<Int, Pair<String, Long>>()
    // Serialises claiming in startPending with the pause, resume, retry, cancel, stop and release
    // transitions and with observer attachment.
    private val startLock = Any()

    init {
        // Registers as the runtime's durable observer at construction, so beforeDispatch is in
        // place before this coordinator starts any transfer.
        runtime.setDurableEventObserver(this)
    }

    // Claims and starts up to the number of free slots. Free slots are the limit minus JS-run and
    // in-process active downloads; for example, limit 4 with two JS downloads and one here leaves
    // one slot. Each row read ends as started, as rejected with a persisted failure, or as skipped
    // when it is stopping or cannot be claimed.
    fun startPending(limit: Int, networkRouteId: String? = null): DownloadCoordinatorStartResult {
        // A non-positive limit returns an empty result without reading the store.
        if (limit <= 0) return DownloadCoordinatorStartResult(0, 0, 0)
        return synchronized(startLock) {
            val slots = (limit - store.countJsActive() - activeByDownloadUid.size).coerceAtLeast(0)
            if (slots == 0) return@synchronized DownloadCoordinatorStartResult(0, 0, 0)
            var started = 0
            var rejected = 0
            var skipped = 0
            for (work in store.readPending(slots)) {
                // Rows whose writer is still stopping stay pending for a later pass.
                if (work.lifecycle.downloadUid in stoppingDownloadUids) {
                    skipped++
                    continue
                }
                // Claiming is a compare-and-set, so a row changed by someone else after
                // readPending is skipped instead of being started twice.
                val claimed = claim(work.lifecycle)
                if (claimed == null) {
                    skipped++
                    continue
                }
                val request = work.transferRequest
                // A row with no runtime request is failed at its claimed attempt, as is one with
                // no completion request while a completion runtime is configured; the store's
                // rejection reason is used when it is not blank.
                if (request == null || completionRuntime != null && work.completionRequest == null) {
                    store.persistFailure(
                        downloadUid = claimed.downloadUid,
                        expectedAttempt = claimed.state.nativeAttempt,
                        update = DownloadFailureUpdate(
                            failureReason = "unknown",
                            statusCode = 0,
                            stopReason = work.rejectionReason.ifBlank { "unsupported-native-request" },
                            updatedAt = nowMs()
                        )
                    )
                    rejected++
                    continue
                }
                val runtimeRequest = prepareClaimedRequest(
                    claimed = claimed,
                    request = request,
                    networkRouteId = networkRouteId
                )
                // A null result means the uid, task id or attempt failed validation. A task id
                // already in activeByTaskId would make two transfers share one event stream, so
                // that row is failed instead of started.
                if (runtimeRequest == null || activeByTaskId.containsKey(request.id)) {
                    store.persistFailure(
                        downloadUid = claimed.downloadUid,
                        expectedAttempt = claimed.state.nativeAttempt,
                        update = DownloadFailureUpdate(
                            failureReason = "unknown",
                            statusCode = 0,
                            stopReason = if (runtimeRequest == null) {
                                "invalid-native-identity"
                            } else {
                                "native-task-id-collision"
                            },
                            updatedAt = nowMs()
                        )
                    )
                    rejected++
                    continue
                }
                val record = ActiveTransfer(
                    downloadUid = claimed.downloadUid,
                    numericDownloadUid = runtimeRequest.downloadUid,
                    taskId = runtimeRequest.id,
                    attempt = claimed.state.nativeAttempt,
                    completionRequest = work.completionRequest
                )
                // A reused task id loses its retirement entry. The record then goes into both maps
                // before makeRequest, so events raised during the call already find it.
                synchronized(retiredTaskLock) { retiredTasks.remove(record.taskId) }
                activeByDownloadUid[record.downloadUid] = record
                activeByTaskId[record.taskId] = record
                try {
                    // A runtime that returns a different id throws here, which takes the same
                    // rollback path as a start failure.
                    check(runtime.makeRequest(runtimeRequest) == record.taskId) {
                        "Transfer runtime changed task identity"
                    }
                    started++
                } catch (_: Exception) {
                    // The rollback retires the record and fails the row as a network failure at
                    // the same attempt.
                    removeActive(record)
                    store.persistFailure(
                        downloadUid = record.downloadUid,
                        expectedAttempt = record.attempt,
                        update = DownloadFailureUpdate(
                            failureReason = "network",
                            statusCode = 0,
                            stopReason = "native-start-failed",
                            updatedAt = nowMs()
                        )
                    )
                    rejected++
                }
            }
            val result = DownloadCoordinatorStartResult(started, rejected, skipped)
            // A pass that only skipped rows changes nothing visible, so the observer is not
            // notified.
            if (started > 0 || rejected > 0) notifyExecutionObserver()
            result
        }
    }

    // Decides whether a transfer event is delivered; false suppresses it. Events for a task not in
    // the active map pass unless they match a retired task's uid and attempt. For an active task,
    // both the uid and the attempt must match the record, and the known event kinds pass only when
    // their store write succeeds.
    override fun beforeDispatch(event: DownloadTransferEvent): Boolean {
        // Payload numbers must be whole and within the exact-double range; otherwise they read as
        // null and can never match.
        val eventDownloadUid = exactLong(event.payload, "downloadUid")?.toString()
        val eventAttempt = exactLong(event.payload, "attempt")
        val active = activeByTaskId[event.taskId]
        if (active == null) {
            val retired = synchronized(retiredTaskLock) { retiredTasks[event.taskId] }
            val staleRetired =
                retired != null && retired.first == eventDownloadUid && eventAttempt == retired.second
            return !staleRetired
        }
        if (eventDownloadUid != active.downloadUid || eventAttempt != active.attempt) return false
        return when (event.name) {
            EVENT_PROGRESS -> persistProgress(active, event)
            EVENT_METADATA -> persistMetadata(active, event)
            EVENT_COMPLETED -> persistCompletion(active)
            EVENT_PROCESSING -> persistProcessing(active)
            EVENT_ERROR -> persistFailure(active, event)
            else -> true
        }
    }

    // The transition and the stopping mark happen in one critical section, so startPending cannot
    // restart the row before its writer is cancelled. The runtime cancel then runs outside the
    // lock and reports through onStopped.
    fun pause(
        downloadUid: String,
        reason: String = "user-paused",
        onStopped: (Boolean) -> Unit = {}
    ): DownloadCoordinatorCommandResult {
        val paused = synchronized(startLock) {
            transition(downloadUid, { current ->
                DownloadLifecyclePolicy.pause(current, reason, nowMs())
            })?.also { stoppingDownloadUids.add(downloadUid) }
        } ?: return missingRejectedOrContended(downloadUid, "row-not-pausable")
        stopWriterAfterTransition(downloadUid, paused.state.nativeAttempt, onStopped)
        notifyExecutionObserver()
        return DownloadCoordinatorCommandResult.Accepted(paused.state.nativeAttempt)
    }

    // Releases a failed Android writer so the web view can take the download over; done receives
    // true only if the store change committed.
    fun handoffToWebView(
        downloadUid: String,
        expectedAttempt: Long,
        done: (Boolean) -> Unit
    ) {
        releaseFailedWriter(downloadUid, expectedAttempt, restart = false, done)
    }

    // Performs the same release, but hands the row back to JS as restarting with the next attempt
    // number.
    fun handoffForRestart(
        downloadUid: String,
        expectedAttempt: Long,
        done: (Boolean) -> Unit
    ) {
        releaseFailedWriter(downloadUid, expectedAttempt, restart = true, done)
    }

    // Only an Android-owned row in error state, at the expected attempt, and not stopped by a
    // cancel qualifies. Adding the uid to stoppingDownloadUids doubles as a guard, so a second
    // release for the same uid is refused while one is running.
    private fun releaseFailedWriter(
        downloadUid: String,
        expectedAttempt: Long,
        restart: Boolean,
        done: (Boolean) -> Unit
    ) {
        val current = synchronized(startLock) {
            val record = store.read(downloadUid)
            if (
                record == null ||
                record.state.executionOwner != DownloadExecutionOwner.ANDROID ||
                record.state.status != DownloadLifecyclePolicy.STATUS_ERROR ||
                record.state.nativeAttempt != expectedAttempt ||
                record.state.nativeStopReason.endsWith("-cancelled") ||
                !stoppingDownloadUids.add(downloadUid)
            ) {
                null
            } else {
                record
            }
        }
        if (current == null) {
            done(false)
            return
        }
        // The runtime cancels by numeric uid; a non-numeric uid undoes the stopping mark and
        // reports failure.
        val numericDownloadUid = downloadUid.toIntOrNull()
        if (numericDownloadUid == null) {
            stoppingDownloadUids.remove(downloadUid)
            done(false)
            return
        }
        try {
            // Both the callback and the exception path end in finishReleaseFailedWriter, which
            // clears the stopping mark.
            runtime.cancelByDownloadUid(numericDownloadUid) { stopped ->
                finishReleaseFailedWriter(done, downloadUid, restart, current, stopped)
            }
        } catch (_: Exception) {
            finishReleaseFailedWriter(done, downloadUid, restart, current, false)
        }
    }

    // Commits the release only when the runtime confirmed that the writer stopped. It compares
    // against the record read before the cancel, so a row changed in the meantime is left alone.
    // For example, a restart from attempt 4 becomes a JS-owned restarting row at attempt 5.
    private fun finishReleaseFailedWriter(
        done: (Boolean) -> Unit,
        downloadUid: String,
        restart: Boolean,
        current: DownloadLifecycleRecord,
        stopped: Boolean
    ) {
        val changed = synchronized(startLock) {
            var result = false
            if (stopped) {
                // A store exception counts as an uncommitted change.
                result = runCatching {
                    if (restart) {
                        store.compareAndSet(
                            expected = current,
                            replacement = current.copy(
                                state = current.state.copy(
                                    executionOwner = DownloadExecutionOwner.JS,
                                    status = "restarting",
                                    nativeAttempt = current.state.nativeAttempt + 1L,
                                    nativeStopReason = "link-refresh",
                                    nativeUpdatedAt = nowMs()
                                )
                            )
                        )
                    } else {
                        store.releaseToWebView(current, nowMs())
                    }
                }.getOrDefault(false)
            }
            // The stopping mark is cleared whether or not anything committed.
            stoppingDownloadUids.remove(downloadUid)
            result
        }
        done(changed)
        notifyExecutionObserver()
    }

    // Resume is refused while a writer is still stopping. The stopping set is checked again after
    // a failed transition, to tell that case apart from a missing or non-resumable row.
    fun resume(downloadUid: String): DownloadCoordinatorCommandResult {
        val resumed = synchronized(startLock) {
            if (downloadUid in stoppingDownloadUids) {
                null
            } else {
                transition(downloadUid, { current ->
                    DownloadLifecyclePolicy.resume(current, nowMs())
                })
            }
        }
        if (resumed == null) {
            return if (downloadUid in stoppingDownloadUids) {
                DownloadCoordinatorCommandResult.Rejected("writer-stopping")
            } else {
                missingRejectedOrContended(downloadUid, "row-not-resumable")
            }
        }
        notifyExecutionObserver()
        return DownloadCoordinatorCommandResult.Accepted(resumed.state.nativeAttempt)
    }

    fun retry(downloadUid: String): DownloadCoordinatorCommandResult {
        val retried = synchronized(startLock) {
            if (downloadUid in stoppingDownloadUids) {
                null
            } else {
                // Retry commits through the store's manual-retry write instead of a plain
                // compare-and-set.
                transition(downloadUid, { current ->
                    DownloadLifecyclePolicy.retry(current, nowMs())
                }, store::persistManualRetry)
            }
        }
        if (retried == null) {
            return if (downloadUid in stoppingDownloadUids) {
                DownloadCoordinatorCommandResult.Rejected("writer-stopping")
            } else {
                missingRejectedOrContended(downloadUid, "row-not-retryable")
            }
        }
        notifyExecutionObserver()
        return DownloadCoordinatorCommandResult.Accepted(retried.state.nativeAttempt)
    }

    // Works like pause, but commits through persistCancellation.
    fun cancel(
        downloadUid: String,
        reason: String = "user-cancelled",
        onStopped: (Boolean) -> Unit = {}
    ): DownloadCoordinatorCommandResult {
        val cancelled = synchronized(startLock) {
            transition(
                downloadUid = downloadUid,
                change = { current -> DownloadLifecyclePolicy.cancel(current, reason, nowMs()) },
                commit = store::persistCancellation
            )?.also { stoppingDownloadUids.add(downloadUid) }
        } ?: return missingRejectedOrContended(downloadUid, "row-not-cancellable")
        // Cancelled artifacts are cleaned up only once the runtime confirms that the writer
        // stopped.
        stopWriterAfterTransition(downloadUid, cancelled.state.nativeAttempt) { stopped ->
            if (stopped) store.cleanupCancelledArtifacts(downloadUid)
            onStopped(stopped)
        }
        notifyExecutionObserver()
        return DownloadCoordinatorCommandResult.Accepted(cancelled.state.nativeAttempt)
    }

    // Counts only in-process transfers, not JS-run ones.
    fun activeCount(): Int = activeByDownloadUid.size

    // Aggregates over a copy of the active records. Byte totals count as known only when every
    // record has a positive total. In that case progress comes from bytes: 50 of 100 and 30 of 300
    // give 80 of 400, which is 20%. Otherwise it averages the per-record progress, so 40 and 60
    // give 50.
    fun snapshot(): DownloadCoordinatorSnapshot {
        val active = activeByDownloadUid.values.toList()
        val receivedBytes = active.sumOf { it.receivedBytes.coerceAtLeast(0) }
        val knownTotals = active.map { it.totalBytes }.filter { it > 0L }
        val totalKnown = active.isNotEmpty() && knownTotals.size == active.size
        val totalBytes = if (totalKnown) knownTotals.sum() else 0L
        val progress = when {
            active.isEmpty() -> 0
            // Received bytes are capped at the total before scaling, so the percentage cannot
            // exceed 100.
            totalKnown && totalBytes > 0L ->
                ((receivedBytes.coerceAtMost(totalBytes) * 100L) / totalBytes).toInt()
            else -> active.sumOf { it.progress.coerceIn(0, 100) } / active.size
        }.coerceIn(0, 100)
        return DownloadCoordinatorSnapshot(
            activeCount = active.size,
            progress = progress,
            receivedBytes = receivedBytes,
            totalBytes = totalBytes,
            totalBytesKnown = totalKnown,
            singleActiveDownloadUid = active.singleOrNull()?.downloadUid
        )
    }

    // Throws when a different observer is attached; attaching the same one again is allowed.
    fun attachExecutionObserver(observer: DownloadCoordinatorObserver): DownloadCoordinatorSnapshot =
        tryAttachExecutionObserver(observer)
            ?: throw IllegalStateException("A different aggregate execution host is already attached")

    // Attaching under startLock keeps it from racing a start or a command. Returns the current
    // snapshot, or null when a different observer already holds the slot.
    fun tryAttachExecutionObserver(observer: DownloadCoordinatorObserver): DownloadCoordinatorSnapshot? =
        synchronized(startLock) {
            val existing = executionObserver
            if (existing != null && existing !== observer) return@synchronized null
            executionObserver = observer
            snapshot()
        }

    fun detachExecutionObserver(observer: DownloadCoordinatorObserver) {
        // Only the attached observer can detach itself; a stale observer's detach leaves a newer
        // one in place.
        if (executionObserver === observer) executionObserver = null
    }

    // Only pushes a fresh snapshot and changes no state.
    fun requestPump() {
        notifyExecutionObserver()
    }

    // Stops every in-process transfer, pausing it or, with requeue, interrupting it for
    // rescheduling. onStopped fires once, after every record has reported, and is true only if all
    // of them stopped; with nothing active it fires true at once.
    fun stopActive(reason: String, requeue: Boolean = false, onStopped: (Boolean) -> Unit) {
        val active = activeByDownloadUid.values.toList()
        if (active.isEmpty()) {
            onStopped(true)
            return
        }
        // The counter and flag are shared by runtime callbacks that may finish on other threads,
        // hence the local lock.
        val completionLock = Any()
        var remaining = active.size
        var allStopped = true
        fun completeOne(stopped: Boolean) {
            val complete = synchronized(completionLock) {
                allStopped = allStopped && stopped
                remaining -= 1
                remaining == 0
            }
            if (complete) onStopped(allStopped)
        }
        active.forEach { record ->
            val stopped = synchronized(startLock) {
                transition(record.downloadUid, { current ->
                    if (requeue) {
                        DownloadLifecyclePolicy.interruptForReschedule(current, reason, nowMs())
                    } else {
                        DownloadLifecyclePolicy.pause(current, reason, nowMs())
                    }
                })?.also { stoppingDownloadUids.add(record.downloadUid) }
            }
            // A record whose row refuses the transition is still cancelled and dropped from the
            // maps, so no writer outlives the stop.
            if (stopped == null) {
                forceStopWriter(record) { completeOne(it) }
                return@forEach
            }
            stopWriterAfterTransition(record.downloadUid, stopped.state.nativeAttempt) { completeOne(it) }
        }
        notifyExecutionObserver()
    }

    // Tries up to maxCompareAndSetAttempts compare-and-sets and rereads the row after each loss.
    // The policy is always given the candidate's original attempt as expected. Null results when
    // the row vanishes, when the policy refuses, or when the attempts run out.
    private fun claim(candidate: DownloadLifecycleRecord): DownloadLifecycleRecord? {
        var current = candidate
        repeat(maxCompareAndSetAttempts) {
            val claimedState = DownloadLifecyclePolicy.claim(
                current = current.state,
                expectedAttempt = candidate.state.nativeAttempt,
                nowMs = nowMs()
            ) ?: return null
            val claimed = current.copy(state = claimedState)
            if (store.compareAndSet(current, claimed)) return claimed
            current = store.read(candidate.downloadUid) ?: return null
        }
        return null
    }

    // A bounded compare-and-set loop: reread the row, let change compute the next state or refuse
    // with null, then commit. commit defaults to compareAndSet; retry and cancel pass their own
    // store writes.
    private fun transition(
        downloadUid: String,
        change: (DownloadLifecycleState) -> DownloadLifecycleState?,
        commit: (DownloadLifecycleRecord, DownloadLifecycleRecord) -> Boolean = store::compareAndSet
    ): DownloadLifecycleRecord? {
        repeat(maxCompareAndSetAttempts) {
            val current = store.read(downloadUid) ?: return null
            val next = change(current.state) ?: return null
            val replacement = current.copy(state = next)
            if (commit(current, replacement)) {
                return replacement
            }
        }
        return null
    }

    // Explains a failed transition. The result is Missing if the row is gone, and Contended if the
    // policy would accept the change on the row as it now stands, meaning the loss came from a
    // race or the retry budget. Otherwise it is Rejected with the given reason, and any reason not
    // listed is checked as a cancel.
    private fun missingRejectedOrContended(
        downloadUid: String,
        rejectedReason: String
    ): DownloadCoordinatorCommandResult {
        val current = store.read(downloadUid)
            ?: return DownloadCoordinatorCommandResult.Missing
        when (rejectedReason) {
            "row-not-pausable" -> if (
                DownloadLifecyclePolicy.pause(current.state, "user-paused", nowMs()) != null
            ) return DownloadCoordinatorCommandResult.Contended
            "row-not-retryable" -> if (
                DownloadLifecyclePolicy.retry(current.state, nowMs()) != null
            ) return DownloadCoordinatorCommandResult.Contended
            "row-not-resumable" -> if (
                DownloadLifecyclePolicy.resume(current.state, nowMs()) != null
            ) return DownloadCoordinatorCommandResult.Contended
            else -> if (
                DownloadLifecyclePolicy.cancel(current.state, "user-cancelled", nowMs()) != null
            ) return DownloadCoordinatorCommandResult.Contended
        }
        return DownloadCoordinatorCommandResult.Rejected(rejectedReason)
    }

    // Returns null unless the uid parses to the Int the request carries, the task id is positive,
    // and the attempt lies in 0..MAX_SAFE_EVENT_ATTEMPT. The attempt is carried as a Double, which
    // stays exact up to that bound.
    private fun prepareClaimedRequest(
        claimed: DownloadLifecycleRecord,
        request: DownloadTransferRequest,
        networkRouteId: String?
    ): DownloadTransferRequest? {
        val numericDownloadUid = claimed.downloadUid.toIntOrNull() ?: return null
        if (numericDownloadUid != request.downloadUid || request.id <= 0) return null
        if (claimed.state.nativeAttempt !in 0..MAX_SAFE_EVENT_ATTEMPT) return null
        return request.copy(
            attempt = claimed.state.nativeAttempt.toDouble(),
            networkRouteId = networkRouteId
        )
    }

    // A missing or non-positive total is passed to the store as 0 and leaves the record's total
    // unchanged; a smaller total never shrinks it.
    private fun persistMetadata(active: ActiveTransfer, event: DownloadTransferEvent): Boolean {
        val totalBytes = positiveLong(event.payload, "totalBytes")
        val persisted = store.persistMetadata(active.downloadUid, active.attempt, totalBytes, nowMs())
        if (persisted && totalBytes > 0L) {
            replaceActive(active.copy(totalBytes = totalBytes.coerceAtLeast(active.totalBytes)))
        } else if (!persisted) {
            removeIfAttemptIsNoLongerCurrent(active)
        }
        if (persisted) notifyExecutionObserver()
        return persisted
    }

    private fun persistProgress(active: ActiveTransfer, event: DownloadTransferEvent): Boolean {
        // Values never go backwards: an event with progress 40 after 55 keeps 55, and a missing
        // receivedBytes keeps the last count.
        val progress = intField(event.payload, "progress").coerceIn(0, 100).coerceAtLeast(active.progress)
        val received = positiveLong(event.payload, "receivedBytes").coerceAtLeast(active.receivedBytes)
        val totalBytes = positiveLong(event.payload, "totalBytes").coerceAtLeast(active.totalBytes)
        val next = active.copy(
            progress = progress,
            receivedBytes = received,
            totalBytes = totalBytes
        )
        val persisted = store.persistProgress(
            downloadUid = active.downloadUid,
            expectedAttempt = active.attempt,
            update = DownloadProgressUpdate(
                progress = progress,
                receivedBytes = received,
                totalBytes = totalBytes,
                downloadSpeed = positiveLong(event.payload, "downloadSpeed"),
                updatedAt = nowMs()
            )
        )
        // The record advances only when the store accepted the write, so memory never runs ahead
        // of the store.
        if (persisted) replaceActive(next) else removeIfAttemptIsNoLongerCurrent(active)
        if (persisted) notifyExecutionObserver()
        return persisted
    }

    // With a completion request and a configured completion runtime, that runtime finishes the
    // file and its result stands; in every other case the row is only marked transferred.
    private fun persistCompletion(active: ActiveTransfer): Boolean {
        val persisted = active.completionRequest?.let { request ->
            completionRuntime?.complete(request, active.attempt)
                ?: store.persistTransferred(active.downloadUid, active.attempt, nowMs())
        } ?: store.persistTransferred(active.downloadUid, active.attempt, nowMs())
        if (persisted) removeActive(active) else removeIfAttemptIsNoLongerCurrent(active)
        if (persisted) notifyExecutionObserver()
        return persisted
    }

    // Once processing is stored, the transfer leaves the active maps and a processing wakeup is
    // scheduled; scheduling errors are ignored.
    private fun persistProcessing(active: ActiveTransfer): Boolean {
        val persisted = store.persistProcessing(active.downloadUid, active.attempt, nowMs())
        if (persisted) {
            removeActive(active)
            runCatching { scheduleProcessingWakeup() }
        } else {
            removeIfAttemptIsNoLongerCurrent(active)
        }
        if (persisted) notifyExecutionObserver()
        return persisted
    }

    // Classifies the failure and asks DownloadAutoRetryPolicy for the next retry time under the
    // current host settings. Both are stored with the status code and end cause. A retry wakeup is
    // scheduled only when the write succeeded and the retry time is positive.
    private fun persistFailure(active: ActiveTransfer, event: DownloadTransferEvent): Boolean {
        val errorCode = intField(event.payload, "statusCode")
        val failureKind = classifyFailure(event, errorCode)
        val now = nowMs()
        val settings = hostSettings()
        val nextRetryAt = DownloadAutoRetryPolicy.nextRetryAt(failureKind, now, settings)
        val persisted = store.persistFailure(
            downloadUid = active.downloadUid,
            expectedAttempt = active.attempt,
            update = DownloadFailureUpdate(
                failureReason = failureKind,
                statusCode = errorCode,
                stopReason = string(event.payload, "endCause").ifBlank { "native-transfer-failed" },
                updatedAt = now,
                autoRetryNextAt = nextRetryAt,
                autoRetryMaxAttempts = settings.autoRetryMaxAttempts
            )
        )
        if (persisted && nextRetryAt > 0L) runCatching { scheduleRetryWakeup() }
        if (persisted) removeActive(active) else removeIfAttemptIsNoLongerCurrent(active)
        if (persisted) notifyExecutionObserver()
        return persisted
    }

    // Cancels the runtime writer after a committed transition. Once the writer stops, a record
    // older than the transitioned attempt is dropped, the stopping mark is cleared, and onStopped
    // receives the runtime's answer.
    private fun stopWriterAfterTransition(
        downloadUid: String,
        transitionedAttempt: Long,
        onStopped: (Boolean) -> Unit
    ) {
        val numericDownloadUid = downloadUid.toIntOrNull()
        if (numericDownloadUid == null) {
            // The runtime cannot cancel a non-numeric uid, so the record is removed from both maps
            // and retired directly.
            activeByDownloadUid.remove(downloadUid)?.let(::removeActive)
            stoppingDownloadUids.remove(downloadUid)
            onStopped(false)
            return
        }
        try {
            runtime.cancelByDownloadUid(numericDownloadUid) { stopped ->
                val active = activeByDownloadUid[downloadUid]
                if (active != null && active.attempt < transitionedAttempt) removeActive(active)
                stoppingDownloadUids.remove(downloadUid)
                onStopped(stopped)
                notifyExecutionObserver()
            }
        } catch (_: Exception) {
            // If cancel throws, the mark is cleared and false is reported, while the record stays
            // in the maps.
            stoppingDownloadUids.remove(downloadUid)
            onStopped(false)
        }
    }

    // Cancels a writer whose row refused the stop transition. It drops the record on every
    // outcome: stopped, failed to stop, or threw.
    private fun forceStopWriter(active: ActiveTransfer, onStopped: (Boolean) -> Unit) {
        try {
            runtime.cancelByDownloadUid(active.numericDownloadUid) { stopped ->
                removeActive(active)
                stoppingDownloadUids.remove(active.downloadUid)
                onStopped(stopped)
                notifyExecutionObserver()
            }
        } catch (_: Exception) {
            removeActive(active)
            stoppingDownloadUids.remove(active.downloadUid)
            onStopped(false)
            notifyExecutionObserver()
        }
    }

    // Atomic per uid: an update built from an older task or attempt is discarded, so a late event
    // cannot overwrite a newer transfer's record. The task map is updated inside the same compute.
    private fun replaceActive(replacement: ActiveTransfer) {
        activeByDownloadUid.computeIfPresent(replacement.downloadUid) { _, previous ->
            if (previous.taskId != replacement.taskId || previous.attempt != replacement.attempt) {
                previous
            } else {
                activeByTaskId[replacement.taskId] = replacement
                replacement
            }
        }
    }

    // Removes entries only while the maps still hold this exact record, then retires its task id.
    // Removing before reinserting moves a repeated id to the newest position, and the oldest
    // entries are evicted beyond MAX_RETIRED_TASKS.
    private fun removeActive(active: ActiveTransfer) {
        activeByDownloadUid.remove(active.downloadUid, active)
        activeByTaskId.remove(active.taskId, active)
        synchronized(retiredTaskLock) {
            retiredTasks.remove(active.taskId)
            retiredTasks[active.taskId] = active.downloadUid to active.attempt
            while (retiredTasks.size > MAX_RETIRED_TASKS) {
                val oldest = retiredTasks.keys.first()
                retiredTasks.remove(oldest)
            }
        }
    }

    // Called after the store refused a write. The record is kept only while the row is still
    // Android-owned, downloading and at this attempt; otherwise it is retired.
    private fun removeIfAttemptIsNoLongerCurrent(active: ActiveTransfer) {
        val current = store.read(active.downloadUid)
        val stillAndroidOwned = current
            ?.takeIf {
                it.state.executionOwner == DownloadExecutionOwner.ANDROID &&
                    it.state.status == DownloadLifecyclePolicy.STATUS_DOWNLOADING &&
                    it.state.nativeAttempt == active.attempt
            } != null
        if (!stillAndroidOwned) removeActive(active)
    }

    // Runs on whichever thread caused the change, without taking a lock, and builds a new snapshot
    // for each call.
    private fun notifyExecutionObserver() {
        executionObserver?.let { observer ->
            try {
                observer.onSnapshotChanged(snapshot())
            } catch (_: RuntimeException) {
                // Observer failures must not affect durable execution.
            }
        }
    }

    // A challenge flag in the payload wins over any status. Otherwise the listed 4xx codes map to
    // specific reasons and other 4xx and 5xx codes to generic ones, so 418 gives http-error and
    // 503 gives server-error. Anything else is disk-full when either cause mentions running out of
    // space, and network otherwise.
    private fun classifyFailure(event: DownloadTransferEvent, statusCode: Int): String {
        if (event.payload["challengeMarkup"] == true) return "browser-challenge"
        return when (statusCode) {
            401 -> "auth-required"
            403 -> "forbidden"
            404 -> "not-found"
            410 -> "expired-url"
            429 -> "rate-limited"
            in 400..499 -> "http-error"
            in 500..599 -> "server-error"
            else -> {
                val cause = string(event.payload, "endCause") + " " + string(event.payload, "realCause")
                if (Regex("ENOSPC|no space|PRE_ALLOCATE_FAILED", RegexOption.IGNORE_CASE).containsMatchIn(cause)) {
                    "disk-full"
                } else {
                    "network"
                }
            }
        }
    }

    private fun number(payload: Map<String, Any?>, key: String): Number? = payload[key] as? Number

    // Accepts only whole, finite numbers within plus or minus MAX_SAFE_EVENT_ATTEMPT; NaN and
    // infinities fail the abs check, and 3.5 or 1e17 give null.
    private fun exactLong(payload: Map<String, Any?>, key: String): Long? =
        number(payload, key)?.toDouble()?.takeIf {
            kotlin.math.abs(it) <= Double.MAX_VALUE && it % 1.0 == 0.0 &&
                it in -MAX_SAFE_EVENT_ATTEMPT.toDouble()..MAX_SAFE_EVENT_ATTEMPT.toDouble()
        }?.toLong()

    // Missing, non-numeric, non-positive, NaN or infinite values give 0; fractions are truncated,
    // so 2.9 gives 2.
    private fun positiveLong(payload: Map<String, Any?>, key: String): Long =
        number(payload, key)?.toDouble()
            ?.takeIf { kotlin.math.abs(it) <= Double.MAX_VALUE && it > 0.0 }
            ?.toLong()
            ?: 0L

    // Truncates toward zero, and gives 0 when the key is missing or not a number.
    private fun intField(payload: Map<String, Any?>, key: String): Int =
        number(payload, key)?.toInt() ?: 0

    private fun string(payload: Map<String, Any?>, key: String): String =
        payload[key] as? String ?: ""

    private companion object {
        const val EVENT_PROGRESS = "download-progress"
        const val EVENT_METADATA = "download-metadata"
        const val EVENT_COMPLETED = "download-completed"
        const val EVENT_PROCESSING = "download-processing"
        const val EVENT_ERROR = "download-error"
        /**
         * 2^53 − 1, the largest integer a Double holds exactly; attempts are carried as Doubles.
         */
        const val MAX_SAFE_EVENT_ATTEMPT = 9_007_199_254_740_991L
        const val MAX_RETIRED_TASKS = 512
    }
}

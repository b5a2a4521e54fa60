/*
 * Runs a download whose request carries a plan as a chain of unit transfers on the wrapped engine,
 * one unit at a time, and passes requests without a plan straight through. Because it registers
 * itself as the engine's durable observer, every engine event reaches beforeDispatch first. There,
 * events of bound units update per-unit byte counts and are republished as one aggregate stream
 * under the parent request id. Other events go to the observer set through
 * setDurableEventObserver. Sessions keyed by downloadUid and unit bindings keyed by unit id are
 * shared by executor threads and event callbacks. Removing a session is the signal that every loop
 * and completion handler checks by identity before going on.
 */
package com.fenrolor.app

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class DownloadPipelineRuntime(
    private val transferEngine: DownloadPipelineTransport,
    private val processor: DownloadPlanProcessor = AndroidDownloadPlanProcessor(),
    private val executor: Executor = Executors.newCachedThreadPool(),
) : DownloadTransferRuntime, DownloadTransferEventObserver {
    /**
     * nextIndex is the index of the next plan unit to start, so it also counts the units finished
     * or skipped so far. The two maps hold the last known received and total bytes per unit id and
     * are summed for aggregate progress.
     */
    private data class Session(
        val request: DownloadTransferRequest,
        var nextIndex: Int = 0,
        val receivedByTask: MutableMap<Int, Long> = mutableMapOf(),
        val totalByTask: MutableMap<Int, Long> = mutableMapOf(),
    )
    /**
     * Ties an in-flight unit to its session so that engine events, which carry only the unit id,
     * can find the session.
     */
    private data class UnitBinding(
        val session: Session,
        val unit: DownloadTransferUnit,
    )

    private val sessions = ConcurrentHashMap<Int, Session>()
    private val units = ConcurrentHashMap<Int, UnitBinding>()
    /**
     * Used as an insertion-ordered set so the oldest ids can be evicted first; it is only touched
     * under retiredLock.
     */
    private val retiredUnitTasks = LinkedHashMap<Int, Unit>()
    private val retiredLock = Any()
    /**
     * Volatile so an observer set on one thread is seen by the engine's event threads.
     */
    @Volatile private var durableObserver: DownloadTransferEventObserver? = null

    init {
        // Registering here means no engine event can bypass beforeDispatch once the runtime
        // exists.
        transferEngine.setDurableEventObserver(this)
    }

    override fun setDurableEventObserver(observer: DownloadTransferEventObserver?) {
        durableObserver = observer
    }

    /**
     * Returns the parent id at once while the units start on the executor. A second plan for a
     * downloadUid that is still active fails the require with IllegalArgumentException.
     */
    override fun makeRequest(request: DownloadTransferRequest): Int {
        val plan = request.plan ?: return transferEngine.makeRequest(request)
        require(plan.units.isNotEmpty()) { "Native transfer plan is empty" }
        val session = Session(request)
        require(sessions.putIfAbsent(request.downloadUid, session) == null) {
            "Native transfer plan is already active"
        }
        executor.execute { startNext(session) }
        return request.id
    }

    override fun cancelByDownloadUid(
        downloadUid: Int,
        onStopped: (Boolean) -> Unit,
    ) {
        // Removing the session first makes running startNext loops and pending finishUnit calls
        // stop. Retiring every unit id makes late events get dropped instead of forwarded. For a
        // request without a plan there is no session, so only the processor and engine cancels
        // run.
        sessions.remove(downloadUid)?.request?.plan?.units?.forEach { unit ->
            units.remove(unit.id)
            retire(unit.id)
        }
        processor.cancel(downloadUid)
        transferEngine.cancelByDownloadUid(downloadUid, onStopped)
    }

    fun processPlan(
        downloadUid: Int,
        plan: DownloadTransferPlan,
        onComplete: (Result<String>) -> Unit,
    ) = processor.process(downloadUid, plan, onComplete)

    fun cancelProcessing(downloadUid: Int) = processor.cancel(downloadUid)

    /**
     * Returning false consumes the event, as the retired path shows. Events of bound units are
     * always consumed and re-emitted as parent events. Unknown ids go to the durable observer, or
     * yield true when none is set.
     */
    override fun beforeDispatch(event: DownloadTransferEvent): Boolean {
        val binding = units[event.taskId] ?: run {
            // Late events of units that already finished or were cancelled are swallowed.
            if (synchronized(retiredLock) { retiredUnitTasks.containsKey(event.taskId) }) return false
            return durableObserver?.beforeDispatch(event) ?: true
        }
        when (event.name) {
            EVENT_PROGRESS -> {
                // Replaces this unit's count; a missing or non-positive value becomes 0.
                binding.session.receivedByTask[event.taskId] = positiveLong(event.payload, "receivedBytes")
                // Only a positive total overwrites, so a progress event without a size keeps the
                // total from metadata.
                positiveLong(event.payload, "totalBytes").takeIf { it > 0L }?.let {
                    binding.session.totalByTask[event.taskId] = it
                }
                publishAggregateProgress(binding.session, metadataOnly = false, event.payload)
            }
            EVENT_METADATA -> {
                binding.session.totalByTask[event.taskId] =
                    positiveLong(event.payload, "totalBytes")
                publishAggregateProgress(binding.session, metadataOnly = true)
            }
            // Decrypting, validating and starting the next unit run on the executor instead of the
            // engine's event thread.
            EVENT_COMPLETED -> executor.execute { finishUnit(binding) }
            EVENT_ERROR -> fail(binding.session, event.payload)
        }
        return false
    }

    private fun startNext(session: Session) {
        // The identity check stops this loop once the session is cancelled, failed or replaced by
        // a newer one for the same downloadUid.
        while (sessions[session.request.downloadUid] === session) {
            val plan = requireNotNull(session.request.plan)
            if (session.nextIndex >= plan.units.size) {
                // The conditional remove lets only one caller publish. The end of the plan is
                // reported as processing at 99, not as completion.
                if (sessions.remove(session.request.downloadUid, session)) publish(
                    EVENT_PROCESSING,
                    session,
                    mapOf(
                        "progress" to 99,
                        "receivedBytes" to session.receivedByTask.values.sum().toDouble(),
                    ),
                )
                return
            }
            val unit = plan.units[session.nextIndex]
            val file = File(unit.outputPath)
            val expected = unit.byteRange?.length
            // An already finished unit is skipped when it is marked complete and passes
            // validation. Its size must also match the byte range length, unless it is encrypted,
            // since decrypted output differs in size. For example, a 1048576-byte range with a
            // 1048576-byte file is skipped.
            if (
                file.isFile &&
                DownloadUnitCompletion.isComplete(unit) &&
                (unit.aes128 != null || expected == null || file.length() == expected) &&
                DownloadPipelineFiles.validatePayload(
                    file,
                    if (unit.type == "subs") "subtitle" else "plain",
                ) == null
            ) {
                session.receivedByTask[unit.id] = file.length()
                session.totalByTask[unit.id] = file.length()
                session.nextIndex += 1
                continue
            }
            // The binding is made before the start so that events arriving right after the start
            // already find it.
            units[unit.id] = UnitBinding(session, unit)
            try {
                // The unit shares the parent downloadUid, so one cancelByDownloadUid stops it, but
                // it uses its own id so its events are routed by unit. An encrypted mode takes
                // precedence over subtitle.
                transferEngine.makeRequest(
                    DownloadTransferRequest(
                        url = unit.url,
                        filePath = unit.downloadPath,
                        headers = unit.headers,
                        downloadUid = session.request.downloadUid,
                        id = unit.id,
                        connectionCount = session.request.connectionCount,
                        speedLimitBytesPerSec = session.request.speedLimitBytesPerSec,
                        attempt = session.request.attempt,
                        mediaPayloadMode = if (unit.aes128 != null) "encrypted" else if (unit.type == "subs") "subtitle" else "plain",
                        networkRouteId = session.request.networkRouteId,
                        byteRange = unit.byteRange,
                    )
                )
                // A cancel that ran between the session check and this start found no transfer to
                // stop, so the transfer is stopped here and its binding dropped.
                if (sessions[session.request.downloadUid] !== session) {
                    units.remove(unit.id)
                    retire(unit.id)
                    transferEngine.cancelByDownloadUid(session.request.downloadUid) {}
                }
                // The loop resumes only through finishUnit when this unit completes.
                return
            } catch (error: Throwable) {
                units.remove(unit.id)
                retire(unit.id)
                fail(
                    session,
                    mapOf(
                        "endCause" to "UNIT_START_FAILED",
                        "realCause" to (error.message ?: "Native unit could not start"),
                    ),
                )
                return
            }
        }
    }

    private fun finishUnit(binding: UnitBinding) {
        val session = binding.session
        val unit = binding.unit
        // Skips units of a session that was cancelled or failed while this task waited.
        if (sessions[session.request.downloadUid] !== session) return
        try {
            // Decryption comes first so that the plaintext output is what gets validated.
            if (unit.aes128 != null) DownloadPipelineFiles.decrypt(unit)
            DownloadPipelineFiles.validatePayload(
                File(unit.outputPath),
                if (unit.type == "subs") "subtitle" else "plain",
            )?.let { throw IllegalStateException(it) }
            val finalSize = File(unit.outputPath).length()
            // The mark is what lets a later run of the same plan skip this unit in startNext.
            DownloadUnitCompletion.markComplete(unit)
            session.receivedByTask[unit.id] = finalSize
            session.totalByTask[unit.id] = finalSize
            units.remove(unit.id)
            retire(unit.id)
            session.nextIndex += 1
            publishAggregateProgress(session, metadataOnly = false)
            // startNext returns after starting one unit, so this nesting stays one level deep.
            startNext(session)
        } catch (error: Throwable) {
            fail(
                session,
                mapOf(
                    "endCause" to "UNIT_VALIDATION_FAILED",
                    "realCause" to (error.message ?: "Native unit validation failed"),
                    "invalidPayload" to true,
                ),
            )
        }
    }

    /**
     * Progress counts finished units plus the current unit's share. With 4 units, 2 done and the
     * current one at 50%, it is (200 + 50) / 4 = 62. After the last unit it would be 100, so it is
     * capped at 99.
     */
    private fun publishAggregateProgress(
        session: Session,
        metadataOnly: Boolean,
        currentPayload: Map<String, Any?> = emptyMap(),
    ) {
        val plan = requireNotNull(session.request.plan)
        val received = session.receivedByTask.values.sum()
        // Only units that have reported a size are included, so the total can grow as later units
        // start.
        val total = session.totalByTask.values.sum()
        val completed = session.nextIndex
        // Metadata and unit-finish calls pass no payload, so the current unit counts as 0 there.
        val unitProgress = (currentPayload.number("progress")?.toInt() ?: 0).coerceIn(0, 100)
        val progress = ((completed * 100 + unitProgress) / plan.units.size)
            .coerceIn(0, 99)
        publish(
            if (metadataOnly) EVENT_METADATA else EVENT_PROGRESS,
            session,
            mapOf(
                "progress" to progress,
                "receivedBytes" to received.toDouble(),
                "totalBytes" to total.toDouble(),
                "downloadSpeed" to positiveLong(currentPayload, "downloadSpeed").toDouble(),
            ),
        )
    }

    private fun fail(session: Session, details: Map<String, Any?>) {
        // The conditional remove makes only the first failure or cancel publish an error; later
        // calls return at once.
        if (!sessions.remove(session.request.downloadUid, session)) return
        session.request.plan?.units?.forEach {
            units.remove(it.id)
            retire(it.id)
        }
        processor.cancel(session.request.downloadUid)
        publish(EVENT_ERROR, session, details)
    }

    /**
     * Events are published under the parent request id, so listeners never see unit ids. Details
     * are added last and override the base keys.
     */
    private fun publish(name: String, session: Session, details: Map<String, Any?>) {
        val payload = mutableMapOf<String, Any?>(
            "downloadUid" to session.request.downloadUid,
            "id" to session.request.id,
        )
        session.request.attempt?.let { payload["attempt"] = it.toDouble() }
        payload += details
        transferEngine.publishLogicalEvent(
            DownloadTransferEvent(name = name, taskId = session.request.id, payload = payload)
        )
    }

    /**
     * Keeps at most MAX_RETIRED_UNITS ids by dropping the oldest. A late event for an evicted id
     * would reach the durable observer.
     */
    private fun retire(taskId: Int) {
        synchronized(retiredLock) {
            retiredUnitTasks[taskId] = Unit
            while (retiredUnitTasks.size > MAX_RETIRED_UNITS) {
                retiredUnitTasks.remove(retiredUnitTasks.keys.first())
            }
        }
    }

    private fun Map<String, Any?>.number(key: String): Number? = this[key] as? Number
    /**
     * Missing, non-numeric, NaN, infinite, zero or negative values give 0; fractions are
     * truncated, so 12.9 gives 12.
     */
    private fun positiveLong(map: Map<String, Any?>, key: String): Long =
        map.number(key)?.toDouble()?.takeIf { it.isFinite() && it > 0.0 }?.toLong() ?: 0L

    private companion object {
        const val EVENT_PROGRESS = "download-progress"
        const val EVENT_METADATA = "download-metadata"
        const val EVENT_COMPLETED = "download-completed"
        const val EVENT_ERROR = "download-error"
        const val EVENT_PROCESSING = "download-processing"
        const val MAX_RETIRED_UNITS = 20_000
    }
}

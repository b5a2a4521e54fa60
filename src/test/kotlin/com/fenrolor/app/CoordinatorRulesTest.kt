package com.fenrolor.app

import android.database.sqlite.SQLiteDatabase
import com.liulishuo.okdownload.core.connection.DownloadConnection
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CoordinatorRulesTest : HostTest() {
    /** The transfer runtime's side, recorded: writers start and stop at once. */
    private class RecordingRuntime : DownloadTransferRuntime {
        val started = mutableListOf<DownloadTransferRequest>()
        val cancelled = mutableListOf<Int>()
        override fun setDurableEventObserver(observer: DownloadTransferEventObserver?) {}
        override fun makeRequest(request: DownloadTransferRequest): Int = request.id.also { started += request }
        override fun cancelByDownloadUid(downloadUid: Int, onStopped: (Boolean) -> Unit) {
            cancelled += downloadUid
            onStopped(true)
        }
    }

    private val runtime = RecordingRuntime()
    private var retryWakes = 0
    // JsHost's connections open without WAL, and Android then switches the file to TRUNCATE: the
    // store's open WAL (another SQLite copy, whose POSIX locks don't count) is removed under it and
    // its later writes are lost. So rows go in before the store opens, and reads use one WAL connection.
    private val reader by lazy {
        SQLiteDatabase.openDatabase(host.databaseFile.path, null, SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING)
    }
    private val opened = lazy { reader.run { DownloadExecutionStore.open(app, host.databaseFile.path) } }
    private val store by opened
    private val coordinator by lazy {
        DownloadCoordinator(
            store,
            runtime,
            nowMs = { NOW },
            hostSettings = { DownloadHostSettingsPolicy.normalize(4, 1, 0.0, autoRetryEnabled = true, autoRetryIntervalSeconds = 5) },
            scheduleRetryWakeup = { retryWakes++ },
        )
    }

    @After
    fun closeStore() {
        if (opened.isInitialized()) store.close().also { reader.close() }
    }

    private fun rows(vararg uids: Int) = insertNativeDownloadRow(host, uids.first(), URL).also {
        uids.drop(1).forEach { insertNativeDownloadRow(host, it, URL) }
    }

    private fun row(uid: Int, vararg columns: String): List<String?> =
        reader.rawQuery("SELECT ${columns.joinToString()} FROM downloads WHERE downloadUid = ?", arrayOf("$uid")).use { cursor ->
            cursor.moveToFirst()
            columns.indices.map(cursor::getString)
        }

    private fun event(name: String, uid: Int, attempt: Any, vararg values: Pair<String, Any>) =
        coordinator.beforeDispatch(DownloadTransferEvent(name, uid, mapOf("downloadUid" to uid, "attempt" to attempt, *values)))

    @Test
    fun startPendingSharesTheLimitWithJsDownloadsAndFailsRowsItCannotStart() {
        // Two JS downloads are running; a paused one holds no slot.
        host.sql("INSERT INTO downloads (downloadUid, status, isPaused) VALUES ('1', 'downloading', 0), ('2', 'downloading', 0), ('3', 'downloading', 1)")
        rows(72, 73, 74)
        // 74's task id is not its downloadUid: it is claimed and then failed, not started.
        host.sql("UPDATE downloads SET urls = replace(urls, '\"taskId\":\"74\"', '\"taskId\":\"75\"') WHERE downloadUid = '74'")

        assertEquals(DownloadCoordinatorStartResult(1, 0, 0), coordinator.startPending(3, "uidt:1"))
        assertEquals(listOf(Triple(72, 1.0, "uidt:1")), runtime.started.map { Triple(it.id, it.attempt, it.networkRouteId) })
        assertEquals(listOf("downloading"), row(72, "status"))
        assertEquals(DownloadCoordinatorStartResult(0, 0, 0), coordinator.startPending(3))
        assertEquals(listOf("pending"), row(73, "status"))

        assertEquals(DownloadCoordinatorStartResult(1, 1, 0), coordinator.startPending(5))
        assertEquals(listOf("error", "unknown", "invalid-native-task-id"), row(74, "status", "failureReason", "nativeStopReason"))
        assertEquals(listOf(72, 73), runtime.started.map { it.id })
    }

    @Test
    fun eventsArePersistedOnlyForTheWritersOwnAttempt() {
        rows(81)
        coordinator.startPending(4)

        assertTrue(event("download-progress", 81, 1.0, "progress" to 40, "receivedBytes" to 400, "totalBytes" to 1_000))
        // Another attempt's writer, or an attempt that is no whole number, must not touch the row.
        assertFalse(event("download-progress", 81, 0.0, "progress" to 90, "receivedBytes" to 900))
        assertFalse(event("download-progress", 81, 1.5, "progress" to 90, "receivedBytes" to 900))
        // Progress never goes back.
        assertTrue(event("download-progress", 81, 1, "progress" to 10, "receivedBytes" to 100))
        assertEquals(listOf("downloading", "40", "400", "1000"), row(81, "status", "progress", "receivedBytes", "totalBytes"))
        assertEquals(40, coordinator.snapshot().progress)

        assertTrue(event("download-error", 81, 1.0, "statusCode" to 503, "endCause" to "ERROR"))
        assertEquals(
            listOf("error", "server-error", "503", "${NOW + 5_000}", "ERROR"),
            row(81, "status", "failureReason", "failureStatusCode", "autoRetryNextAt", "nativeStopReason"),
        )
        assertEquals(1, retryWakes)
        assertEquals(listOf("failed"), row(81, "(SELECT status FROM download_history WHERE historyId = 'native:81:1:failed')"))
        // The retired writer's late events are dropped; a task nobody owns passes through untouched.
        assertFalse(event("download-progress", 81, 1.0, "progress" to 50))
        assertTrue(event("download-progress", 99, 1.0, "progress" to 50))
        assertEquals(0, coordinator.activeCount())
    }

    @Test
    fun stopActiveRequeuesWritersAndCommandsFollowTheLifecycle() {
        rows(91, 92)
        val partial = File(app.getExternalFilesDir(null), "transfers/92/.attempt-1/f92").apply { parentFile!!.mkdirs(); writeText("part") }
        coordinator.startPending(4)
        var stopped: Boolean? = null

        coordinator.stopActive("uidt-stop-1", requeue = true) { stopped = it }

        assertEquals(true, stopped)
        assertEquals(setOf(91, 92), runtime.cancelled.toSet())
        assertEquals(listOf("pending", "2", "uidt-stop-1"), row(91, "status", "nativeAttempt", "nativeStopReason"))
        assertEquals(DownloadCoordinatorStartResult(2, 0, 0), coordinator.startPending(4))
        assertEquals(listOf(2.0, 2.0), runtime.started.drop(2).map { it.attempt })

        assertEquals(DownloadCoordinatorCommandResult.Accepted(3), coordinator.pause("91"))
        assertEquals(listOf("paused", "1"), row(91, "status", "isPaused"))
        assertEquals(DownloadCoordinatorCommandResult.Accepted(3), coordinator.resume("91"))
        assertEquals(DownloadCoordinatorCommandResult.Rejected("row-not-resumable"), coordinator.resume("91"))
        assertEquals(DownloadCoordinatorCommandResult.Rejected("row-not-retryable"), coordinator.retry("92"))
        assertEquals(DownloadCoordinatorCommandResult.Accepted(3), coordinator.cancel("92"))
        assertEquals(listOf("error", "cancelled"), row(92, "status", "failureReason"))
        assertFalse(partial.exists())
        assertEquals(DownloadCoordinatorCommandResult.Accepted(4), coordinator.retry("92"))
        assertEquals(listOf("pending", "manual-retry"), row(92, "status", "nativeStopReason"))
        assertEquals(DownloadCoordinatorCommandResult.Missing, coordinator.pause("404"))
    }

    @Test
    fun retryTimingAndHostSelectionRules() {
        val settings = DownloadHostSettingsPolicy.normalize(4, 1, 0.0, autoRetryEnabled = true, autoRetryIntervalSeconds = 30)
        assertEquals(NOW + 30_000, DownloadAutoRetryPolicy.nextRetryAt("network", NOW, settings))
        assertEquals(0L, DownloadAutoRetryPolicy.nextRetryAt("forbidden", NOW, settings))
        assertEquals(0L, DownloadAutoRetryPolicy.nextRetryAt("network", NOW, settings.copy(autoRetryEnabled = false)))
        assertEquals(NOW + 5_000, DownloadAutoRetryPolicy.nextRetryAt("server-error", NOW, settings.copy(autoRetryIntervalMs = 1)))
        assertEquals(Long.MAX_VALUE, DownloadAutoRetryPolicy.nextRetryAt("unknown", Long.MAX_VALUE - 10, settings))

        // API 24-33 run on WorkManager, 34 and up on the user-initiated job, older ones on neither.
        val hosts = listOf(23, 24, 33, 34).map { DownloadExecutionHostPolicy.select(it) to DownloadWorkHostPolicy.supports(it) }
        assertEquals(
            listOf(
                DownloadExecutionHost.UNSUPPORTED to false,
                DownloadExecutionHost.WORK_MANAGER to true,
                DownloadExecutionHost.WORK_MANAGER to true,
                DownloadExecutionHost.UIDT to false,
            ),
            hosts,
        )
        val jobId = DownloadUidtScheduler.JOB_ID
        assertTrue(DownloadUidtJobIdentity.matches(jobId, jobId))
        assertFalse(DownloadUidtJobIdentity.matches(jobId, jobId + 1))
        assertFalse(DownloadUidtJobIdentity.matches(5, 5))
    }

    @Test
    fun aStaleRouteLeaseCannotRemoveANewerRegistration() {
        val registry = DownloadNetworkRouteRegistry()
        val first = DownloadConnection.Factory { error("unused") }
        val second = DownloadConnection.Factory { error("unused") }
        assertThrows(IllegalArgumentException::class.java) { registry.register(" ", first) }

        val stale = registry.register("uidt:1", first)
        val current = registry.register("uidt:1", second)
        registry.unregister(stale)

        assertSame(second, registry.resolve("uidt:1"))
        registry.unregister(current)
        assertNull(registry.resolve("uidt:1"))
    }

    private companion object {
        const val NOW = 1_000_000L
        const val URL = "http://127.0.0.1:9/v.mp4"
    }
}

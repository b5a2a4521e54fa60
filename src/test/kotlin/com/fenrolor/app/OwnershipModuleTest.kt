/*
 * Tests the JS-facing modules that check the shared downloads.db and move download rows between JS
 * and Android ownership, then the rules behind them. Rows are written with SQL as JS writes them,
 * and module calls go through host.settle. The JsPromise each call returns is read as a reply list
 * next to the row's owner, status, attempt and stop reason. JobScheduler and WorkManager show
 * whether a handoff scheduled the UIDT job or the processing worker. The last tests run
 * DownloadLifecyclePolicy and DownloadHandoffCoordinator on their own, with an in-memory store
 * that can lose compare-and-sets.
 */
package com.fenrolor.app

import android.app.job.JobScheduler
import androidx.work.WorkManager
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** DownloadDatabaseContractModule and DownloadOwnershipModule, and the rules they rest on. */
class OwnershipModuleTest : HostTest() {
    private val ownership get() = host.module<DownloadOwnershipModule>()
    private val db get() = host.databaseFile.path
    private val jobScheduler get() = app.getSystemService(JobScheduler::class.java)!!

    /**
     * The module resolves with a map, and JsPromise turns it into a JSONObject.
     */
    private fun JsPromise.json() = value as JSONObject

    /**
     * The attempt is read with getDouble and turned into a Long, so replies compare with Long
     * literals.
     */
    private fun reply(promise: JsPromise) = promise.json().let {
        listOf(it.getString("owner"), it.getDouble("attempt").toLong(), it.getBoolean("accepted"), it.getString("reason"))
    }

    private fun commandReply(promise: JsPromise) = promise.json().let {
        listOf(it.getBoolean("handled"), it.getBoolean("accepted"), it.getString("reason"), it.getDouble("attempt").toLong())
    }

    /** A direct video download row as JS writes it; [item] changes its single urls entry. */
    private fun insertRow(
        uid: String,
        owner: String = "js",
        status: String = "pending",
        attempt: Long = 0,
        failureReason: String = "",
        item: JSONObject.() -> Unit = {},
    ) {
        // A JS row's transfer path names the next attempt, and an Android row's path names its
        // current one.
        val pathAttempt = if (owner == "js") attempt + 1 else attempt
        val path = File(app.getExternalFilesDir(null), "transfers/$uid/.attempt-$pathAttempt/f$uid").path
        // taskId, fileUid and type sit in the single urls entry. Tests remove or change them
        // through item, for example to make handoff or reconcile refuse the row.
        val entry = JSONObject().put("url", "https://127.0.0.1:9/clip$uid.mp4").put("taskId", uid)
            .put("fileUid", "f$uid").put("type", "video").put("transferPath", path).apply(item)
        // createdAt is the uid as a number, so each row gets a distinct value.
        host.sql(
            "INSERT INTO downloads (downloadUid, executionOwner, status, nativeAttempt, failureReason, actionType, fileType, " +
                "urls, fileName, fileExt, destinationKind, createdAt) VALUES (?, ?, ?, ?, ?, 'download', 'video', ?, 'clip', 'mp4', 'media-store', ?)",
            uid, owner, status, attempt, failureReason, JSONArray().put(entry).toString(), uid.toLong(),
        )
    }

    private fun row(uid: String): List<Any?> =
        host.query("SELECT executionOwner, status, nativeAttempt, nativeStopReason FROM downloads WHERE downloadUid = ?", uid) {
            it.moveToFirst()
            listOf(it.getString(0), it.getString(1), it.getLong(2), it.getString(3))
        }

    @Test
    fun verifySharedDatabaseChecksTheSharedFileAndRefusesAnyOther() {
        val contract = host.module<DownloadDatabaseContractModule>()
        // Any path other than the shared file is rejected with DOWNLOAD_DATABASE_CONTRACT.
        val wrong = host.settle { contract.verifySharedDatabase(File(db).parentFile!!.resolve("other.db").path, it) }
        assertEquals("DOWNLOAD_DATABASE_CONTRACT", wrong.code)
        assertTrue(wrong.message!!.contains("does not match"))

        // user_version 8 is below the required 9, so verification rejects with both versions in
        // the message.
        host.sql("PRAGMA user_version = 8")
        val old = host.settle { contract.verifySharedDatabase(db, it) }
        assertEquals("downloads.db schema 8 is older than lifecycle schema 9", old.message)

        host.sql("PRAGMA user_version = 9")
        // At version 9, it resolves with the canonical path, WAL journal mode, a 5 000 ms busy
        // timeout and the lifecycle columns present.
        val verified = host.settle { contract.verifySharedDatabase(db, it) }.json()
        assertEquals(File(db).canonicalPath, verified.getString("path"))
        assertEquals(listOf(9, "wal", 5000, true), listOf("userVersion", "journalMode", "busyTimeoutMs", "hasLifecycleColumns").map(verified::get))

        // stressSharedDatabase rejects with FIXTURE_DISABLED here.
        val stress = host.settle { contract.stressSharedDatabase(db, 3, it) }
        assertEquals("FIXTURE_DISABLED", stress.code)
    }

    @Test
    fun handoffGivesAJsRowToAndroidAndCommandsDriveIt() {
        // The fake storage gives the media-store destination a volume. Without it, handoff refuses
        // with destination-missing_volume.
        StorageFakes.install(app)
        insertRow("7")
        assertEquals(mapOf("nativeDirectDownloadsEnabled" to true, "executionHost" to "uidt"), ownership.getConstants())

        // The arguments after the uid are host settings. They are read back below as
        // DownloadHostSettings, with the 30 stored as 30_000.
        val handoff = host.settle { ownership.handoff(db, "7", 3, 2, 0.0, true, 30, 3, it) }

        // Android takes the row at attempt 1, one past JS's 0, leaves it pending, and schedules a
        // user-initiated UIDT job.
        assertEquals(listOf("android", 1L, true, "accepted"), reply(handoff))
        assertEquals(listOf("android", "pending", 1L, ""), row("7"))
        val job = jobScheduler.allPendingJobs.single()
        assertEquals(DownloadUidtScheduler.JOB_ID, job.id)
        assertTrue(job.isUserInitiated)
        assertEquals(DownloadHostSettings(3, 2, 0.0, true, 30_000L, 3), DownloadHostSettingsStore(app).read())

        // A paused or cancelled writer is confirmed stopped off the caller's thread; until then
        // resume and retry answer "writer-stopping" and leave the row alone.
        val steps = listOf("pause", "resume", "cancel", "retry").map { action ->
            var reply = emptyList<Any?>()
            // Each command is repeated until its reply is no longer writer-stopping, and the reply
            // is then joined with the row it left.
            host.idleUntil { reply = commandReply(host.settle { ownership.command(db, "7", action, it) }); reply[2] != "writer-stopping" }
            reply + row("7")
        }
        // Pause moves attempt 1 to 2 and resume keeps 2. Cancel moves it to 3 and retry to 4, each
        // with its own stop reason.
        assertEquals(
            listOf(
                listOf(true, true, "accepted", 2L, "android", "paused", 2L, "screen-paused"),
                listOf(true, true, "accepted", 2L, "android", "pending", 2L, ""),
                listOf(true, true, "accepted", 3L, "android", "error", 3L, "screen-cancelled"),
                listOf(true, true, "accepted", 4L, "android", "pending", 4L, "manual-retry"),
            ),
            steps,
        )
        // An empty action is rejected outright with INVALID_DOWNLOAD_COMMAND.
        assertEquals("INVALID_DOWNLOAD_COMMAND", host.settle { ownership.command(db, "7", "", it) }.code)
    }

    @Test
    fun handoffLeavesRowsItCannotRunWithJsAndHandsRejectedSchedulesBack() {
        insertRow("1")
        // This entry has no taskId.
        insertRow("2") { remove("taskId") }
        insertRow("3", owner = "android", status = "paused", attempt = 2)
        insertRow("4")
        // Every call passes the same settings; only the reply is compared.
        fun handoff(uid: String) = reply(host.settle { ownership.handoff(db, uid, 4, 1, 0.0, false, 30, 3, it) })

        // No volume is mounted yet: the destination is refused before settings or ownership change.
        assertEquals(listOf("js", 0L, false, "destination-missing_volume"), handoff("1"))
        assertEquals(listOf("js", "pending", 0L, ""), row("1"))
        StorageFakes.install(app)
        // An unknown uid, a row without a task id and a paused Android row are each refused. A
        // second handoff of an owned row answers already-owned.
        assertEquals(listOf("js", 0L, false, "row-missing"), handoff("9"))
        assertEquals(listOf("js", 0L, false, "missing-native-task-id"), handoff("2"))
        assertEquals(listOf("android", 2L, false, "row-not-eligible"), handoff("3"))
        assertEquals(listOf("android", 1L, true, "accepted"), handoff("1"))
        assertEquals(listOf("android", 1L, true, "already-owned"), handoff("1"))
        assertEquals(1, jobScheduler.allPendingJobs.size)

        jobScheduler.cancelAll()
        // With the scheduler refusing the job, the row goes back to JS at the attempt Android
        // took, with reason schedule-rejected.
        shadowOf(jobScheduler).failOnJob(DownloadUidtScheduler.JOB_ID)
        assertEquals(listOf("js", 1L, false, "schedule-rejected"), handoff("4"))
        assertEquals(listOf("js", "pending", 1L, "schedule-rejected"), row("4"))
    }

    @Test
    fun commandsRefuseJsRowsAndOtherDatabasesAndOnlyAcceptedOnesNeedAHost() {
        insertRow("5")
        insertRow("6", owner = "android", status = "paused", attempt = 2)
        insertRow("10", owner = "android", attempt = 1)
        fun command(uid: String, action: String, path: String = db) = host.settle { ownership.command(path, uid, action, it) }

        // A JS-owned row is neither handled nor changed.
        assertEquals(listOf(false, false, "js-owned", 0L), commandReply(command("5", "pause")))
        assertEquals(listOf("js", "pending", 0L, ""), row("5"))
        // A different database path fails the command with DOWNLOAD_COMMAND_FAILED.
        assertEquals("DOWNLOAD_COMMAND_FAILED", command("6", "resume", "$db-other").code)
        assertEquals(listOf(false, false, "row-missing", 0L), commandReply(command("8", "cancel")))

        // Without a host, a refused retry leaves its row as it was; an accepted resume is paused again.
        shadowOf(jobScheduler).failOnJob(DownloadUidtScheduler.JOB_ID)
        // Retry on a pending row answers row-not-retryable and leaves it at attempt 1.
        assertEquals(listOf(false, true, "row-not-retryable", 0L), commandReply(command("10", "retry")))
        assertEquals(listOf("android", "pending", 1L, ""), row("10"))
        // Resuming 6 is accepted at attempt 2, but scheduling fails. The row is paused again at
        // attempt 3, and its reason has a resume-schedule prefix.
        assertEquals(listOf(false, true, "schedule-rejected", 2L), commandReply(command("6", "resume")))
        assertEquals(listOf("android", "paused", 3L, "resume-schedule-schedule-rejected"), row("6"))
    }

    @Test
    fun failedAndroidRowsGoBackToTheWebViewOrToJsForARestartOnlyForTheirAttempt() {
        insertRow("11", owner = "android", status = "error", attempt = 2, failureReason = "network")
        insertRow("12", owner = "android", status = "error", attempt = 4)
        // Both calls hand back only when the attempt equals the row's nativeAttempt exactly. A
        // lower value, a fraction or NaN is refused.
        fun toWebView(attempt: Double) = host.settle { ownership.handoffToWebView(db, "11", attempt, it) }.value
        fun forRestart(attempt: Double) = host.settle { ownership.handoffForRestart(db, "12", attempt, it) }.value

        assertEquals(false, toWebView(1.0))
        assertEquals(false, toWebView(2.5))
        assertEquals(true, toWebView(2.0))
        // The row goes back to JS as pending at attempt 3. Its url entry switches to the webview
        // transport and loses transferPath.
        assertEquals(listOf("js", "pending", 3L, ""), row("11"))
        val item = host.query("SELECT urls FROM downloads WHERE downloadUid = ?", "11") { it.moveToFirst(); JSONArray(it.getString(0)).getJSONObject(0) }
        assertEquals("webview", item.getString("transport"))
        assertFalse(item.has("transferPath"))

        assertEquals(false, forRestart(Double.NaN))
        assertEquals(true, forRestart(4.0))
        // Restart gives row 12 to JS as restarting at attempt 5 with reason link-refresh. A later
        // call with 5 is refused because JS now owns the row.
        assertEquals(listOf("js", "restarting", 5L, "link-refresh"), row("12"))
        assertEquals(false, forRestart(5.0))
    }

    @Test
    fun localProcessingTakesAJsDownloadIntoTheOwnedWorkspaceAndSchedulesTheWorker() {
        // A JS row that is still downloading, with no executionOwner given in the insert.
        host.sql("INSERT INTO downloads (downloadUid, status, fileType, fileName, fileExt) VALUES ('21', 'downloading', 'video', 'clip', 'mp4')")
        val source = File(app.cacheDir, "clip.mp4").apply { writeBytes(byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray()) }
        fun handoff(kind: String) = reply(
            host.settle { ownership.handoffLocalProcessing(db, "21", source.path, "out", "video", kind, 1.0, 2.0, false, true, false, it) },
        )

        // An empty processing kind is refused before ownership changes.
        assertEquals(listOf("js", 0L, false, "invalid-processing-kind"), handoff(""))
        // trim is accepted: Android takes the row at attempt 1, and the processing worker is
        // enqueued under its unique work name.
        assertEquals(listOf("android", 1L, true, "accepted"), handoff("trim"))
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(DownloadProcessingWorkPolicy.UNIQUE_WORK_NAME).get().isNotEmpty())
        // Once Android owns the row, a second handoff is not eligible.
        assertEquals(listOf(false, "row-not-eligible"), handoff("trim").drop(2))
    }

    @Test
    fun reconcileSchedulesRunnableRowsReturnsTheOthersAndStopAutoRetryEndsRetries() {
        // 31 is runnable, 32 gets task id 99, 33 is in error, and 34 belongs to JS.
        insertRow("31", owner = "android", attempt = 1)
        insertRow("32", owner = "android", attempt = 1) { put("taskId", "99") }
        insertRow("33", owner = "android", status = "error", attempt = 1)
        insertRow("34")

        // 31 is scheduled and 32 goes back to JS with invalid-native-task-id; 33 and 34 are
        // counted in neither total.
        val reconciled = host.settle { ownership.reconcile(db, it) }.json()
        assertEquals(listOf(1, 1, 0), listOf("scheduled", "returnedToJs", "contended").map(reconciled::getInt))
        assertEquals(listOf("js", "pending", 1L, "invalid-native-task-id"), row("32"))
        assertEquals(DownloadUidtScheduler.JOB_ID, jobScheduler.allPendingJobs.single().id)

        // For 33, passing 50 stores an autoRetryCount of 20, clears the next retry time to 0 and
        // sets the reason auto-retry-stopped.
        assertEquals(true, host.settle { ownership.stopAutoRetry(db, "33", 50, it) }.value)
        host.query("SELECT autoRetryCount, autoRetryNextAt, nativeStopReason FROM downloads WHERE downloadUid = ?", "33") {
            it.moveToFirst()
            assertEquals(listOf(20L, 0L, "auto-retry-stopped"), listOf(it.getLong(0), it.getLong(1), it.getString(2)))
        }
        // The JS-owned row is refused.
        assertEquals(false, host.settle { ownership.stopAutoRetry(db, "34", 3, it) }.value)
    }

    @Test
    fun lifecyclePolicyAllowsEachTransitionOnlyFromItsOwnStates() {
        val p = DownloadLifecyclePolicy
        val js = DownloadLifecycleState(DownloadExecutionOwner.JS, "pending", 2, "old", 1)
        fun android(status: String, attempt: Long = 3, reason: String = "", at: Long = 1) =
            DownloadLifecycleState(DownloadExecutionOwner.ANDROID, status, attempt, reason, at)

        // A pending JS row is handed to Android at attempt 3 with the new time. The flag is true
        // here and false when Android already owns the row.
        assertEquals(HandoffPreparation.Accepted(android("pending", at = 9), true), p.prepareHandoff(js, 9))
        assertEquals(HandoffPreparation.Accepted(android("downloading"), false), p.prepareHandoff(android("downloading"), 9))
        assertEquals(HandoffPreparation.Rejected("row-not-eligible"), p.prepareHandoff(js.copy(status = "downloading"), 9))
        assertEquals(HandoffPreparation.Rejected("row-not-eligible"), p.prepareHandoff(android("paused"), 9))
        // Only the row's current attempt can claim it: 3 claims, while 2, or a JS row, gives null.
        assertEquals(android("downloading", at = 9), p.claim(android("pending"), 3, 9))
        assertEquals(listOf(null, null), listOf(p.claim(android("pending"), 2, 9), p.claim(js.copy(nativeAttempt = 3), 3, 9)))
        // scheduleRejected returns a pending Android row at that attempt to JS with the reason. A
        // downloading row or a stale attempt gives null.
        assertEquals(js.copy(nativeAttempt = 3, nativeStopReason = "why", nativeUpdatedAt = 9), p.scheduleRejected(android("pending"), 3, "why", 9))
        assertEquals(listOf(null, null), listOf(p.scheduleRejected(android("downloading"), 3, "why", 9), p.scheduleRejected(android("pending"), 2, "why", 9)))

        // Each move from an allowed state raises the attempt from 3 to 4 and records the reason;
        // resume keeps 3 and clears the reason. From any other state a move gives null.
        val moves = listOf(
            p.pause(android("downloading"), "user-paused", 9) to android("paused", 4, "user-paused", 9),
            p.pause(android("paused"), "user-paused", 9) to null,
            p.interruptForReschedule(android("downloading"), "requeue", 9) to android("pending", 4, "requeue", 9),
            p.resume(android("paused", reason = "user-paused"), 9) to android("pending", at = 9),
            p.resume(android("pending"), 9) to null,
            p.retry(android("error"), 9) to android("pending", 4, "manual-retry", 9),
            p.retry(android("paused"), 9) to null,
            p.cancel(android("paused"), "user-cancelled", 9) to android("error", 4, "user-cancelled", 9),
            p.cancel(android("error", reason = "screen-cancelled"), "user-cancelled", 9) to null,
            p.cancel(js, "user-cancelled", 9) to null,
            p.recoverStaleClaim(android("downloading"), 9) to android("paused", 4, "system-stopped", 9),
            p.recoverStaleClaim(android("pending"), 9) to null,
        )
        moves.forEachIndexed { index, (actual, expected) -> assertEquals("move $index", expected, actual) }
        // A callback is current only when its attempt equals the row's attempt.
        assertEquals(listOf(true, false), listOf(3L, 2L).map { p.isCurrentCallback(android("downloading"), it) })
    }

    /** A lifecycle store in memory that can be made to lose the next compare-and-sets. */
    private class MemoryStore(var record: DownloadLifecycleRecord?, var losses: Int = 0) : DownloadLifecycleStore {
        override fun read(downloadUid: String) = record

        /**
         * losses counts down on every call. While it is above zero, each compare-and-set fails
         * even when the record matches; after that, a set succeeds only if the record still equals
         * expected.
         */
        override fun compareAndSet(expected: DownloadLifecycleRecord, replacement: DownloadLifecycleRecord) =
            if (losses-- > 0 || record != expected) false else true.also { record = replacement }
    }

    @Test
    fun handoffCoordinatorRetriesLostRacesAndHandsRejectedSchedulesBackToJs() {
        val js = DownloadLifecycleRecord("1", DownloadLifecycleState(DownloadExecutionOwner.JS, "pending", 0, "", 0))
        var schedules = 0
        // The schedule lambda counts calls and returns the given result, and the clock always
        // reads 5.
        fun coordinator(store: DownloadLifecycleStore, result: HostScheduleResult = HostScheduleResult.Accepted) =
            DownloadHandoffCoordinator(store, { schedules++; result }, { 5L })

        assertEquals(DownloadHandoffResult.Missing, coordinator(MemoryStore(null)).handoff("1"))
        // Eight lost compare-and-sets end in Contended without scheduling. With seven losses, the
        // eighth try wins.
        assertEquals(DownloadHandoffResult.Contended, coordinator(MemoryStore(js, losses = 8)).handoff("1"))
        assertEquals(0, schedules)
        val store = MemoryStore(js, losses = 7)
        assertEquals(DownloadHandoffResult.Accepted(1, alreadyOwned = false), coordinator(store).handoff("1"))
        // A second handoff reports alreadyOwned but still schedules, so schedules reaches 2.
        assertEquals(DownloadHandoffResult.Accepted(1, alreadyOwned = true), coordinator(store).handoff("1"))
        assertEquals(2, schedules)
        // A claim with attempt 0 is stale and gives null; attempt 1 makes the row downloading.
        assertNull(coordinator(store).claim("1", 0))
        assertEquals("downloading", coordinator(store).claim("1", 1)!!.state.status)
        // A handoff while the row is downloading schedules nothing new, so schedules stays at 2.
        assertEquals(DownloadHandoffResult.Accepted(1, alreadyOwned = true), coordinator(store).handoff("1"))
        assertEquals(2, schedules)

        val back = MemoryStore(js)
        // A rejected schedule returns the row to JS at attempt 1, with the reason and the clock
        // time 5.
        assertEquals(DownloadHandoffResult.Rejected("quota"), coordinator(back, HostScheduleResult.Rejected("quota")).handoff("1"))
        assertEquals(DownloadLifecycleState(DownloadExecutionOwner.JS, "pending", 1, "quota", 5), back.record!!.state)
    }
}

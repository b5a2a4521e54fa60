/*
 * Tests the path a download row takes from the downloads table, through the processing worker or
 * the download coordinator, to publication in a granted folder tree. Each test first grants a
 * faked tree and seeds rows with insert. It then drives the ownership module, the worker or the
 * coordinator, and reads the results back through row, history, posted notifications and the files
 * left on disk. holdScheduledProcessing has to run before any handoff, so that the worker runs
 * only when a test calls doWork itself. media builds real short clips with ffmpeg, so processing
 * and probing act on playable input.
 */
package com.fenrolor.app

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Process
import android.provider.DocumentsContract
import androidx.core.app.NotificationCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Processing handed off to the worker, then publication and its outcome. */
class ProcessingPublicationTest : HostTest() {
    /**
     * Root of the per-download working folders. The tests expect inputs and intermediates under
     * <uid>/.attempt-<n>/ here, and compare these paths against files the code under test creates
     * or removes.
     */
    private val transfers get() = File(app.getExternalFilesDir(null), "transfers").canonicalFile
    /**
     * Local directory behind the faked document tree. Anything published to the tree appears here,
     * so plain File calls can check its bytes.
     */
    private val folder get() = StorageFakes.documents(app)

    @Test
    fun handedOffTrimIsProcessedByTheWorkerAndPublishedToTheFolderTree() {
        // The tree is granted before insert, because each inserted row stores this tree URI as its
        // destination.
        val tree = StorageFakes.grantFolderTree(app)
        val source = media(File(app.cacheDir, "source.mp4"), 3)
        insert("7", "js", "downloading", tree)
        // Must precede the handoff, so the processing work the handoff schedules finds this held
        // request already in place.
        holdScheduledProcessing()
        val ownership = host.module<DownloadOwnershipModule>()
        // Every call targets row "7" with the same trim arguments, 0.5 and 1.0. The probe below
        // expects an output about 1.0 s long. Only the file uid varies.
        fun handoff(fileUid: String) = host.settle {
            ownership.handoffLocalProcessing(host.databaseFile.path, "7", source.path, fileUid, "video", "trim", 0.5, 1.0, false, false, false, it)
        }.value as JSONObject

        // An empty file uid is refused, and the row stays with the js owner.
        assertEquals("js/false/invalid-file-uid", handoff("").let { "${it["owner"]}/${it["accepted"]}/${it["reason"]}" })
        // The longest file uid the handoff accepts must still parse once it is prefixed "local_".
        val fileUid = "c".repeat(180)
        // The accepted handoff moves ownership to android with attempt 1, which is why the paths
        // checked below sit under .attempt-1. The attempt comes back from JSON as a double.
        assertEquals("android/true/accepted/1.0", handoff(fileUid).let { "${it["owner"]}/${it["accepted"]}/${it["reason"]}/${it["attempt"]}" })
        // Runs the worker directly, so the held WorkManager request never executes.
        val result = runBlocking { TestListenableWorkerBuilder.from(app, DownloadProcessingWorker::class.java).build().doWork() }

        assertEquals(ListenableWorker.Result.success(), result)
        val published = DocumentsContract.buildDocumentUriUsingTree(tree, "clip.mp4").toString()
        // nativeStopReason reads as "" because row maps null columns to empty strings.
        assertEquals(listOf("completed", "published", published, ""), row("7", "status, publicationState, destinationUri, nativeStopReason"))
        // The 0.35 s tolerance allows for trim points that do not land exactly on 0.5 and 1.0.
        assertEquals(1.0, probe(File(folder, "clip.mp4"), "format=duration").toDouble(), 0.35)
        // After success, both the handed-off input and the intermediate processed output are gone.
        assertFalse(File(transfers, "7/.attempt-1/local_$fileUid").exists())
        assertFalse(File(transfers, "7/.attempt-1/processed/output.mp4").exists())
        // History ids take the form native:<uid>:<attempt>:<outcome>, and the title is the row's
        // fileName.
        assertEquals(listOf("completed", "clip"), history("native:7:1:completed"))
    }

    @Test
    fun rowsTheWorkerCannotFinishAreFailedAndKeepTheirInputs() {
        val source = media(File(app.cacheDir, "source.mp4"), 2)
        val tree = StorageFakes.grantFolderTree(app)
        insert("8", "js", "downloading", tree)
        // Row 9 is already android-owned and stopped for processing, but no handoff ever stored a
        // plan for it. The worker is expected to fail it with invalid-native-processing-plan.
        insert("9", "android", "downloading", tree, "nativeAttempt" to 1, "nativeStopReason" to "processing")
        holdScheduledProcessing()
        // Starting past the end leaves FFmpeg nothing to cut.
        host.settle {
            host.module<DownloadOwnershipModule>()
                .handoffLocalProcessing(host.databaseFile.path, "8", source.path, "in", "video", "trim", 30.0, 1.0, true, true, false, it)
        }

        // A single worker run handles both seeded rows.
        val result = runBlocking { TestListenableWorkerBuilder.from(app, DownloadProcessingWorker::class.java).build().doWork() }

        assertEquals(ListenableWorker.Result.success(), result)
        val trimmed = row("8", "status, nativeStopReason")
        assertEquals("error", trimmed[0])
        assertTrue(trimmed[1], trimmed[1].startsWith("native-processing-failed:"))
        // Unlike a successful run, a failed run keeps the handed-off input on disk.
        assertTrue(File(transfers, "8/.attempt-1/local_in").isFile)
        assertEquals(listOf("error", "invalid-native-processing-plan"), row("9", "status, nativeStopReason"))
        assertEquals(listOf("failed", "clip"), history("native:9:1:failed"))
        // The worker may go on without foreground status only where Android can refuse it.
        assertTrue(DownloadProcessingWorkPolicy.canContinueWithoutForeground(31, "android.app.ForegroundServiceStartNotAllowedException"))
        assertFalse(DownloadProcessingWorkPolicy.canContinueWithoutForeground(30, "android.app.ForegroundServiceStartNotAllowedException"))
        assertFalse(DownloadProcessingWorkPolicy.canContinueWithoutForeground(35, "java.lang.SecurityException"))
        // API 35 maps to the media-processing foreground type, and API 34 falls back to data sync.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING, DownloadProcessingWorkPolicy.foregroundServiceType(35))
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, DownloadProcessingWorkPolicy.foregroundServiceType(34))
    }

    @Test
    fun finishedDownloadIsPublishedRecordedAndNotified() {
        // Reports this process with cached importance before the downloads run. The test then
        // checks that both outcomes are still posted as notifications.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
            listOf(ActivityManager.RunningAppProcessInfo().apply {
                pid = Process.myPid()
                processName = app.packageName
                importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
            }),
        )
        val tree = StorageFakes.grantFolderTree(app)
        val bytes = media(File(app.cacheDir, "served.mp4"), 1).readBytes()
        // The fake server answers only /movie.mp4. Any other path gets a 404.
        val server = startServer { request ->
            if (request.path != "/movie.mp4") MockResponse().setResponseCode(404)
            else MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(bytes))
        }
        // Row 11 fetches an existing file and row 12 a missing one, so one run yields one success
        // and one failure.
        for ((uid, path) in listOf("11" to "/movie.mp4", "12" to "/gone.mp4")) {
            val urls = JSONArray().put(
                JSONObject().put("taskId", uid).put("url", server.url(path).toString()).put("fileUid", "f")
                    .put("type", "video").put("transferPath", File(transfers, "$uid/.attempt-1/f").path),
            )
            // Each row carries a one-entry urls array whose transferPath sits inside that row's
            // attempt-1 folder.
            insert(uid, "android", "pending", tree, "nativeAttempt" to 1, "actionType" to "download", "urls" to "$urls")
        }

        app.prepareDownloadCoordinator(host.databaseFile.path)
        // The limit of 4 exceeds the two pending rows, so both are expected to start.
        assertEquals(2, app.downloadCoordinatorOrNull()!!.startPending(4).started)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The outcome is notified after its row is stored, so the wait covers both.
        assertTrue(host.idleUntil(30_000) { notifications.allNotifications.size == 2 })
        server.shutdown()

        assertEquals(listOf("completed", "published", DocumentsContract.buildDocumentUriUsingTree(tree, "clip.mp4").toString()), row("11", "status, publicationState, destinationUri"))
        assertTrue(File(folder, "clip.mp4").readBytes().contentEquals(bytes))
        assertEquals(listOf("completed", "clip"), history("native:11:1:completed"))
        // The server's 404 is stored as failureReason not-found.
        assertEquals(listOf("error", "not-found"), row("12", "status, failureReason"))
        assertEquals(listOf("failed", "clip"), history("native:12:1:failed"))
        val posted = notifications.allNotifications.associate {
            it.extras.getString(NotificationCompat.EXTRA_TITLE) to it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString()
        }
        assertTrue(posted.toString(), posted["Download complete"]?.startsWith("clip.mp4") == true)
        assertEquals("clip.mp4 · File not found on the server", posted["Download failed"])
    }

    @Test
    fun interruptedPublicationsAreFinishedOrFailedWhenTheStoreOpens() {
        val tree = StorageFakes.grantFolderTree(app)
        folder.mkdirs()
        // done.mp4 matches the rows' totalBytes of 300, while short.mp4 holds only 100 bytes, so
        // its byte check fails.
        File(folder, "done.mp4").writeBytes(ByteArray(300) { 1 })
        File(folder, "short.mp4").writeBytes(ByteArray(100) { 1 })
        // Shared columns for a publication cut off mid-way, after every byte had already been
        // received.
        val interrupted = arrayOf("nativeAttempt" to 1, "publicationState" to "publishing", "totalBytes" to 300, "receivedBytes" to 300)
        val sources = listOf("21", "22", "23").associateWith { File(transfers, "$it/source.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(300)) } }
        insert("21", "android", "native-transferred", tree, *interrupted, "filePath" to sources["21"]!!.path, "destinationUri" to DocumentsContract.buildDocumentUriUsingTree(tree, "done.mp4").toString())
        insert("22", "android", "native-transferred", tree, *interrupted, "filePath" to sources["22"]!!.path, "destinationUri" to DocumentsContract.buildDocumentUriUsingTree(tree, "short.mp4").toString())
        insert("23", "android", "native-transferred", tree, *interrupted, "filePath" to sources["23"]!!.path, "destinationUri" to "")

        // Only preparing the coordinator happens here. The tests expect interrupted rows to be
        // settled as soon as the store opens.
        app.prepareDownloadCoordinator(host.databaseFile.path)

        assertEquals(listOf("completed", "published"), row("21", "status, publicationState"))
        // A completed recovery deletes the source file.
        assertFalse(sources["21"]!!.exists())
        assertEquals(listOf("error", "BYTE_COUNT_MISMATCH", "native-publication-recovery-failed"), row("22", "status, destinationErrorCode, nativeStopReason"))
        // The mismatched destination document is deleted.
        assertFalse(File(folder, "short.mp4").exists())
        // A folder tree cannot be checked without a checkpoint, so the publication fails.
        assertEquals(listOf("error", "FINALIZE_FAILED", "native-publication-interrupted"), row("23", "status, destinationErrorCode, nativeStopReason"))
        // When the publication fails without a checkpoint, the source is kept.
        assertTrue(sources["23"]!!.isFile)
    }

    /** A row published to [tree], with [columns] set besides. */
    private fun insert(uid: String, owner: String, status: String, tree: Uri, vararg columns: Pair<String, Any>) = host.sql(
        "INSERT INTO downloads (downloadUid, executionOwner, status, fileName, fileType, fileExt, destinationKind, destinationTreeUri" +
            columns.joinToString("") { ", ${it.first}" } + ") VALUES (?, ?, ?, 'clip', 'video', 'mp4', 'saf-tree', ?" + ", ?".repeat(columns.size) + ")",
        uid, owner, status, tree.toString(), *columns.map { it.second }.toTypedArray(),
    )

    /**
     * Reads the listed columns of the first matching row. The test fails if the row is missing,
     * and null columns come back as "".
     */
    private fun row(uid: String, columns: String) = host.query("SELECT $columns FROM downloads WHERE downloadUid = ?", uid) { c ->
        assertTrue(c.moveToFirst())
        (0 until c.columnCount).map { c.getString(it).orEmpty() }
    }

    /**
     * Returns status and title, or an empty list when no history entry with that id exists.
     */
    private fun history(historyId: String) = host.query("SELECT status, title FROM download_history WHERE historyId = ?", historyId) { c ->
        if (c.moveToFirst()) listOf(c.getString(0), c.getString(1)) else emptyList()
    }

    /** Holds the unique processing work as the scheduler names it, so only this test runs the worker. */
    private fun holdScheduledProcessing() {
        // The one-day delay keeps the held request from running during the test.
        val held = OneTimeWorkRequest.Builder(DownloadProcessingWorker::class.java).setInitialDelay(1, TimeUnit.DAYS).build()
        // KEEP means later enqueues under the same unique name leave this held request in place.
        // get() waits until the enqueue completes.
        WorkManager.getInstance(app).enqueueUniqueWork(DownloadProcessingWorkPolicy.UNIQUE_WORK_NAME, ExistingWorkPolicy.KEEP, held).result.get()
    }

    /**
     * Writes a clip of the given length from lavfi test video and sine audio at 64x48 and 10 fps.
     * -shortest ends the clip at the shorter of the two streams.
     */
    private fun media(file: File, seconds: Int) = ffmpeg(
        file, "testsrc=duration=$seconds:size=64x48:rate=10", "-f", "lavfi", "-i", "sine=duration=$seconds", "-pix_fmt", "yuv420p", "-shortest",
    )
}

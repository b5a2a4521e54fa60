package com.fenrolor.app

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ServiceInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.core.app.NotificationCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 18 and 19: processing handed off to the worker, then publication and its outcome. */
class ProcessingPublicationTest : HostTest() {
    private val transfers get() = File(app.getExternalFilesDir(null), "transfers").canonicalFile
    private val folder get() = File(app.cacheDir, "tree")

    @Test
    fun handedOffTrimIsProcessedByTheWorkerAndPublishedToTheFolderTree() {
        val tree = grantTree()
        val source = media(File(app.cacheDir, "source.mp4"), 3)
        insert("7", "js", "downloading", tree)
        holdScheduledProcessing()
        val ownership = host.module<DownloadOwnershipModule>()
        fun handoff(fileUid: String) = JsPromise().also {
            ownership.handoffLocalProcessing(host.databaseFile.path, "7", source.path, fileUid, "video", "trim", 0.5, 1.0, false, false, false, it)
            assertTrue(host.idleUntil { it.settled })
        }.value as JSONObject

        assertEquals("js/false/invalid-file-uid", handoff("").let { "${it["owner"]}/${it["accepted"]}/${it["reason"]}" })
        // The longest file uid the handoff accepts must still parse once it is prefixed "local_".
        val fileUid = "c".repeat(180)
        assertEquals("android/true/accepted/1.0", handoff(fileUid).let { "${it["owner"]}/${it["accepted"]}/${it["reason"]}/${it["attempt"]}" })
        val result = runBlocking { TestListenableWorkerBuilder.from(app, DownloadProcessingWorker::class.java).build().doWork() }

        assertEquals(ListenableWorker.Result.success(), result)
        val published = DocumentsContract.buildDocumentUriUsingTree(tree, "clip.mp4").toString()
        assertEquals(listOf("completed", "published", published, ""), row("7", "status, publicationState, destinationUri, nativeStopReason"))
        assertEquals(1.0, probe(File(folder, "clip.mp4"), "format=duration").toDouble(), 0.35)
        assertFalse(File(transfers, "7/.attempt-1/local_$fileUid").exists())
        assertFalse(File(transfers, "7/.attempt-1/processed/output.mp4").exists())
        assertEquals(listOf("completed", "clip"), history("native:7:1:completed"))
    }

    @Test
    fun rowsTheWorkerCannotFinishAreFailedAndKeepTheirInputs() {
        val source = media(File(app.cacheDir, "source.mp4"), 2)
        val tree = grantTree()
        insert("8", "js", "downloading", tree)
        insert("9", "android", "downloading", tree, ", nativeAttempt = 1, nativeStopReason = 'processing'")
        holdScheduledProcessing()
        val promise = JsPromise()
        // Starting past the end leaves FFmpeg nothing to cut.
        host.module<DownloadOwnershipModule>()
            .handoffLocalProcessing(host.databaseFile.path, "8", source.path, "in", "video", "trim", 30.0, 1.0, true, true, false, promise)
        assertTrue(host.idleUntil { promise.settled })

        val result = runBlocking { TestListenableWorkerBuilder.from(app, DownloadProcessingWorker::class.java).build().doWork() }

        assertEquals(ListenableWorker.Result.success(), result)
        val trimmed = row("8", "status, nativeStopReason")
        assertEquals("error", trimmed[0])
        assertTrue(trimmed[1], trimmed[1].startsWith("native-processing-failed:"))
        assertTrue(File(transfers, "8/.attempt-1/local_in").isFile)
        assertEquals(listOf("error", "invalid-native-processing-plan"), row("9", "status, nativeStopReason"))
        assertEquals(listOf("failed", "clip"), history("native:9:1:failed"))
        // The worker may go on without foreground status only where Android can refuse it.
        assertTrue(DownloadProcessingWorkPolicy.canContinueWithoutForeground(31, "android.app.ForegroundServiceStartNotAllowedException"))
        assertFalse(DownloadProcessingWorkPolicy.canContinueWithoutForeground(30, "android.app.ForegroundServiceStartNotAllowedException"))
        assertFalse(DownloadProcessingWorkPolicy.canContinueWithoutForeground(35, "java.lang.SecurityException"))
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING, DownloadProcessingWorkPolicy.foregroundServiceType(35))
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, DownloadProcessingWorkPolicy.foregroundServiceType(34))
    }

    @Test
    fun finishedDownloadIsPublishedRecordedAndNotified() {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
            listOf(ActivityManager.RunningAppProcessInfo().apply {
                pid = Process.myPid()
                processName = app.packageName
                importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
            }),
        )
        val tree = grantTree()
        val bytes = media(File(app.cacheDir, "served.mp4"), 1).readBytes()
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            // A HEAD answer carries no body, or the kept-alive connection would read it as the next status line.
            override fun dispatch(request: RecordedRequest) = when {
                request.path != "/movie.mp4" -> MockResponse().setResponseCode(404)
                request.method == "HEAD" -> MockResponse().setHeader("Content-Length", bytes.size)
                else -> MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(bytes))
            }
        }
        server.start()
        for ((uid, path) in listOf("11" to "/movie.mp4", "12" to "/gone.mp4")) {
            val urls = JSONArray().put(
                JSONObject().put("taskId", uid).put("url", server.url(path).toString()).put("fileUid", "f")
                    .put("type", "video").put("transferPath", File(transfers, "$uid/.attempt-1/f").path),
            )
            insert(uid, "android", "pending", tree, ", nativeAttempt = 1, actionType = 'download', urls = '$urls'")
        }

        app.prepareDownloadCoordinator(host.databaseFile.path)
        assertEquals(2, app.downloadCoordinatorOrNull()!!.startPending(4).started)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The outcome is notified after its row is stored, so the wait covers both.
        assertTrue(host.idleUntil(30_000) { notifications.allNotifications.size == 2 })
        server.shutdown()

        assertEquals(listOf("completed", "published", DocumentsContract.buildDocumentUriUsingTree(tree, "clip.mp4").toString()), row("11", "status, publicationState, destinationUri"))
        assertTrue(File(folder, "clip.mp4").readBytes().contentEquals(bytes))
        assertEquals(listOf("completed", "clip"), history("native:11:1:completed"))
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
        val tree = grantTree()
        folder.mkdirs()
        File(folder, "done.mp4").writeBytes(ByteArray(300) { 1 })
        File(folder, "short.mp4").writeBytes(ByteArray(100) { 1 })
        val interrupted = ", nativeAttempt = 1, publicationState = 'publishing', totalBytes = 300, receivedBytes = 300, filePath = ?, destinationUri = ?"
        val sources = listOf("21", "22", "23").associateWith { File(transfers, "$it/source.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(300)) } }
        insert("21", "android", "native-transferred", tree, interrupted, sources["21"]!!.path, DocumentsContract.buildDocumentUriUsingTree(tree, "done.mp4").toString())
        insert("22", "android", "native-transferred", tree, interrupted, sources["22"]!!.path, DocumentsContract.buildDocumentUriUsingTree(tree, "short.mp4").toString())
        insert("23", "android", "native-transferred", tree, interrupted, sources["23"]!!.path, "")

        app.prepareDownloadCoordinator(host.databaseFile.path)

        assertEquals(listOf("completed", "published"), row("21", "status, publicationState"))
        assertFalse(sources["21"]!!.exists())
        assertEquals(listOf("error", "BYTE_COUNT_MISMATCH", "native-publication-recovery-failed"), row("22", "status, destinationErrorCode, nativeStopReason"))
        assertFalse(File(folder, "short.mp4").exists())
        // A folder tree cannot be checked without a checkpoint, so the publication fails.
        assertEquals(listOf("error", "FINALIZE_FAILED", "native-publication-interrupted"), row("23", "status, destinationErrorCode, nativeStopReason"))
        assertTrue(sources["23"]!!.isFile)
    }

    private fun insert(uid: String, owner: String, status: String, tree: Uri, extra: String = "", vararg args: Any?) = host.sql(
        "INSERT INTO downloads (downloadUid, executionOwner, status, fileName, fileType, fileExt, destinationKind, destinationTreeUri) " +
            "VALUES (?, ?, ?, 'clip', 'video', 'mp4', 'saf-tree', ?)",
        uid, owner, status, tree.toString(),
    ).also { if (extra.isNotEmpty()) host.sql("UPDATE downloads SET ${extra.removePrefix(", ")} WHERE downloadUid = '$uid'", *args) }

    private fun row(uid: String, columns: String) = host.query("SELECT $columns FROM downloads WHERE downloadUid = ?", uid) { c ->
        assertTrue(c.moveToFirst())
        (0 until c.columnCount).map { c.getString(it).orEmpty() }
    }

    private fun history(historyId: String) = host.query("SELECT status, title FROM download_history WHERE historyId = ?", historyId) { c ->
        if (c.moveToFirst()) listOf(c.getString(0), c.getString(1)) else emptyList()
    }

    /** Holds the unique processing work as the scheduler names it, so only this test runs the worker. */
    private fun holdScheduledProcessing() {
        val held = OneTimeWorkRequest.Builder(DownloadProcessingWorker::class.java).setInitialDelay(1, TimeUnit.DAYS).build()
        WorkManager.getInstance(app).enqueueUniqueWork(DownloadProcessingWorkPolicy.UNIQUE_WORK_NAME, ExistingWorkPolicy.KEEP, held).result.get()
    }

    private fun grantTree(): Uri {
        Robolectric.setupContentProvider(FolderProvider::class.java, FolderProvider.AUTHORITY)
        val tree = DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, "root")
        app.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return tree
    }

    private fun media(file: File, seconds: Int): File {
        runTool("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=$seconds:size=64x48:rate=10",
            "-f", "lavfi", "-i", "sine=duration=$seconds", "-pix_fmt", "yuv420p", "-shortest", file.path)
        return file
    }

}

/** The folder a user picked: one flat directory of documents under cacheDir/tree. */
private class FolderProvider : ContentProvider() {
    private val folder by lazy { File(context!!.cacheDir, "tree").apply { mkdirs() } }

    override fun onCreate() = true

    private fun file(uri: Uri) = File(folder, DocumentsContract.getDocumentId(uri))

    private fun document(name: String) =
        DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root"), name)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
        MatrixCursor(arrayOf(Document.COLUMN_DISPLAY_NAME, Document.COLUMN_FLAGS, Document.COLUMN_SIZE)).apply {
            when {
                uri.lastPathSegment == "children" -> folder.listFiles()!!.forEach { addRow(arrayOf(it.name, 0, it.length())) }
                DocumentsContract.getDocumentId(uri) == "root" -> addRow(arrayOf("Picked", Document.FLAG_DIR_SUPPORTS_CREATE, null))
                file(uri).isFile -> addRow(arrayOf(file(uri).name, 0, file(uri).length()))
            }
        }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val target = file(extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!)
        val name = extras.getString(Document.COLUMN_DISPLAY_NAME).orEmpty()
        when (method) {
            "android:createDocument" -> File(folder, name).let { created ->
                created.createNewFile()
                // Robolectric cannot close a provider's ParcelFileDescriptor on Java 17 without
                // --add-opens, so the resolver gets the document's stream directly.
                shadowOf(context!!.contentResolver).registerOutputStreamSupplier(document(name)) { FileOutputStream(created) }
            }
            "android:renameDocument" -> target.renameTo(File(folder, name))
            else -> target.delete()
        }
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, document(name)) }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (file(uri).delete()) 1 else 0
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null

    companion object {
        const val AUTHORITY = "com.fenrolor.test.folders"
    }
}

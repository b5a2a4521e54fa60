/*
 * Drives the native download runners end to end against a loopback server and the fake folder
 * tree: the user-initiated job service, DownloadWorker and the retry work. Each test seeds rows
 * with insertNativeDownloadRow, starts a runner and idles the host until it is done. It then
 * checks row columns by SQL and the published file's bytes in the docs folder. The server always
 * answers with one fixed body, throttled when slow is set so a download can be stopped midway, and
 * JvmResolvedNetwork records the path of every connection a job's Network opens.
 */
package com.fenrolor.app

import android.app.job.JobParameters
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/** Inserts an Android-owned pending direct 'download' row, published to the test's folder tree, as JS leaves it. */
internal fun insertNativeDownloadRow(host: JsHost, uid: Int, url: String) {
    // The attempt folder and nativeAttempt both start at 1, and the task id is the uid, which one
    // test strips out.
    val transferPath = File(host.app.getExternalFilesDir(null), "transfers/$uid/.attempt-1/f$uid")
    val urls = JSONArray().put(
        JSONObject().put("taskId", "$uid").put("url", url).put("fileUid", "f$uid")
            .put("type", "video").put("headers", JSONObject()).put("transferPath", transferPath.path),
    )
    // The row targets FOLDER_TREE as a saf-tree destination, so a finished download appears as
    // clip<uid>.mp4 in the docs folder. createdAt is the uid, not a time.
    host.sql(
        "INSERT INTO downloads (downloadUid, executionOwner, status, nativeAttempt, actionType, fileType, urls, " +
            "fileName, fileExt, destinationKind, destinationTreeUri, createdAt) " +
            "VALUES (?, 'android', 'pending', 1, 'download', 'video', ?, ?, 'mp4', 'saf-tree', ?, ?)",
        "$uid", urls.toString(), "clip$uid", StorageFakes.FOLDER_TREE.toString(), uid,
    )
}

class HostRunnersTest : HostTest() {
    /**
     * Byte i is i*7 + i/13 truncated to a byte; for example, i = 20 gives 141, stored as -115. The
     * first 12 bytes are then overwritten with the shown string's character codes.
     */
    private val body = ByteArray(40_000) { (it * 7 + it / 13).toByte() }.apply { "\u0000\u0000\u0000\u0018ftypisom".forEachIndexed { i, c -> this[i] = c.code.toByte() } }
    /**
     * Every request gets the whole body. When slow is set it flows at 1,024 bytes a second, about
     * 40 seconds in all.
     */
    private val server = startServer { MockResponse().setBody(Buffer().write(body)).apply { if (slow) throttleBody(1_024, 1, TimeUnit.SECONDS) } }
    /**
     * Read on the server's thread when a request is dispatched, so it must be set before the
     * request is made.
     */
    @Volatile private var slow = false
    private val folder get() = StorageFakes.documents(app)

    @Before
    fun grantFolderTree() {
        StorageFakes.grantFolderTree(app)
    }

    @After
    fun stopServer() = server.shutdown()

    private fun row(uid: Int, column: String) =
        host.query("SELECT $column FROM downloads WHERE downloadUid = ?", "$uid") { it.moveToFirst(); it.getString(0) }

    /**
     * Null when nothing is published, so assertArrayEquals fails instead of throwing.
     */
    private fun published(uid: Int) = File(folder, "clip$uid.mp4").takeIf { it.isFile }?.readBytes()

    @Test
    @Config(shadows = [JvmResolvedNetwork::class])
    fun uidtJobRunsAnAndroidOwnedDownloadToPublication() {
        insertNativeDownloadRow(host, 41, server.url("/v41.mp4").toString())
        // OPENED lives in the companion object and is kept across tests in this JVM, so it is
        // emptied here.
        OPENED.clear()
        val controller = Robolectric.buildService(DownloadUidtJobService::class.java).create()
        val service = controller.get()
        // A user-initiated job without its network is refused, and so is another job id.
        assertFalse(service.onStartJob(jobParameters(DownloadUidtScheduler.JOB_ID, null)))
        assertFalse(service.onStartJob(jobParameters(7, ShadowNetwork.newInstance(100))))

        assertTrue(service.onStartJob(jobParameters(DownloadUidtScheduler.JOB_ID, ShadowNetwork.newInstance(100))))

        assertTrue(host.idleUntil { shadowOf(service).isJobFinished })
        assertEquals("completed", row(41, "status"))
        assertEquals("published", row(41, "publicationState"))
        assertArrayEquals(body, published(41))
        // Every request went through the job's network.
        assertTrue(OPENED.isNotEmpty() && OPENED.all { it == "/v41.mp4" })
        assertFalse(shadowOf(service).isRescheduleNeeded)
        controller.destroy()
    }

    @Test
    @Config(shadows = [JvmResolvedNetwork::class])
    fun uidtStopByTheUserPausesTheRunningDownload() {
        // Throttled so the download is still running when the stop arrives.
        slow = true
        insertNativeDownloadRow(host, 43, server.url("/v43.mp4").toString())
        val service = Robolectric.buildService(DownloadUidtJobService::class.java).create().get()
        val params = jobParameters(DownloadUidtScheduler.JOB_ID, ShadowNetwork.newInstance(100))
        assertTrue(service.onStartJob(params))
        assertTrue(host.idleUntil { app.downloadCoordinatorOrNull()?.activeCount() == 1 })
        // JobParameters has no public setter for the stop reason. The expected "uidt-stop-13"
        // carries this reason's code.
        ReflectionHelpers.setField(params, "mStopReason", JobParameters.STOP_REASON_USER)

        // A stop the user asked for is final: no reschedule, and the download waits paused.
        assertFalse(service.onStopJob(params))

        assertTrue(host.idleUntil { app.downloadCoordinatorOrNull()!!.activeCount() == 0 })
        // The stop leaves the row paused, with its attempt raised from 1 to 2.
        assertEquals(listOf("paused", "2", "uidt-stop-13"), listOf(row(43, "status"), row(43, "nativeAttempt"), row(43, "nativeStopReason")))
        assertFalse(shadowOf(service).isJobFinished)
    }

    @Test
    fun workerHostRunsPendingDownloadsAndFailsMalformedRows() {
        insertNativeDownloadRow(host, 51, server.url("/v51.mp4").toString())
        // A row whose urls item lost its task id cannot be started and is failed instead.
        insertNativeDownloadRow(host, 52, server.url("/v52.mp4").toString())
        // Relies on the serialized urls holding exactly "taskId":"52", with its trailing comma,
        // because taskId is put first.
        host.sql("UPDATE downloads SET urls = replace(urls, '\"taskId\":\"52\",', '') WHERE downloadUid = '52'")
        // API 35 is the user-initiated job's; the worker refuses to run there.
        assertEquals(ListenableWorker.Result.failure(), TestListenableWorkerBuilder<DownloadWorker>(app).build().startWork().get())

        // SDK_INT is faked by reflection for this run and set back to 35 in finally, so later code
        // still sees 35.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        try {
            val result = TestListenableWorkerBuilder<DownloadWorker>(app).build().startWork()
            assertTrue(host.idleUntil { result.isDone })
            assertEquals(ListenableWorker.Result.success(), result.get())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        assertEquals("completed", row(51, "status"))
        assertArrayEquals(body, published(51))
        // One worker run completes the good row and fails the malformed one with its reason.
        assertEquals("error", row(52, "status"))
        assertEquals("missing-native-task-id", row(52, "nativeStopReason"))
    }

    @Test
    fun dueAutomaticRetryIsStartedAgainByTheRetryWorker() {
        val now = System.currentTimeMillis()
        // 62 is not due yet: it stays failed, and its own wake is scheduled.
        for ((uid, retryAt) in listOf(61 to now - 1_000, 62 to now + 3_600_000)) {
            insertNativeDownloadRow(host, uid, server.url("/v$uid.mp4").toString())
            // Both rows become failed network downloads with one retry used; 61 fell due a second
            // ago and 62 falls due in an hour.
            host.sql(
                "UPDATE downloads SET status = 'error', failureReason = 'network', autoRetryCount = 1, autoRetryNextAt = ? WHERE downloadUid = ?",
                retryAt, "$uid",
            )
        }
        val workManager = WorkManager.getInstance(app)
        // WorkManager's foreground dispatcher stops work whose network is not validated.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) },
        )

        app.prepareDownloadCoordinator(host.databaseFile.path)

        // Wake work is unique per retry time, and single() asserts that exactly one exists for
        // 61's time.
        val wake = workManager.getWorkInfosForUniqueWork(DownloadRetryWorkPolicy.workName(now - 1_000)).get().single()
        // The test driver releases the wake's constraints and initial delay so it runs now.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run {
            setAllConstraintsMet(wake.id)
            setInitialDelayMet(wake.id)
        }
        assertTrue(host.idleUntil { workManager.getWorkInfoById(wake.id).get()!!.state.isFinished })
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(wake.id).get()!!.state)
        // nativeAttempt and autoRetryCount both go from 1 to 2.
        assertEquals(listOf("completed", "2", "2"), listOf(row(61, "status"), row(61, "nativeAttempt"), row(61, "autoRetryCount")))
        assertArrayEquals(body, published(61))
        assertEquals("error", row(62, "status"))
        val next = workManager.getWorkInfosForUniqueWork(DownloadRetryWorkPolicy.workName(now + 3_600_000)).get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), next.map { it.state })
    }

    /**
     * Picks the single 13-argument constructor; the job id goes third and the network last.
     */
    private fun jobParameters(jobId: Int, network: Network?): JobParameters =
        JobParameters::class.java.constructors.single { it.parameterCount == 13 }.newInstance(
            null, null, jobId, PersistableBundle(), Bundle(), null, 0, false, false, true, null, null, network,
        ) as JobParameters

    /** Network.openConnection resolves names through libcore, which the JVM lacks; this one uses the JVM's resolver. */
    @Implements(Network::class)
    class JvmResolvedNetwork : ShadowNetwork() {
        /**
         * NO_PROXY makes a direct connection, and each path is recorded before the connection is
         * returned.
         */
        @Implementation
        protected fun openConnection(url: URL): URLConnection = url.openConnection(Proxy.NO_PROXY).also { OPENED += url.path }
    }

    companion object {
        /**
         * Copy-on-write, so download threads can append while the test thread reads.
         */
        val OPENED = java.util.concurrent.CopyOnWriteArrayList<String>()
    }
}

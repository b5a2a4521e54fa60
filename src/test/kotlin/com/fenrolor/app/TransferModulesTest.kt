/*
 * Exercises the native modules JS uses for transfers against local MockWebServer instances:
 * FetchyModule downloads, pause, cancel and cleanup actions, and event-sink replay, plus
 * HeaderProbeModule, CookieModule and FFmpegModule. TransferFixtures builds test bodies and serves
 * them with Range support. It also builds JS request maps and the engine's byte-range requests,
 * and finds the last host event for a downloadUid. Events arrive asynchronously, so each assertion
 * on them waits first with host.idleUntil. Every server is started through server(), which records
 * it so the @After hook shuts it down.
 */
package com.fenrolor.app

import android.webkit.CookieManager
import com.facebook.react.bridge.WritableNativeMap
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.StatusUtil
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowWebSettings

/** Bodies, request maps and event look-ups shared by the transfer tests. */
internal object TransferFixtures {
    /** An MP4-looking body: an ftyp box head, then bytes that are not text. */
    fun media(size: Int) = ByteArray(size) { (it * 7 + it / 251 + 1).toByte() }.also {
        "\u0000\u0000\u0000\u0020ftyp".forEachIndexed { index, char -> it[index] = char.code.toByte() }
    }

    /** Serves [body], honouring a Range header with 206 as a file server does. */
    fun file(body: ByteArray, request: RecordedRequest, type: String = "video/mp4"): MockResponse {
        // A header of the form bytes=first-last, or bytes=first- with no end, gets a 206; a
        // missing or malformed header gets a plain response with the whole body.
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(request.getHeader("Range").orEmpty())
            ?: return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(body))
        val first = range.groupValues[1].toInt()
        // An absent end, or one past the body, becomes the last byte; for a 200_000-byte body,
        // bytes=1000-5999 serves 5000 bytes with Content-Range bytes 1000-5999/200000.
        val last = range.groupValues[2].toIntOrNull()?.coerceAtMost(body.size - 1) ?: (body.size - 1)
        return MockResponse().setResponseCode(206).setHeader("Content-Type", type)
            .setHeader("Content-Range", "bytes $first-$last/${body.size}")
            .setBody(Buffer().write(body, first, last - first + 1))
    }

    /**
     * Builds the map makeRequest reads from JS, with downloadUid as a string and connectionCount
     * fixed at 1.
     */
    fun jsRequest(url: Any, file: File, uid: Int, id: Int, vararg extra: Pair<String, Any>) = WritableNativeMap().apply {
        putString("url", url.toString())
        putString("filePath", file.path)
        putString("downloadUid", "$uid")
        putInt("id", id)
        putInt("connectionCount", 1)
        // Double extras go in as numbers and all others as strings, so "attempt" to 1.0 arrives as
        // a number.
        extra.forEach { (key, value) -> if (value is Double) putDouble(key, value) else putString(key, value.toString()) }
    }

    /**
     * Builds the engine request directly with an offset and length; 1_000 and 5_000 ask for bytes
     * 1000 to 5999.
     */
    fun rangeRequest(url: Any, file: File, uid: Int, id: Int, offset: Long, length: Long) = DownloadTransferRequest(
        url.toString(), file.path, emptyMap(), uid, id, 1, 0.0, null, null,
        byteRange = DownloadTransferByteRange(offset, length),
    )

    /**
     * Returns the latest matching event, or null when there is none, which the tests use as their
     * readiness check.
     */
    fun JsHost.event(name: String, uid: Int) =
        eventsNamed(name).map { it as JSONObject }.lastOrNull { it.optInt("downloadUid") == uid }

    /**
     * Returns the raw values in key order, so assertions also check JSON types; get throws when a
     * key is absent.
     */
    fun JSONObject.values(vararg keys: String) = keys.map { get(it) }

    fun JsHost.transferFile(uid: Int, fileUid: String) =
        File(app.getExternalFilesDir(null), "transfers/$uid/.attempt-1/$fileUid")
}

class TransferModulesTest : HostTest() {
    /**
     * Looked up lazily, on first use inside a test.
     */
    private val fetchy by lazy { host.module<FetchyModule>() }
    private val servers = mutableListOf<MockWebServer>()

    @After
    fun stopServers() = servers.forEach { it.shutdown() }

    private fun server(handler: (RecordedRequest) -> MockResponse) = startServer(handler).also { servers += it }

    /** The downloadUids prepareEventSink reports to JS as attached. */
    private fun attached(): List<Int> {
        // prepareEventSink resolves with an array of objects carrying downloadUid; calling it also
        // attaches the JS sink, which the replay case relies on.
        val result = JsPromise().also(fetchy::prepareEventSink).value as JSONArray
        return (0 until result.length()).map { result.getJSONObject(it).getInt("downloadUid") }
    }

    @Test
    fun makeRequestDownloadsWholeFilesAndByteRangesIntoTheJsSink() = with(TransferFixtures) {
        val body = media(200_000)
        val ranges = CopyOnWriteArrayList<String>()
        val server = server { request -> request.getHeader("Range")?.let(ranges::add); file(body, request) }
        // Before any request, nothing is reported as attached.
        assertEquals(emptyList<Int>(), attached())

        val whole = host.transferFile(7, "a")
        val made = JsPromise()
        // The promise resolves with the JS id (70), not the downloadUid (7).
        fetchy.makeRequest(jsRequest(server.url("/v.mp4"), whole, 7, 70, "attempt" to 1.0), made)
        assertEquals(70, made.value)
        assertTrue(host.idleUntil { host.event("download-completed", 7) != null })
        assertArrayEquals(body, whole.readBytes())
        val metadata = host.event("download-metadata", 7)!!
        // totalBytes arrives as a double, and the attempt given in the request is echoed back.
        assertEquals(listOf(200_000.0, 1.0), metadata.values("totalBytes", "attempt"))
        // OkDownload counts progress from its live breakpoint when a late callback runs, so only its identity is stable.
        assertEquals(listOf(70, 1.0), host.event("download-progress", 7)!!.values("id", "attempt"))
        val completed = host.event("download-completed", 7)!!
        // The body begins with the ftyp header written by media(), so it is recognised as media
        // and not as HTML.
        assertEquals(listOf(70, whole.path, true, false), completed.values("id", "filePath", "recognizedMedia", "looksLikeHtml"))

        // JS has no byte-range key; the pipeline asks the same engine, whose events reach the same sink.
        val part = host.transferFile(8, "b")
        // The range runs from offset 1000 for 5000 bytes.
        app.downloadTransferEngine.makeRequest(rangeRequest(server.url("/v.mp4"), part, 8, 80, 1_000, 5_000))
        assertTrue(host.idleUntil { host.event("download-completed", 8) != null })
        assertArrayEquals(body.copyOfRange(1_000, 6_000), part.readBytes())
        // The last byte is 1000 + 5000 - 1 = 5999.
        assertTrue("bytes=1000-5999" in ranges)
        // For a range transfer, totalBytes is the range length and not the file size.
        assertEquals(5_000.0, host.event("download-metadata", 8)!!.getDouble("totalBytes"), 0.0)
        // The temporary .range-part file must be gone once the range completes.
        assertFalse(File(part.path + ".range-part").exists())
    }

    @Test
    fun actionsCancellationCleanupAndReplayFollowTheJsSide() = with(TransferFixtures) {
        val body = media(3_000_000)
        // Throttled to 16 KB per 100 ms (about 160 KB/s), the 3 MB body takes roughly 18 seconds,
        // so each transfer is still running when it is acted on.
        val slow = server { file(body, it).throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS) }
        attached()
        // Each transfer gets JS id uid * 10 and is treated as under way once its metadata event
        // has arrived.
        fun start(uid: Int) = host.transferFile(uid, "f").also {
            fetchy.makeRequest(jsRequest(slow.url("/slow.mp4"), it, uid, uid * 10), JsPromise())
            assertTrue(host.idleUntil { host.event("download-metadata", uid) != null })
        }

        start(11)
        assertTrue(11 in attached())
        // Actions address the JS id (110), not the downloadUid (11).
        fetchy.action("pause", 110)
        assertTrue(host.idleUntil { 11 !in attached() })

        val range = host.transferFile(12, "r")
        app.downloadTransferEngine.makeRequest(rangeRequest(slow.url("/slow.mp4"), range, 12, 120, 0, 2_000_000))
        assertTrue(host.idleUntil { host.event("download-metadata", 12) != null })
        // A cancel sent through FetchyModule also reaches a range request started on the engine.
        fetchy.action("cancel", 120)
        // Cancelling removes both the partial .range-part file and the target file.
        assertTrue(host.idleUntil { 12 !in attached() && !File(range.path + ".range-part").exists() })
        assertFalse(range.exists())

        start(13)
        val cancelled = JsPromise()
        // cancelByDownloadUid takes the downloadUid itself and resolves true.
        fetchy.cancelByDownloadUid(13, cancelled)
        assertTrue(host.idleUntil { cancelled.settled })
        assertEquals(true, cancelled.value)
        assertFalse(13 in attached())

        val running = start(14)
        // An equivalent task with the same URL and file lets StatusUtil find the running download.
        val task = DownloadTask.Builder(slow.url("/slow.mp4").toString(), running).build()
        assertTrue(StatusUtil.isSameTaskPendingOrRunning(task))
        // Cleanup stops the running download and leaves nothing attached.
        fetchy.cleanupDownloads()
        assertTrue(host.idleUntil { !StatusUtil.isSameTaskPendingOrRunning(task) })
        assertEquals(emptyList<Int>(), attached())
        // None of the stopped transfers emits a completed or error event.
        listOf(11, 12, 13, 14).forEach { uid ->
            assertEquals(null, host.event("download-completed", uid) ?: host.event("download-error", uid))
        }

        // While JS is detached, events queue; the terminal one replaces the rest and is replayed.
        val fast = server { file(media(50_000), it) }
        val finished = CopyOnWriteArrayList<String>()
        // Records each durable event name; returning true lets the pipeline carry on.
        app.downloadPipelineRuntime.setDurableEventObserver { finished += it.name; true }
        fetchy.detachEventSink()
        // Counts host events so the check below proves nothing reached JS while the sink was
        // detached.
        val before = host.events.size
        fetchy.makeRequest(jsRequest(fast.url("/f.mp4"), host.transferFile(15, "f"), 15, 150, "attempt" to 2.0), JsPromise())
        assertTrue(host.idleUntil { "download-completed" in finished })
        assertEquals(before, host.events.size)
        val replay = JsPromise().also(fetchy::prepareEventSink)
        // The replay lists the queued uid with its attempt; 2.0 serialises as 2.
        assertEquals("[{\"downloadUid\":15,\"attempt\":2}]", replay.value.toString())
        val replayed = host.events.drop(before)
        assertEquals(listOf("download-completed"), replayed.map { it.first })
        // Only the terminal event is replayed, and it is marked with bridgeReplay.
        assertEquals(true, (replayed.single().second as JSONObject).getBoolean("bridgeReplay"))
    }

    @Test
    fun makeRequestRejectsABadUrlAndAnIncompleteRequest() = with(TransferFixtures) {
        val invalid = JsPromise()
        fetchy.makeRequest(jsRequest("not a url", host.transferFile(1, "x"), 1, 1), invalid)
        assertEquals(listOf("INVALID_URL", "Invalid URL format: not a url"), listOf(invalid.code, invalid.message))
        val incomplete = JsPromise()
        // The map is complete except for filePath, which is nulled to trigger REQUEST_ERROR.
        fetchy.makeRequest(jsRequest("http://127.0.0.1/x", host.transferFile(2, "x"), 2, 2).apply { putNull("filePath") }, incomplete)
        assertEquals(listOf("REQUEST_ERROR", "Failed to create download request: Missing filePath"), listOf(incomplete.code, incomplete.message))
    }

    @Test
    fun headerProbeFollowsRedirectsTimesOutAndCancels() {
        val probes = host.module<HeaderProbeModule>()
        val arrived = CopyOnWriteArrayList<String>()
        // /start redirects to /final, /final answers 206 with a repeated X-Part header, and every
        // other path never responds.
        val server = server { request ->
            arrived += request.path!!
            when (request.path) {
                "/start" -> MockResponse().setResponseCode(302).setHeader("Location", "/final")
                "/final" -> MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-0/10")
                    .addHeader("X-Part", "a").addHeader("X-Part", "b").setBody("x")
                else -> MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
            }
        }
        fun probe(id: String, url: Any, timeoutMs: Double) =
            JsPromise().also { probes.probe(id, url.toString(), WritableNativeMap(), timeoutMs, it) }

        val found = probe("1", server.url("/start"), 5_000.0)
        assertTrue(host.idleUntil { found.settled })
        val result = found.value as JSONObject
        // The reported URL is the one reached after the redirect.
        assertEquals(listOf(206, server.url("/final").toString()), listOf(result.getInt("status"), result.getString("url")))
        val headers = result.getJSONObject("headers")
        // Header names come back lowercased, and repeated values are joined with ", ".
        assertEquals(listOf("bytes 0-0/10", "a, b"), listOf(headers.getString("content-range"), headers.getString("x-part")))

        // The 300 ms timeout expires on a server that never answers.
        val late = probe("2", server.url("/hang"), 300.0)
        assertTrue(host.idleUntil { late.settled })
        assertEquals("ECONNABORTED", late.code)

        val cancelled = probe("3", server.url("/hang-too"), 60_000.0)
        // Waits until the request is on the server, so the cancel hits a call in flight; the 60 s
        // timeout means only the cancel can end it.
        assertTrue(host.idleUntil { "/hang-too" in arrived })
        probes.cancel("3")
        assertTrue(host.idleUntil(timeoutMs = 3_000) { cancelled.settled })
        assertEquals("ERR_NETWORK", cancelled.code)

        // A malformed URL settles the promise with ERR_NETWORK instead of failing the call.
        val malformed = probe("4", "not a url", 1_000.0)
        assertTrue(host.idleUntil { malformed.settled })
        assertEquals("ERR_NETWORK", malformed.code)
    }

    @Test
    fun cookieModuleReadsTheWebViewCookiesAndUserAgent() {
        val cookies = host.module<CookieModule>()
        CookieManager.getInstance().setCookie("https://media.example/", "session=abc")
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15) Test")
        fun call(block: (JsPromise) -> Unit) = JsPromise().also(block).value
        // Flushes before reading so the cookie just set is visible.
        cookies.flush()
        // A cookie set for the site root also applies to a deeper path on the same host.
        assertEquals("session=abc", call { cookies.getCookie("https://media.example/video", it) })
        // An empty URL resolves to an empty string.
        assertEquals("", call { cookies.getCookie("", it) })
        assertEquals("Mozilla/5.0 (Linux; Android 15) Test", call(cookies::getUserAgent))
    }

    @Test
    fun ffmpegExecutesFailsAndCancels() {
        val ffmpeg = host.module<FFmpegModule>()
        val output = File(app.cacheDir, "out.mp4")
        fun run(command: String, id: String) = JsPromise().also { ffmpeg.execute(command, id, it) }
        // -re reads the 600-second test source at its real rate, so this command runs until it is
        // cancelled.
        val endless = "-re -f lavfi -i testsrc=duration=600 -f null -"

        // Produces one second of 64x48 video at 5 fps; the resolved value holds ffmpeg's log,
        // which names Output #0.
        val made = run("-hide_banner -f lavfi -i testsrc=duration=1:size=64x48:rate=5 -y ${output.path}", "ok")
        // The missing input makes ffmpeg fail, which rejects with ffmpeg_error and ffmpeg's own
        // message.
        val missing = run("-v error -i ${app.cacheDir}/missing.mp4 -y ${output.path}.mkv", "bad")
        val cancelled = run(endless, "one")
        val cancelledAll = run(endless, "all")
        assertTrue(host.idleUntil { made.settled && missing.settled })
        assertTrue(made.value.toString().contains("Output #0"))
        assertTrue(output.length() > 0)
        assertEquals("ffmpeg_error", missing.code)
        assertTrue(missing.message!!.contains("No such file"))

        assertEquals(true, JsPromise().also { ffmpeg.cancel("one", it) }.value)
        assertTrue(host.idleUntil { cancelled.settled })
        assertEquals("ffmpeg_cancelled", cancelled.code)
        // Cancelling the session "one" leaves the session "all" running.
        assertFalse(cancelledAll.settled)
        assertEquals(true, JsPromise().also(ffmpeg::cancelAll).value)
        assertTrue(host.idleUntil { cancelledAll.settled })
        assertEquals("ffmpeg_cancelled", cancelledAll.code)
    }
}

/*
 * Checks the transfer rules both as pure policy functions and end to end: byte-range validation,
 * restarting a resume that received the whole body, recovery merging, rate limiting, payload
 * inspection, header-probe redirects, and event-hub queueing. End-to-end cases drive FetchyModule
 * or app.downloadTransferEngine against MockWebServer and read host events by downloadUid through
 * TransferFixtures' extensions. The lazy fetchy attaches JS's event sink on first use, so a test
 * must touch it before it waits for events. Servers are recorded and shut down after each test.
 */
package com.fenrolor.app

import com.facebook.react.bridge.WritableNativeMap
import com.fenrolor.app.TransferFixtures.event
import com.fenrolor.app.TransferFixtures.transferFile
import com.fenrolor.app.TransferFixtures.values
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.StatusUtil
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class TransferRulesTest : HostTest() {
    /** FetchyModule with JS's event sink attached on first use. */
    private val fetchy by lazy { host.module<FetchyModule>().also { JsPromise().also(it::prepareEventSink) } }
    private val servers = mutableListOf<MockWebServer>()

    @After
    fun stopServers() = servers.forEach { it.shutdown() }

    private fun server(handler: (RecordedRequest) -> MockResponse) = startServer(handler).also { servers += it }

    @Test
    fun byteRangeResponsesMustAnswerExactlyTheRequestedBytes() {
        // An offset of 100 with a length of 100 expects exactly bytes 100 to 199.
        val range = DownloadTransferByteRange(100, 100)
        // An empty length stands for a response without Content-Length.
        fun verdict(status: Int, contentRange: String, length: String = "") =
            DownloadByteRangePolicy.validate(range, DownloadByteRangeResponse(status, contentRange, length))
        val ignored = "The media server ignored the requested byte range"
        val wrong = "The media server returned the wrong byte range"
        // With no range requested and no response, there is no objection.
        assertEquals(null, DownloadByteRangePolicy.validate(null, null))
        assertEquals(ignored, DownloadByteRangePolicy.validate(range, null))
        // A 200 counts as an ignored range even when its Content-Range is correct; the status
        // decides first.
        assertEquals(ignored, verdict(200, "bytes 100-199/1000"))
        // A Content-Length of 100 matches 199 - 100 + 1.
        assertEquals(null, verdict(206, "bytes 100-199/1000", "100"))
        // The unit may be any case and surrounded by spaces, and an unknown total written as * is
        // accepted.
        assertEquals(null, verdict(206, " Bytes 100-199/* "))
        // A total of 200 is the smallest that still holds byte 199.
        assertEquals(null, verdict(206, "bytes 100-199/200"))
        // A Content-Range without the bytes unit is rejected as invalid.
        assertEquals("The media server returned an invalid Content-Range", verdict(206, "100-199/1000"))
        assertEquals(wrong, verdict(206, "bytes 101-199/1000"))
        assertEquals(wrong, verdict(206, "bytes 100-198/1000"))
        // A total of 199 cannot contain byte 199.
        assertEquals(wrong, verdict(206, "bytes 100-199/199"))
        // A total too large for a Long is still judged as the wrong range.
        assertEquals(wrong, verdict(206, "bytes 100-199/99999999999999999999"))
        assertEquals("The media server returned the wrong Content-Length for its byte range", verdict(206, "bytes 100-199/1000", "99"))

        // The engine keeps no file when a server ignores the range or sends more than it promised.
        val body = TransferFixtures.media(1_000)
        // /whole ignores the range with a 200, while any other path claims bytes 100-199 but sends
        // 300 bytes in 64-byte chunks.
        val server = server { request ->
            if (request.path == "/whole") {
                MockResponse().setBody(Buffer().write(body))
            } else {
                MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 100-199/1000")
                    .setChunkedBody(Buffer().write(body, 0, 300), 64)
            }
        }
        // Called only to create fetchy and so attach the event sink.
        fetchy.getName()
        listOf("/whole" to 31, "/extra" to 32).forEach { (path, uid) ->
            val file = host.transferFile(uid, "r")
            app.downloadTransferEngine.makeRequest(TransferFixtures.rangeRequest(server.url(path), file, uid, uid, 100, 100))
            assertTrue(host.idleUntil { host.event("download-error", uid) != null })
            assertFalse(file.exists() || File(file.path + ".range-part").exists())
        }
        // The ignored range is reported as an invalid response that keeps the server's 200 status.
        assertEquals(listOf(ignored, "INVALID_RESPONSE", 200, true), host.event("download-error", 31)!!.values("realCause", "endCause", "statusCode", "invalidPayload"))
        assertEquals("The media server returned too many byte-range bytes", host.event("download-error", 32)!!.getString("realCause"))
    }

    @Test
    fun aResumeAnsweredWithTheWholeBodyRestartsAWholeFileOnce() {
        // The defaults describe the restart case: no exact range was asked, the answer was 200,
        // 4096 bytes were already held, and no restart has happened yet.
        fun restart(exactRange: Boolean = false, code: Int? = 200, offset: Long = 4_096, already: Boolean = false) =
            DownloadResumePolicy.restartFromBeginning(exactRange, code, offset, already)
        assertTrue(restart())
        // Each flag changed on its own is enough to prevent the restart.
        assertFalse(restart(exactRange = true))
        assertFalse(restart(code = 206))
        assertFalse(restart(code = null))
        assertFalse(restart(offset = 0))
        assertFalse(restart(already = true))

        // Paused midway, then resumed by JS against a server that now ignores the range: it starts over from byte 0.
        val body = TransferFixtures.media(1_000_000)
        val ranges = CopyOnWriteArrayList<String>()
        val paused = AtomicBoolean()
        // HEAD requests and bytes=0-0 probes are served normally, and GETs are throttled until the
        // pause. After it, a range from zero is honoured while any other range gets the whole body
        // with a 200.
        val server = server { request ->
            val range = request.getHeader("Range").orEmpty().also { if (request.method == "GET") ranges += it }
            when {
                request.method == "HEAD" || range == "bytes=0-0" -> TransferFixtures.file(body, request)
                !paused.get() -> TransferFixtures.file(body, request).throttleBody(32 * 1024, 100, TimeUnit.MILLISECONDS)
                range.startsWith("bytes=0-") -> TransferFixtures.file(body, request)
                else -> MockResponse().setBody(Buffer().write(body))
            }
        }
        val file = host.transferFile(21, "w")
        val request = TransferFixtures.jsRequest(server.url("/resume.mp4"), file, 21, 21)
        // A task with the same URL and file shares the download's id, so its breakpoint can be
        // read.
        val task = DownloadTask.Builder(server.url("/resume.mp4").toString(), file).build()
        fetchy.makeRequest(request, JsPromise())
        // Waiting for saved bytes makes the pause land midway through the file.
        assertTrue(host.idleUntil { (OkDownload.with().breakpointStore().get(task.id)?.totalOffset ?: 0) > 0 })
        fetchy.action("pause", 21)
        assertTrue(host.idleUntil { !StatusUtil.isSameTaskPendingOrRunning(task) })
        // Set only after the task has stopped, so the resume meets the server that ignores ranges.
        paused.set(true)
        // Sending the same map again is how JS resumes.
        fetchy.makeRequest(request, JsPromise())
        // Each poll advances the main looper by 300 ms so callbacks posted there run while
        // waiting.
        assertTrue(host.idleUntil { ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); host.event("download-completed", 21) != null })
        assertArrayEquals(body, file.readBytes())
        // The first GET whose range does not start at zero is the resume; a later full request
        // from byte 0, other than the 0-0 probe, shows the restart.
        val resumedAt = ranges.indexOfFirst { !it.startsWith("bytes=0-") }
        assertTrue(ranges.toString(), resumedAt > 0 && ranges.drop(resumedAt + 1).any { it.startsWith("bytes=0-") && it != "bytes=0-0" })
        assertEquals(null, host.event("download-error", 21))
    }

    @Test
    fun recoveryMergeKeepsTheFirstKnownAttemptInFirstSeenOrder() {
        // Uid 7's first known attempt is 2.0 because null counts as unknown, 8 keeps 1.0, 9 stays
        // null, and the order is first appearance.
        fun id(uid: Int, attempt: Double?) = DownloadTransferIdentity(uid, attempt)
        assertEquals(
            listOf(id(7, 2.0), id(8, 1.0), id(9, null)),
            DownloadTransferRecoveryPolicy.merge(
                listOf(id(7, null), id(8, 1.0)),
                listOf(id(7, 2.0), id(8, 3.0), id(9, null)),
                listOf(id(9, null), id(7, 4.0)),
            ),
        )
    }

    @Test
    fun aSpeedLimitStretchesATransferToTheTimeItImplies() {
        // 64 KB at a limit of 32 KB/s.
        val body = TransferFixtures.media(64 * 1024)
        val server = server { TransferFixtures.file(body, it) }
        val js = fetchy
        try {
            val started = System.nanoTime()
            js.makeRequest(
                TransferFixtures.jsRequest(server.url("/limited.mp4"), host.transferFile(41, "l"), 41, 41, "speedLimitBytesPerSec" to 32_768.0),
                JsPromise(),
            )
            assertTrue(host.idleUntil { host.event("download-completed", 41) != null })
            // A full one-second burst, then the other 32 KB at 32 KB/s.
            val elapsedMs = (System.nanoTime() - started) / 1_000_000
            // The window allows for the burst, the throttled second, and scheduling delay.
            assertTrue("took $elapsedMs ms", elapsedMs in 950..1_900)
        } finally {
            // The limit is set on DownloadRateLimiter itself, so it is cleared even when an
            // assertion fails.
            DownloadRateLimiter.setLimit(0)
        }
    }

    @Test
    fun payloadInspectionRefusesPagesAndJudgesEachMode() {
        val server = server {
            // A byte-order mark and spaces come before the doctype, at a path ending in .mp4.
            MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("\uFEFF  <!DOCTYPE html><html><body>Sign in to continue</body></html>")
        }
        fetchy.makeRequest(TransferFixtures.jsRequest(server.url("/video.mp4"), host.transferFile(51, "h"), 51, 51), JsPromise())
        assertTrue(host.idleUntil { host.event("download-error", 51) != null })
        assertEquals(
            listOf("INVALID_RESPONSE", "Payload is an HTML page", true, false, true, "text/html; charset=utf-8"),
            host.event("download-error", 51)!!.values("endCause", "realCause", "looksLikeHtml", "challengeMarkup", "invalidPayload", "contentType"),
        )
        // A refused payload produces no completed event.
        assertEquals(null, host.event("download-completed", 51))

        fun inspect(text: String, mode: String) =
            MediaPayloadInspector.inspect(text.toByteArray(Charsets.ISO_8859_1), "", MediaPayloadInspector.parseMode(mode))
                .let { listOf(it.accepted, it.classification.name) }
        // A numbered cue with comma timestamps passes as a subtitle, while a bare timestamp line
        // does not.
        assertEquals(listOf(true, "SUBTITLE"), inspect("1\r\n00:00:01,000 --> 00:00:02,000\r\nHi", "subtitle"))
        assertEquals(listOf(false, "UNRECOGNIZED"), inspect("00:00:01 Hi", "subtitle"))
        // A RIFF header with the WEBP tag passes as an image, while the ID3 header does not.
        assertEquals(listOf(true, "IMAGE"), inspect("RIFF\u0000\u0000\u0000\u0000WEBPVP8 ", "image"))
        assertEquals(listOf(false, "UNRECOGNIZED"), inspect("ID3\u0004", "image"))
        // Challenge markup is classified as CHALLENGE and refused in encrypted mode.
        assertEquals(listOf(false, "CHALLENGE"), inspect("<html><title>Just a moment...</title>", "encrypted"))
        assertEquals(listOf(false, "EMPTY"), inspect("", "encrypted"))
    }

    @Test
    fun headerProbeKeepsCredentialsOnItsOwnOriginOnlyAndStopsRedirectLoops() {
        val seen = CopyOnWriteArrayList<RecordedRequest>()
        // This server listens on a different port, so it is another origin.
        val far = server { seen += it; MockResponse().setResponseCode(200).setHeader("X-Final", "yes") }
        val near = server { request ->
            seen += request
            when (request.path) {
                "/start" -> MockResponse().setResponseCode(302).setHeader("Location", "hop?x=1")
                "/hop?x=1" -> MockResponse().setResponseCode(307).setHeader("Location", far.url("/far").toString())
                "/bare" -> MockResponse().setResponseCode(301)
                else -> MockResponse().setResponseCode(308).setHeader("Location", "/loop")
            }
        }
        val probes = host.module<HeaderProbeModule>()
        // Every probe sends a cookie, a bearer token and an Accept header.
        fun probe(path: String) = host.settle {
            val headers = WritableNativeMap().apply {
                putString("Cookie", "sid=1")
                putString("Authorization", "Bearer t")
                putString("Accept", "video/*")
            }
            probes.probe(path, near.url(path).toString(), headers, 5_000.0, it)
        }

        val redirected = probe("/start").value as JSONObject
        assertEquals(listOf(200, far.url("/far").toString()), redirected.values("status", "url"))
        assertEquals("yes", redirected.getJSONObject("headers").getString("x-final"))
        fun sent(path: String, header: String) = seen.single { it.path == path }.getHeader(header)
        // The redirect within the same origin keeps the credentials.
        assertEquals(listOf("sid=1", "Bearer t"), listOf(sent("/hop?x=1", "Cookie"), sent("/hop?x=1", "Authorization")))
        // The other origin gets no Cookie or Authorization but keeps Accept, along with the
        // probe's own Range and Accept-Encoding.
        assertEquals(
            listOf(null, null, "video/*", "bytes=0-0", "identity"),
            listOf("Cookie", "Authorization", "Accept", "Range", "Accept-Encoding").map { sent("/far", it) },
        )

        // A redirect status without a Location is returned as the final answer.
        assertEquals(301, (probe("/bare").value as JSONObject).getInt("status"))
        assertEquals("ERR_NETWORK", probe("/loop").code)
        // Requests to /loop stop after 11 arrivals.
        assertEquals(11, seen.count { it.path == "/loop" })
    }

    @Test
    fun theEventHubQueuesForAnAbsentSinkWithTerminalEventsWinning() {
        val hub = DownloadTransferEventHub()
        fun publish(name: String, task: Int) = hub.publish(DownloadTransferEvent(name, task, mapOf("downloadUid" to task)))
        // Uid 1 gets progress, then completion, then progress again; uid 2 gets only metadata.
        publish("download-progress", 1)
        publish("download-progress", 1)
        publish("download-metadata", 2)
        publish("download-completed", 1)
        publish("download-progress", 1)
        val received = mutableListOf<DownloadTransferEvent>()
        var refuse = true
        // The sink throws while refuse is set, acting as a bridge that has gone away.
        val sink = DownloadTransferEventSink { if (refuse) error("bridge gone") else received += it }

        // A sink that fails the replay stays detached and loses nothing.
        assertEquals(2, hub.attach(sink).size)
        assertEquals(2, hub.pendingCount())
        refuse = false
        // The second attach delivers the same two events in the order they were published.
        assertEquals(listOf("download-metadata" to 2, "download-completed" to 1), hub.attach(sink).map { it.name to it.taskId })
        assertEquals(listOf(true, true), received.map { it.payload["bridgeReplay"] })
        // Once attached, the sink receives live events directly.
        publish("download-error", 3)
        assertEquals(3, received.size)
        // Detaching a different sink leaves the attached one in place.
        hub.detach(DownloadTransferEventSink { })
        publish("download-progress", 3)
        assertEquals(4, received.size)
        hub.detach(sink)
        publish("download-progress", 4)
        // After a real detach, the new event is queued instead of delivered.
        assertEquals(listOf(4, 1), listOf(received.size, hub.pendingCount()))
    }
}

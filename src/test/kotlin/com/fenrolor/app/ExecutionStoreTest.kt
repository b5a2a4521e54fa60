/*
 * Checks how the native download store reads rows and turns them into transfer requests, and how
 * the pipeline runtime then carries those requests through download, decryption, joining and
 * ffmpeg processing. Rows are written as raw SQL through the host into the `downloads` table.
 * `DownloadExecutionStore.open` then reads them back as accepted requests or as rows refused with
 * a reason. The pipeline tests serve real media from a mock HTTP server, wait on engine events or
 * `processPlan` callbacks, and probe the output with ffprobe. A fake transport with an inline
 * executor pins the exact order of cancel and start calls.
 */
package com.fenrolor.app

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the store rests on: row shapes, the store's refusals and compare-and-set, and the plan pipeline. */
class ExecutionStoreTest : HostTest() {
    /**
     * Made canonical so that it compares equal to the paths the store builds from the same folder.
     */
    private val transfers get() = File(app.getExternalFilesDir(null), "transfers").canonicalFile

    @Test
    fun everyRowShapeTheStoreAcceptsBecomesARequest() {
        // Upper-case hex on purpose; the store lowercases it, as the check on row 6 shows.
        val key = "00112233445566778899AABBCCDDEEFF"
        // A direct download keeps its own uid as the task id and is expected to produce no plan.
        insert("1", "download", "video", unit("1", 0, "video", "f", direct = true))
        // Video, audio and subtitles with fileExt "webm" are expected as an mkv plan of three
        // units.
        insert("2", "merge", "video", unit("2", 0, "video", "v"), unit("2", 1, "audio", "a"), unit("2", 2, "subs", "s"), fileExt = "webm")
        insert("3", "segments", "hls", unit("3", 0, "init", "video_init"), unit("3", 1, "video", "v0").put("byterange", JSONObject("{offset:0,length:100}")), unit("3", 2, "video", "v1"), unit("3", 3, "audio", "a0"), fileExt = "ts")
        // Written as "downloading" with stop reason "processing" (see `insert`), so this row is
        // found by `readPendingProcessing` and not by `readPending`.
        insert("4", "trim", "audio", unit("4", 0, "audio", "local_x").put("localProcessing", JSONObject("{kind:trim,startSeconds:1,durationSeconds:2,fadeIn:true}")), fileExt = "mp3", processing = true)
        // A convert of a video row is expected to yield an mp3 plan even though fileExt is the
        // default "mp4".
        insert("5", "convert", "video", unit("5", 0, "video", "local_y").put("localProcessing", JSONObject("{kind:convert,startSeconds:0,durationSeconds:0}")), processing = true)
        insert("6", "segments", "video", encrypted(unit("6", 0, "video", "v0"), JSONObject().put("key", key).put("iv", "0f".repeat(16))))
        // With no IV given, the IV comes from the media sequence as a 16-byte big-endian number: 5
        // becomes 30 zeros followed by "05".
        insert("7", "segments", "audio", encrypted(unit("7", 0, "audio", "a0"), JSONObject().put("key", key).put("mediaSequence", 5)))

        DownloadExecutionStore.open(app, host.databaseFile.path).use { store ->
            val work = (store.readPending(10) + store.readPendingProcessing()).associateBy { it.lifecycle.downloadUid }
            assertEquals((1..7).map(Int::toString).toSet(), work.keys)
            work.values.forEach { assertEquals("", it.rejectionReason); assertTrue(it.transferRequest != null && it.completionRequest != null) }
            val direct = work.getValue("1").transferRequest!!
            // The direct row has no plan, downloads into its attempt folder, uses id 1, and takes
            // its display name from fileName "name" plus fileExt "mp4".
            assertEquals(listOf(null, File(transfers, "1/.attempt-1/f").path, 1, "name.mp4"), listOf(direct.plan, direct.filePath, direct.id, work.getValue("1").completionRequest!!.displayName))
            val plans = work.mapValues { it.value.transferRequest!!.plan }
            // Row 1 is dropped by the null filter; each remaining row is written as
            // "extension/unit count".
            assertEquals(mapOf("2" to "mkv/3", "3" to "mkv/4", "4" to "mp3/1", "5" to "mp3/1", "6" to "mp4/1", "7" to "mp4/1"), plans.filterValues { it != null }.mapValues { "${it.value!!.outputExtension}/${it.value!!.units.size}" })
            assertEquals(File(transfers, "3/.attempt-1/processed/output.mkv").path, plans["3"]!!.outputPath)
            assertEquals(DownloadTransferByteRange(0, 100), plans["3"]!!.units[1].byteRange)
            assertEquals(DownloadLocalProcessing(1.0, 2.0, true, false, false), plans["4"]!!.localProcessing)
            val aes = plans["6"]!!.units.single()
            assertEquals(listOf(".encrypted-v0", "v0", key.lowercase(), "0f".repeat(16)), listOf(File(aes.downloadPath).name, File(aes.outputPath).name, aes.aes128!!.keyHex, aes.aes128!!.ivHex))
            assertEquals("0".repeat(30) + "05", plans["7"]!!.units.single().aes128!!.ivHex)
        }
    }

    @Test
    fun eachRuleTheParserChecksRefusesItsRow() {
        // A valid video plus audio pair; `edit` breaks one rule before the row is written.
        fun merge(uid: String, edit: (List<JSONObject>) -> Unit = {}) = listOf(unit(uid, 0, "video", "v"), unit(uid, 1, "audio", "a")).also(edit)
        val expected = mapOf(
            "10" to "unsupported-native-transport", "0" to "invalid-native-download-uid", "12" to "unsupported-native-url",
            "13" to "missing-native-task-id", "14" to "invalid-native-task-id", "15" to "invalid-native-url",
            "16" to "invalid-native-file-uid", "17" to "invalid-native-transfer-path", "18" to "invalid-native-attempt-path",
            "19" to "mixed-native-attempt-paths", "20" to "invalid-native-aes", "21" to "invalid-native-media-type",
            "22" to "unsupported-native-subtitle-auth", "23" to "invalid-native-byte-range", "24" to "invalid-native-processing-kind",
            "25" to "invalid-native-processing-options", "26" to "invalid-native-request", "27" to "invalid-native-destination",
        )
        // Two video units in a merge are refused as a transport the native side does not handle.
        insert("10", "merge", "video", unit("10", 0, "video", "v"), unit("10", 1, "video", "w"))
        insert("0", "merge", "video", *merge("0").toTypedArray())
        // A unit already marked completed must not reach the native transfer path.
        insert("12", "merge", "video", *merge("12") { it[1].put("isCompleted", true) }.toTypedArray())
        insert("13", "merge", "video", *merge("13") { it[0].remove("taskId") }.toTypedArray())
        // The task id is stored as a JSON number instead of a string.
        insert("14", "merge", "video", *merge("14") { it[0].put("taskId", 14) }.toTypedArray())
        insert("15", "merge", "video", *merge("15") { it[1].put("url", "media.example/a") }.toTypedArray())
        // The second unit repeats the first unit's fileUid "v".
        insert("16", "merge", "video", *merge("16") { it[1].put("fileUid", "v") }.toTypedArray())
        // The path lies in the cache folder, outside the transfers tree.
        insert("17", "merge", "video", *merge("17") { it[0].put("transferPath", File(app.cacheDir, "17/.attempt-1/v").path) }.toTypedArray())
        // Both units point at attempt 2 while the row's nativeAttempt is 1.
        insert("18", "merge", "video", *merge("18") { it.forEach { u -> u.put("transferPath", u.getString("transferPath").replace("attempt-1", "attempt-2")) } }.toTypedArray())
        // Here the row is attempt 2 but only one unit was moved there, so the paths disagree with
        // each other.
        insert("19", "merge", "video", *merge("19") { it[1].put("transferPath", it[1].getString("transferPath").replace("attempt-1", "attempt-2")) }.toTypedArray(), attempt = 2)
        // 32 characters in all, but the "0x" prefix leaves only 30 hex digits.
        insert("20", "segments", "hls", encrypted(unit("20", 0, "video", "v"), JSONObject().put("key", "0x" + "1".repeat(30))))
        // A direct download of an audio unit on a video row.
        insert("21", "download", "video", unit("21", 0, "audio", "f", direct = true))
        // Encrypted subtitles are refused rather than decrypted.
        insert("22", "merge", "video", unit("22", 0, "video", "v"), encrypted(unit("22", 1, "subs", "s"), JSONObject().put("key", "1".repeat(32)).put("iv", "2".repeat(32))))
        insert("23", "segments", "dash", unit("23", 0, "video", "v").put("byterange", JSONObject("{offset:0,length:0}")))
        // A convert processing block inside a trim action.
        insert("24", "trim", "video", unit("24", 0, "video", "v").put("localProcessing", JSONObject("{kind:convert,startSeconds:0,durationSeconds:1}")))
        // Trim with zero duration is refused, while convert with zero duration was accepted in the
        // first test.
        insert("25", "trim", "video", unit("25", 0, "video", "v").put("localProcessing", JSONObject("{kind:trim,startSeconds:0,durationSeconds:0}")))
        // The urls column holds broken JSON, so the row cannot be parsed at all.
        host.sql("INSERT INTO downloads (downloadUid, executionOwner, status, nativeAttempt, actionType, fileType, urls) VALUES ('26', 'android', 'pending', 1, 'merge', 'video', '[{')")
        // An empty destination kind is refused even though the units are valid.
        insert("27", "merge", "video", *merge("27").toTypedArray(), destination = "")

        DownloadExecutionStore.open(app, host.databaseFile.path).use { store ->
            val refused = store.readPending(50).associate { it.lifecycle.downloadUid to it.rejectionReason }
            assertEquals(expected, refused)
            // A refused row never carries a completion request.
            assertNull(store.readPending(50).firstNotNullOfOrNull { it.completionRequest })
        }
    }

    @Test
    fun compareAndSetRefusesAStaleRecordAndAChangedUid() {
        // Inserted at nativeUpdatedAt 5, so the next change can be told apart from it.
        host.sql("INSERT INTO downloads (downloadUid, executionOwner, status, nativeAttempt, nativeUpdatedAt) VALUES ('40', 'android', 'pending', 1, 5)")
        DownloadExecutionStore.open(app, host.databaseFile.path).use { store ->
            val current = store.read("40")!!
            val paused = current.copy(state = current.state.copy(status = "paused", nativeStopReason = "user-paused", nativeUpdatedAt = 6))

            assertTrue(store.compareAndSet(current, paused))
            // `current` no longer matches the stored row, so this write is refused and the paused
            // record stays.
            assertFalse(store.compareAndSet(current, current.copy(state = current.state.copy(status = "downloading"))))
            assertEquals(paused, store.read("40"))
            // A change of downloadUid is a caller error and throws instead of returning false.
            assertThrows(IllegalArgumentException::class.java) { store.compareAndSet(paused, paused.copy(downloadUid = "41")) }
            // A paused row is no longer pending.
            assertTrue(store.readPending(5).isEmpty())
        }
    }

    @Test
    fun pipelineDownloadsAMergePlanThroughTheEngineDecryptsItAndSkipsFinishedUnits() {
        val dir = File(transfers, "31/.attempt-1").apply { mkdirs() }
        val video = ffmpeg(File(app.cacheDir, "v.mp4"), "testsrc=duration=1:size=64x48:rate=10", "-an", "-pix_fmt", "yuv420p")
        val audio = ffmpeg(File(app.cacheDir, "a.m4a"), "sine=duration=1", "-vn").readBytes()
        val (keyHex, ivHex) = "2b7e151628aed2a6abf7158809cf4f3c" to "000102030405060708090a0b0c0d0e0f"
        // Video is served plain and audio AES-CBC encrypted; any other path answers 404.
        val served = mapOf("/v" to video.readBytes(), "/a" to aes(Cipher.ENCRYPT_MODE, keyHex, ivHex, audio))
        val server = startServer { request ->
            served[request.path]?.let { MockResponse().setBody(Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
        }
        // The audio downloads to ".encrypted-a" and is decrypted into "a"; the video downloads
        // straight to its output path.
        val units = listOf(
            DownloadTransferUnit(-311, server.url("/v").toString(), File(dir, "v").path, File(dir, "v").path, emptyMap(), "v", "video"),
            DownloadTransferUnit(-312, server.url("/a").toString(), File(dir, ".encrypted-a").path, File(dir, "a").path, emptyMap(), "a", "audio", aes128 = DownloadTransferAes128(keyHex, ivHex)),
        )
        val plan = DownloadTransferPlan("merge", "video", File(dir, "processed/output.mp4").path, "mp4", units)
        // The uid serves as both request id and download uid, and the first unit's URL becomes the
        // request URL.
        fun request(uid: Int, plan: DownloadTransferPlan) = DownloadTransferRequest(plan.units[0].url, plan.outputPath, emptyMap(), uid, uid, 1, 0.0, 1.0, "plain", plan = plan)
        val events = CopyOnWriteArrayList<DownloadTransferEvent>()
        app.downloadTransferEngine.prepareEventSink { events += it }
        // Waits up to 30 seconds for exactly one matching event, then clears the list so the next
        // wait counts only new events.
        fun ended(uid: Int, name: String) = host.idleUntil(30_000) { events.count { it.taskId == uid && it.name == name } == 1 }.also { events.clear() }
        val runtime = app.downloadPipelineRuntime

        assertEquals(31, runtime.makeRequest(request(31, plan)))
        assertTrue(ended(31, "download-processing"))
        // Decryption leaves the plain audio in place and removes the encrypted copy.
        assertTrue(File(dir, "a").readBytes().contentEquals(audio))
        assertFalse(File(dir, ".encrypted-a").exists())
        assertEquals(Result.success(plan.outputPath), process(31, plan))
        // ffprobe lists the muxed streams in order: video from the first unit, then audio.
        assertEquals("video\naudio", probe(File(plan.outputPath), "stream=codec_type"))
        val requests = server.requestCount
        // Units on disk with their completion receipts are not fetched again.
        runtime.makeRequest(request(31, plan))
        assertTrue(ended(31, "download-processing"))
        assertEquals(requests, server.requestCount)
        // The first failing unit ends the plan; later units are never requested.
        val broken = plan.copy(units = listOf(units[0].copy(id = -321, url = server.url("/gone").toString()), units[1].copy(id = -322, url = server.url("/never").toString())))
        runtime.makeRequest(request(32, broken))
        assertTrue(ended(32, "download-error"))
        server.shutdown()
        // After shutdown the recorded requests are drained without waiting, and none of them is
        // for "/never".
        assertFalse(generateSequence { server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }.any { it.path == "/never" })
    }

    @Test
    fun aCancelArrivingWhileAUnitStartsStopsThatUnitsTransfer() {
        val calls = CopyOnWriteArrayList<String>()
        // Set after construction because the fake transport calls back into the runtime that wraps
        // it.
        lateinit var runtime: DownloadPipelineRuntime
        val transport = object : DownloadPipelineTransport {
            override fun setDurableEventObserver(observer: DownloadTransferEventObserver?) = Unit
            override fun publishLogicalEvent(event: DownloadTransferEvent) = Unit
            override fun cancelByDownloadUid(downloadUid: Int, onStopped: (Boolean) -> Unit) { calls += "cancel" }
            override fun makeRequest(request: DownloadTransferRequest): Int {
                // The cancel lands after the session check, before this transfer is under way.
                if (calls.isEmpty()) runtime.cancelByDownloadUid(request.downloadUid) {}
                calls += "start"
                return request.id
            }
        }
        // An inline executor makes the order of calls deterministic.
        runtime = DownloadPipelineRuntime(transport, executor = { it.run() })
        val unit = DownloadTransferUnit(-331, "https://media.example/v", File(transfers, "33/v").path, File(transfers, "33/v").path, emptyMap(), "v", "video")
        val plan = DownloadTransferPlan("merge", "video", File(transfers, "33/output.mp4").path, "mp4", listOf(unit))
        runtime.makeRequest(DownloadTransferRequest(unit.url, plan.outputPath, emptyMap(), 33, 33, 1, 0.0, 1.0, "plain", plan = plan))
        // The cancel that arrives mid-start is forwarded, the transfer still starts, and the
        // runtime then cancels it once more.
        assertEquals(listOf("cancel", "start", "cancel"), calls)
    }

    @Test
    fun pipelineFilesReplaceTheirOutputOnlyWhenTheNewFileIsComplete() {
        val dir = File(transfers, "50/.attempt-1").apply { mkdirs() }
        val (keyHex, ivHex) = "000102030405060708090a0b0c0d0e0f" to "0f0e0d0c0b0a09080706050403020100"
        val plain = ByteArray(1000) { (it % 251).toByte() }
        val encrypted = File(dir, ".encrypted-s").apply { writeBytes(aes(Cipher.ENCRYPT_MODE, keyHex, ivHex, plain)) }
        val output = File(dir, "s").apply { writeText("earlier") }
        val unit = DownloadTransferUnit(-1, "https://media.example/s", encrypted.path, output.path, emptyMap(), "s", "video", aes128 = DownloadTransferAes128("f".repeat(32), ivHex))

        // The wrong key fails, and "earlier" stays in the output because it is replaced only after
        // decryption completes.
        assertThrows(Exception::class.java) { DownloadPipelineFiles.decrypt(unit) }
        assertEquals("earlier", output.readText())
        DownloadPipelineFiles.decrypt(unit.copy(aes128 = DownloadTransferAes128(keyHex, ivHex)))
        assertTrue(output.readBytes().contentEquals(plain))
        assertFalse(encrypted.exists())

        val parts = (1..3).map { File(dir, "p$it").apply { writeText("$it") } }
        // Parts are joined in the given order, here reversed, which gives "321".
        DownloadPipelineFiles.concatAtomically(output, parts.map(File::getPath).reversed())
        assertEquals("321", output.readText())
        // A missing part throws and leaves the earlier output untouched.
        assertThrows(IllegalArgumentException::class.java) { DownloadPipelineFiles.concatAtomically(output, listOf(parts[0].path, File(dir, "missing").path)) }
        assertEquals("321", output.readText())
        assertThrows(IllegalArgumentException::class.java) { DownloadPipelineFiles.concatAtomically(output, emptyList()) }
    }

    @Test
    fun processorCommandsRunInFfmpegPerSegmentGroupTrimAndAction() {
        val dir = File(transfers, "60/.attempt-1").apply { mkdirs() }
        fun unit(path: String, type: String, fileUid: String = File(path).nameWithoutExtension) = DownloadTransferUnit(0, "https://media.example/", path, path, emptyMap(), fileUid, type)
        // Media before any init has none; an init of another track is ignored; an init with no media is dropped.
        val mixed = listOf(unit("m0", "video"), unit("vi1", "init", "video_init1"), unit("m1", "video"), unit("ai", "init", "audio_init"),
            unit("a1", "audio"), unit("m2", "video"), unit("vi2", "init", "video_init2"), unit("vi3", "init", "video_init3"), unit("m3", "video"))
        // Traced: m0 has no init before it; vi1 covers m1 and m2 and skips a1; vi2 is directly
        // replaced by vi3, which covers m3.
        assertEquals(listOf(DownloadSegmentGroup(null, listOf("m0")), DownloadSegmentGroup("vi1", listOf("m1", "m2")), DownloadSegmentGroup("vi3", listOf("m3"))),
            DownloadSegmentAssemblyPolicy.groups(mixed, "video"))
        assertEquals(listOf(DownloadSegmentGroup("ai", listOf("a1"))), DownloadSegmentAssemblyPolicy.groups(mixed, "audio"))

        // Two seconds cut into one-second fMP4 segments gives an init file and segments seg0 and
        // seg1.
        runTool("ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=64x48:rate=10", "-pix_fmt", "yuv420p", "-g", "10",
            "-f", "hls", "-hls_time", "1", "-hls_segment_type", "fmp4", "-hls_fmp4_init_filename", "video_init.mp4",
            "-hls_segment_filename", File(dir, "seg%d.m4s").path, File(dir, "index.m3u8").path)
        val segments = listOf(unit(File(dir, "video_init.mp4").path, "init")) + (0..1).map { unit(File(dir, "seg$it.m4s").path, "video") }
        val joined = DownloadTransferPlan("segments", "hls", File(dir, "processed/output.mp4").path, "mp4", segments)
        assertEquals(Result.success(joined.outputPath), process(60, joined))
        // The two segments joined after the init should last about 2 seconds.
        assertEquals(2.0, probe(File(joined.outputPath), "format=duration").toDouble(), 0.2)

        val source = ffmpeg(File(dir, "local_in"), "testsrc=duration=3:size=64x48:rate=10", "-f", "lavfi", "-i", "sine=duration=3", "-shortest", "-f", "mp4", "-pix_fmt", "yuv420p")
        // Audio muxed into the video is kept beside the subtitles, merged or joined from segments.
        val subtitles = File(dir, "s").apply { writeText("WEBVTT\n\n00:00.000 --> 00:01.000\nhello\n") }
        val merged = DownloadTransferPlan("merge", "video", File(dir, "processed/merged.mp4").path, "mp4", listOf(unit(source.path, "video"), unit(subtitles.path, "subs")))
        for (plan in listOf(merged, merged.copy(actionType = "segments", outputPath = File(dir, "processed/joined.mp4").path))) {
            assertEquals(Result.success(plan.outputPath), process(64, plan))
            assertEquals("video\naudio\nsubtitle", probe(File(plan.outputPath), "stream=codec_type"))
        }
        // An audio trim with fades re-encodes the audio alone.
        val trim = DownloadTransferPlan("trim", "audio", File(dir, "processed/output.mp3").path, "mp3", listOf(unit(source.path, "audio")),
            DownloadLocalProcessing(0.5, 1.0, fadeIn = true, fadeOut = true, convert = false))
        assertEquals(Result.success(trim.outputPath), process(61, trim))
        assertEquals("audio", probe(File(trim.outputPath), "stream=codec_type"))
        assertEquals(1.0, probe(File(trim.outputPath), "format=duration").toDouble(), 0.2)
        val convert = trim.copy(actionType = "convert", outputPath = File(dir, "processed/converted.mp3").path, localProcessing = null)
        assertEquals(Result.success(convert.outputPath), process(62, convert))
        assertEquals("audio", probe(File(convert.outputPath), "stream=codec_type"))
        // An action outside the known set comes back as a failed result, not as a thrown
        // exception.
        assertTrue(process(63, trim.copy(actionType = "remux")).exceptionOrNull()!!.message!!.contains("Unsupported processing action"))
    }

    /**
     * Runs `processPlan` and waits up to 30 seconds for its callback; if none arrives the test
     * fails.
     */
    private fun process(uid: Int, plan: DownloadTransferPlan): Result<String> {
        var result: Result<String>? = null
        app.downloadPipelineRuntime.processPlan(uid, plan) { result = it }
        assertTrue(host.idleUntil(30_000) { result != null })
        return result!!
    }

    /**
     * Non-direct task ids are negative and derived from uid and index: uid 2, index 1 gives 2 ×
     * 1009 + 1 = 2019, so the id is -2020. The modulo keeps ids between -1 and -2,147,483,646.
     */
    private fun unit(uid: String, index: Int, type: String, fileUid: String, direct: Boolean = false): JSONObject = JSONObject()
        .put("taskId", (if (direct) uid.toLong() else -((uid.toLong() * 1009 + index) % 2_147_483_646 + 1)).toString())
        .put("url", "https://media.example/$uid/$fileUid").put("fileUid", fileUid).put("type", type)
        .put("transferPath", File(transfers, "$uid/.attempt-1/$fileUid").path)

    /**
     * Adds the auth block and swaps the last path segment, so ".../6/.attempt-1/v0" becomes
     * ".../6/.attempt-1/.encrypted-v0".
     */
    private fun encrypted(unit: JSONObject, auth: JSONObject) =
        unit.put("auth", auth).put("transferPath", unit.getString("transferPath").replaceAfterLast('/', ".encrypted-${unit.getString("fileUid")}"))

    /**
     * Writes a row owned by "android" with fileName "name". A processing row is written as
     * downloading with stop reason "processing", and createdAt is the uid.
     */
    private fun insert(uid: String, action: String, fileType: String, vararg units: JSONObject, fileExt: String = "mp4", processing: Boolean = false, attempt: Int = 1, destination: String = "media-store") =
        host.sql(
            "INSERT INTO downloads (downloadUid, executionOwner, status, nativeAttempt, nativeStopReason, actionType, fileType, urls, fileName, fileExt, destinationKind, createdAt) " +
                "VALUES (?, 'android', ?, ?, ?, ?, ?, ?, 'name', ?, ?, ?)",
            uid, if (processing) "downloading" else "pending", attempt, if (processing) "processing" else "", action, fileType,
            JSONArray(units.toList()).toString(), fileExt, destination, uid.toLong(),
        )

    /**
     * Parses key and IV with the same `DownloadAes128Policy.parseHex` the app uses, so the test
     * data follows the app's own hex rules.
     */
    private fun aes(mode: Int, keyHex: String, ivHex: String, bytes: ByteArray): ByteArray = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
        init(mode, SecretKeySpec(DownloadAes128Policy.parseHex(keyHex, "key"), "AES"), IvParameterSpec(DownloadAes128Policy.parseHex(ivHex, "iv")))
        doFinal(bytes)
    }
}

/*
 * Tests the app's device-facing React Native modules on Robolectric: file operations, bounded text
 * reading, share and launcher-shortcut hand-off, and network and battery diagnostics. Each test
 * gets a module from the shared host and calls it through `host.settle`, which turns the callback
 * or promise answer into a value or an error code the test can check. File tests work inside one
 * cache folder. Real media comes from the `ffmpeg` helper, and MediaStore rows are inserted
 * through the app's content resolver so lookups run against real rows.
 */
package com.fenrolor.app

import android.content.ContentValues
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.PowerManager
import android.provider.MediaStore
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.WritableNativeArray
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class DeviceModulesTest : HostTest() {
    /**
     * Created on first use under the app cache, so every file test writes into the same `fileops`
     * folder.
     */
    private val work by lazy { File(app.cacheDir, "fileops").apply { mkdirs() } }

    /**
     * Builds the JS-side array `concatFiles` expects, keeping argument order and any repeated
     * file.
     */
    private fun paths(vararg files: File) = WritableNativeArray().apply { files.forEach { pushString(it.path) } }

    @Test
    fun fileOpsCopiesReadsLooksUpInspectsConcatenatesAndDecrypts() {
        // The storage fakes go in before any MediaStore insert below, so the module and the
        // inserts see the same provider.
        StorageFakes.install(app)
        val files = host.module<FileOpsModule>()
        val source = File(work, "source.bin").apply { writeText("0123456789") }
        val out = File(work, "out")
        // The requested name " ..clip.mp4. " comes back as "clip.mp4", so leading spaces and dots
        // and trailing dots and spaces are stripped before the copy.
        assertEquals(File(out, "clip.mp4").path, host.settle { files.copyFileSequential(source.path, out.path, " ..clip.mp4. ", it) }.value)
        // A second copy under a name already taken gets " (2)" before the extension, and the first
        // file is left in place.
        assertEquals(File(out, "clip (2).mp4").path, host.settle { files.copyFileSequential(source.path, out.path, "clip.mp4", it) }.value)
        assertEquals("0123456789", File(out, "clip (2).mp4").readText())

        val cookies = File(work, "cookies.txt").apply { writeText(".a.test\tTRUE\t/\tFALSE\t0\tsid\t1\n") }
        assertEquals(cookies.readText(), host.settle { files.readCookieFile(Uri.fromFile(cookies).toString(), it) }.value)
        val resolver = app.contentResolver
        val shared = resolver.insert(
            MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "cookies.txt") },
        )!!
        resolver.openOutputStream(shared)!!.use { it.write("sid=2".toByteArray()) }
        assertEquals("sid=2", host.settle { files.readCookieFile(shared.toString(), it) }.value)

        val song = resolver.insert(
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "song.mp3")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/Mixes")
            },
        )
        // "Mixes" matches the row's relative path "Music/Mixes" by its last folder. Only the
        // "Audio" kind finds it, because the row lives in the audio collection.
        assertEquals(song.toString(), host.settle { files.findMediaStoreUri("song.mp3", "Audio", "Mixes", it) }.value)
        assertNull(host.settle { files.findMediaStoreUri("song.mp3", "Video", "Mixes", it) }.value)
        assertNull(host.settle { files.findMediaStoreUri("song.mp3", "Image", "Mixes", it) }.value)

        // recognizedMedia / invalidPayload / looksLikeHtml / challengeMarkup, as the transfer engine reports them.
        fun inspect(file: File, type: String?) = (host.settle { files.inspectMediaFile(file.path, type, it) }.value as JSONObject)
            .let { listOf(it["recognizedMedia"], it["invalidPayload"], it["looksLikeHtml"], it["challengeMarkup"]) }
        // Real containers made by ffmpeg, so recognition rests on file contents and not on the
        // name; the mp4 case passes a null type.
        val mp4 = ffmpeg(File(work, "a.mp4"), "testsrc=duration=0.3:size=32x32:rate=5", "-pix_fmt", "yuv420p")
        val mp3 = ffmpeg(File(work, "a.mp3"), "sine=duration=0.3")
        // The byte-order mark and leading spaces must not hide the doctype, so this still counts
        // as HTML.
        val page = File(work, "page.bin").apply { writeText("\uFEFF  <!DOCTYPE html><html><body>Gone</body></html>") }
        val challenge = File(work, "c.bin").apply { writeText("<html><head><title>Just a moment...</title></head></html>") }
        val text = File(work, "t.bin").apply { writeText("hello") }
        assertEquals(listOf(true, false, false, false), inspect(mp4, null))
        assertEquals(listOf(true, false, false, false), inspect(mp3, "audio/mpeg"))
        assertEquals(listOf(false, true, true, false), inspect(page, ""))
        assertEquals(listOf(false, true, true, true), inspect(challenge, null))
        // The same "hello" file is flagged as an invalid HTML payload when the server type says
        // text/html, and passes clean under text/plain.
        assertEquals(listOf(false, true, true, false), inspect(text, "text/html; charset=utf-8"))
        assertEquals(listOf(false, false, false, false), inspect(text, "text/plain"))

        val joined = File(work, "joined/all.ts")
        // Parts are joined in list order, including the repeated source, and the missing "joined"
        // folder is created.
        assertEquals(joined.path, host.settle { files.concatFiles(joined.path, paths(source, cookies, source), it) }.value)
        assertEquals("0123456789" + cookies.readText() + "0123456789", joined.readText())

        val key = "000102030405060708090a0b0c0d0e0f"
        val iv = "F0E0D0C0B0A090807060504030201000"
        // 70,000 is an exact multiple of 16, so PKCS5 adds a full padding block and the ciphertext
        // is 70,016 bytes.
        val plain = ByteArray(70_000) { (it * 7).toByte() }
        val encrypted = File(work, "enc.bin").apply {
            writeBytes(Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(hex(key), "AES"), IvParameterSpec(hex(iv)))
            }.doFinal(plain))
        }
        val decrypted = File(work, "dec/plain.bin")
        // The key has surrounding spaces and the IV is upper case, so both must be trimmed and
        // read case-insensitively.
        assertEquals(decrypted.path, host.settle { files.decryptAes128Cbc(encrypted.path, decrypted.path, " $key ", iv, it) }.value)
        assertTrue(plain.contentEquals(decrypted.readBytes()))
    }

    @Test
    fun fileOpsRejectsMissingSourcesBadKeysOversizedCookiesAndForeignSchemes() {
        val files = host.module<FileOpsModule>()
        val small = File(work, "s.bin").apply { writeText("abc") }
        assertEquals("COPY_ERROR", host.settle { files.copyFileSequential(File(work, "none").path, work.path, "a", it) }.code)

        // Exactly 2 × 1024 × 1024 = 2,097,152 bytes is still accepted; the single byte appended
        // below pushes it over the limit.
        val limit = File(work, "limit.txt").apply { writeBytes(ByteArray(2 * 1024 * 1024) { 'a'.code.toByte() }) }
        assertEquals(2 * 1024 * 1024, (host.settle { files.readCookieFile(Uri.fromFile(limit).toString(), it) }.value as String).length)
        limit.appendText("b")
        assertEquals("COOKIE_FILE_TOO_LARGE", host.settle { files.readCookieFile(Uri.fromFile(limit).toString(), it) }.code)
        assertEquals("COOKIE_FILE_READ_FAILED", host.settle { files.readCookieFile(small.path, it) }.code)
        assertEquals("COOKIE_FILE_READ_FAILED", host.settle { files.readCookieFile("file:///no/such/cookies.txt", it) }.code)

        // A file that vanished before inspection answers JS instead of throwing on the bridge.
        assertEquals("INSPECT_ERROR", host.settle { files.inspectMediaFile(File(work, "gone.mp4").path, null, it) }.code)

        val joined = File(work, "j.bin")
        val empty = File(work, "empty2").apply { createNewFile() }
        // The empty second part fails the join; the assertion after it shows the bytes of the
        // first part stay in the output file.
        assertEquals("CONCAT_ERROR", host.settle { files.concatFiles(joined.path, paths(small, empty), it) }.code)
        assertEquals("abc", joined.readText())

        val iv = "00".repeat(16)
        for (key in listOf("00".repeat(15), "0g".repeat(16))) {
            // A 15-byte key and a key with a non-hex digit both fail. The key is the assertion
            // message, so a failure shows which case broke.
            assertEquals(key, "DECRYPT_ERROR", host.settle { files.decryptAes128Cbc(small.path, File(work, "d").path, key, iv, it) }.code)
        }
        // A wrong key fails at the padding check.
        assertEquals("DECRYPT_ERROR", host.settle { files.decryptAes128Cbc(small.path, File(work, "d").path, iv, iv, it) }.code)
    }

    @Test
    fun boundedTextReaderCountsBytesNotCharactersAndSurvivesZeroReads() {
        val euro = "€".repeat(3000) // 9000 bytes, so a character spans the 8192-byte buffer edge
        // The limit counts UTF-8 bytes: 3,000 euro signs at 3 bytes each is exactly 9,000, so a
        // limit of 9,000 passes and 8,999 throws.
        assertEquals(euro, BoundedTextReader.read(ByteArrayInputStream(euro.toByteArray()), 9000))
        assertTooLarge { BoundedTextReader.read(ByteArrayInputStream(euro.toByteArray()), 8999) }
        // With a zero limit an empty stream still reads as "", but even one byte is too large.
        assertEquals("", BoundedTextReader.read(ByteArrayInputStream(ByteArray(0)), 0))
        assertTooLarge { BoundedTextReader.read(ByteArrayInputStream(byteArrayOf(65)), 0) }
        // A stream that answers every bulk read with zero bytes is read one byte at a time.
        val stingy = object : InputStream() {
            val bytes = "xyz".toByteArray().iterator()
            override fun read() = if (bytes.hasNext()) bytes.next().toInt() else -1
            override fun read(b: ByteArray, off: Int, len: Int) = 0
        }
        // Three bytes against a limit of 3 must come back whole, even though every bulk read
        // returns 0.
        assertEquals("xyz", BoundedTextReader.read(stingy, 3))
    }

    /**
     * Passes only when the block throws `TooLarge`; a normal return yields a null exception and
     * fails.
     */
    private fun assertTooLarge(block: () -> Unit) {
        assertTrue(runCatching(block).exceptionOrNull() is BoundedTextReader.TooLarge)
    }

    @Test
    fun shareMenuReadsAndClearsSharedTextAndHandsLauncherShortcutsToJs() {
        val share = host.module<ShareMenuModule>()
        val answers = mutableListOf<Any?>()
        // Records the single argument of each callback call, in order, for the final check.
        val callback = Callback { answers += it.single() }
        share.getSharedText(callback)
        share.consumeLauncherShortcut(callback)
        val shared = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://a.test/v")
        // Confirms the manifest routes a plain-text ACTION_SEND to MainActivity before the
        // activity is built with it.
        assertEquals(listOf(MainActivity::class.java.name), app.packageManager.queryIntentActivities(shared, 0).map { it.activityInfo.name })
        val controller = Robolectric.buildActivity(MainActivity::class.java, shared).setup()
        controller.windowFocusChanged(true)
        share.getSharedText(callback)
        share.clearSharedText()
        // Reads before the activity exist, after it starts, and after clearing give "", "", the
        // URL, then "".
        share.getSharedText(callback)

        controller.newIntent(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://a.test")))
        // A plain VIEW intent raises no event for JS.
        assertTrue(host.events.isEmpty())
        // A notification's tap opens the launcher activity with the shortcut's target.
        val tap = shadowOf(DownloadNotificationIntents.openApp(app, "downloads")).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        controller.newIntent(tap)
        // The shortcut event carries no payload; JS has to fetch the target with
        // `consumeLauncherShortcut`.
        assertEquals(listOf("LauncherShortcut" to null), host.events.toList())
        share.consumeLauncherShortcut(callback)
        share.consumeLauncherShortcut(callback)
        // "downloads" is handed out once; the second consume gets "", so each shortcut is
        // delivered a single time.
        assertEquals(listOf("", "", "https://a.test/v", "", "downloads", ""), answers)
    }

    @Test
    fun supportDiagnosticsReportsTransportAndBatteryExemption() {
        val diagnostics = host.module<SupportDiagnosticsModule>()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java)!!)
        val network = app.getSystemService(ConnectivityManager::class.java)!!.activeNetwork
        // Replaces the active network's capabilities with exactly the given transports; called
        // with none, it leaves the earlier capabilities in place.
        fun type(vararg transports: Int): Any? {
            if (transports.isNotEmpty()) {
                connectivity.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also { capabilities ->
                    transports.forEach { shadowOf(capabilities).addTransportType(it) }
                })
            }
            return host.settle { diagnostics.getNetworkType(it) }.value
        }
        // When both Wi-Fi and VPN are present the answer is "vpn", so VPN is checked ahead of the
        // physical transport.
        assertEquals("vpn", type(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN))
        assertEquals("wifi", type(NetworkCapabilities.TRANSPORT_WIFI))
        assertEquals("cellular", type(NetworkCapabilities.TRANSPORT_CELLULAR))
        assertEquals("other", type(NetworkCapabilities.TRANSPORT_BLUETOOTH))
        connectivity.setDefaultNetworkActive(false)
        // The last capabilities (Bluetooth) remain set, so "none" here comes from the default
        // network being inactive.
        assertEquals("none", type())

        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        assertEquals(false, host.settle { diagnostics.isIgnoringBatteryOptimizations(it) }.value)
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        // The exemption is read for the app's own package name: false by default, true once the
        // shadow grants it.
        assertEquals(true, host.settle { diagnostics.isIgnoringBatteryOptimizations(it) }.value)
    }

    /**
     * Decodes exactly 16 bytes from the first 32 hex characters, two per byte, in either case;
     * "F0" gives 240, stored as -16.
     */
    private fun hex(value: String) = ByteArray(16) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

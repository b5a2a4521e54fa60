/*
 * Tests StorageDestinationModule against installed storage fakes and the policy objects behind it.
 * Each module call settles a JsPromise through host.settle, and the test then checks either the
 * resolved value or the rejection code. The MediaStore test follows one item from volume listing
 * through publication, finalization, reading, rewriting and deletion, then cleans up pending
 * items. The folder-tree test covers the picker, publishing, opening, sharing and releasing the
 * grant. The remaining tests check refusal codes, then name, folder and subtitle rules,
 * pending-item cleanup and capacity reservations as pure functions.
 */
package com.fenrolor.app

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StorageDestinationTest : HostTest() {
    /**
     * Lazy, so the fakes are installed once, on first use, before the module is obtained.
     */
    private val storage by lazy { StorageFakes.install(app); host.module<StorageDestinationModule>() }
    /**
     * Ten bytes, which is why sizes and byte counts below expect 10.0.
     */
    private val source by lazy { File(app.cacheDir, "transfers/clip.bin").apply { parentFile!!.mkdirs(); writeText("0123456789") } }
    /**
     * The ".." in relativeFolder is dropped on publication, giving Clips/Saved under the Movies
     * root.
     */
    private val mediaStore = WritableNativeMap().apply { putString("kind", "media-store"); putString("relativeFolder", "Clips/../Saved") }

    /**
     * A tree document URI on the primary volume of the faked documents provider.
     */
    private fun tree(path: String) = DocumentsContract.buildTreeDocumentUri(StorageFakes.DOCUMENTS, "primary:$path")

    private fun treeDestination(uri: Uri) = WritableNativeMap().apply { putString("kind", "saf-tree"); putString("treeUri", uri.toString()) }

    private fun list(vararg values: String) = WritableNativeArray().apply { values.forEach { pushString(it) } }

    /**
     * Creates the folder behind the tree, starts a pick and answers it with a read/write grant.
     * The returned promise has already settled with the picked destination. An activity must exist
     * first, or the pick is refused.
     */
    private fun pickedTree(activity: Activity, path: String): JsPromise {
        File(app.cacheDir, "docs/$path").mkdirs()
        val picked = JsPromise()
        storage.pickTree(null, picked)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        val grant = Intent().setData(tree(path)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, grant)
        return picked
    }

    @Test
    fun mediaStorePublicationIsListedValidatedPublishedFinalizedReadRewrittenAndDeleted() {
        // The fakes expose exactly one volume.
        val volumes = host.settle { storage.listMediaStoreVolumes(it) }.value as JSONArray
        assertEquals(1, volumes.length())
        val volume = volumes.getJSONObject(0)
        assertEquals(listOf("external_primary", "Phone", true, false, true), listOf("volumeName", "displayName", "primary", "removable", "mounted").map(volume::get))
        assertTrue(volume.getDouble("freeBytes") > 0)
        // workspacePath is the app's external files directory.
        val ready = host.settle { storage.validateDestination(mediaStore, it) }.value as JSONObject
        assertEquals(listOf("ready", "external_primary", app.getExternalFilesDir(null)!!.path), listOf(ready["status"], ready["volumeName"], ready["workspacePath"]))

        // "..clip.mp4" is published as clip.mp4 under Movies/Clips/Saved/. The item stays pending
        // until finalizePublication is called.
        val published = host.settle { storage.publishFile(source.path, "..clip.mp4", "video/mp4", "video", mediaStore, it) }.value as JSONObject
        val uri = published.getString("uri")
        assertTrue(uri, uri.startsWith("content://media/external_primary/video/media/"))
        assertEquals(listOf("clip.mp4", "Movies/Clips/Saved/", true, 10.0), listOf("displayName", "relativePath", "requiresFinalization", "bytesWritten").map(published::get))
        val again = host.settle { storage.publishFile("file://" + source.path, "clip.mp4", "", "video", mediaStore, it) }.value as JSONObject
        assertEquals("clip (2).mp4", again["displayName"])
        // Finalizing twice returns true both times.
        assertEquals(true, host.settle { storage.finalizePublication(uri, 10.0, it) }.value)
        assertEquals(true, host.settle { storage.finalizePublication(uri, 10.0, it) }.value)

        val info = host.settle { storage.assetInfo(uri, it) }.value as JSONObject
        // location joins the volume's display name with the relative path and the file name.
        assertEquals(listOf(true, 10.0, "clip.mp4", "Phone/Movies/Clips/Saved/clip.mp4"), listOf("exists", "size", "displayName", "location").map(info::get))
        val copy = File(app.cacheDir, "copies/c.bin")
        assertEquals(10.0, (host.settle { storage.copyAssetToFile(uri, copy.path, it) }.value as JSONObject)["bytesCopied"])
        assertEquals("0123456789", copy.readText())
        copy.writeText("abc")
        // overwriteAsset resolves with the new byte count, 3 for "abc".
        assertEquals(3.0, host.settle { storage.overwriteAsset(uri, copy.path, it) }.value)
        app.contentResolver.openInputStream(Uri.parse(uri))!!.use { assertEquals("abc", it.readBytes().decodeToString()) }
        assertEquals(true, host.settle { storage.deleteAsset(uri, it) }.value)
        assertEquals(false, (host.settle { storage.assetInfo(uri, it) }.value as JSONObject)["exists"])

        // An abandoned pending item of this app is removed unless the database still refers to it.
        val resolver = app.contentResolver
        val pendingUri = again.getString("uri")
        // Backdates the second item, which was never finalized, so it counts as abandoned.
        resolver.update(MediaStore.setIncludePending(Uri.parse(pendingUri)), ContentValues().apply { put("date_added", 1000) }, null, null)
        // Adds two more backdated pending items: one owned by this package and listed below as
        // referenced, and one owned by another package.
        val (referenced, foreign) = listOf("com.fenrolor.app", "other.app").map { owner ->
            resolver.insert(MediaStore.Downloads.getContentUri("external_primary"), ContentValues().apply { put("is_pending", 1) })!!.also {
                resolver.update(MediaStore.setIncludePending(it), ContentValues().apply { put("date_added", 1000); put("owner_package_name", owner) }, null, null)
            }
        }
        // Blank and empty entries in the reference list are passed along too. Only the
        // unreferenced item of this app is removed, so the count is 1.
        val removed = host.settle { storage.reconcilePendingMediaStore(list(referenced.toString(), " ", ""), it) }.value as JSONObject
        assertEquals(1, removed["removed"])
        fun exists(uri: Any) = (host.settle { storage.assetInfo(uri.toString(), it) }.value as JSONObject)["exists"]
        assertEquals(listOf(false, true, true), listOf(exists(pendingUri), exists(referenced), exists(foreign)))

        assertEquals("INVALID_DESTINATION", host.settle { storage.validateDestination(WritableNativeMap(), it) }.code)
    }

    @Test
    fun folderTreeIsPickedValidatedPublishedOpenedSharedAndReleased() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val picked = pickedTree(activity, "Movies")
        // The picked destination's displayName is the tree's folder name, Movies.
        assertEquals(listOf("saf-tree", tree("Movies").toString(), "Movies"), listOf("kind", "treeUri", "displayName").map((picked.value as JSONObject)::get))
        val destination = treeDestination(tree("Movies"))
        val ready = host.settle { storage.validateDestination(destination, it) }.value as JSONObject
        assertEquals(listOf("ready", "Movies", false), listOf(ready["status"], ready["displayName"], ready["removable"]))

        val first = host.settle { storage.publishFile(source.path, "clip.mp4", "video/mp4", "video", destination, it) }.value as JSONObject
        val second = host.settle { storage.publishFile(source.path, "clip.mp4", "video/mp4", "video", destination, it) }.value as JSONObject
        assertEquals(listOf("clip.mp4", "clip (2).mp4"), listOf(first["displayName"], second["displayName"]))
        // Both publications land as real files in the folder behind the tree.
        assertEquals(setOf("clip.mp4", "clip (2).mp4"), File(app.cacheDir, "docs/Movies").list()!!.toSet())
        val uri = first.getString("uri")
        assertEquals(listOf(true, 10.0, "clip.mp4"), (host.settle { storage.assetInfo(uri, it) }.value as JSONObject).let { listOf(it["exists"], it["size"], it["displayName"]) })

        assertEquals(true, host.settle { storage.openAsset(uri, "", it) }.value)
        val view = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_VIEW, Uri.parse(uri), "*/*"), listOf(view.action, view.data, view.type))
        assertEquals(true, host.settle { storage.shareAssets(list(uri, second.getString("uri")), "video/mp4", it) }.value)
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND_MULTIPLE, 2), listOf(send.action, send.clipData!!.itemCount))
        assertEquals("LEGACY_PATH_REQUIRED", host.settle { storage.shareAssets(list(uri, "file:///a.mp4"), "", it) }.code)
        assertEquals("NO_ASSETS", host.settle { storage.shareAssets(list(), "", it) }.code)

        assertEquals(true, host.settle { storage.deleteAsset(second.getString("uri"), it) }.value)
        assertEquals(setOf("clip.mp4"), File(app.cacheDir, "docs/Movies").list()!!.toSet())
        assertEquals(true, host.settle { storage.releaseTreePermission(tree("Movies").toString(), it) }.value)
        // Once the grant is released, validating the same destination reports PERMISSION_REVOKED.
        assertEquals("PERMISSION_REVOKED", host.settle { storage.validateDestination(destination, it) }.code)
    }

    @Test
    fun pickerAndPublicationRefuseWhatTheyCannotServe() {
        // No activity exists yet, so both the picker and opening an asset are refused.
        assertEquals("NO_ACTIVITY", host.settle { storage.pickTree(null, it) }.code)
        assertEquals("NO_ACTIVITY", host.settle { storage.openAsset("content://media/x", "", it) }.code)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val open = JsPromise()
        // While this pick stays open, a second pick is refused with PICKER_BUSY.
        storage.pickTree("not a tree", open)
        assertEquals("PICKER_BUSY", host.settle { storage.pickTree(null, it) }.code)
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        // Cancelling resolves the open pick with null and no error code.
        assertTrue(open.settled && open.value == null && open.code == null)

        // A folder without write access, and a tree on an unknown volume.
        pickedTree(activity, "ReadOnly")
        assertEquals("READ_ONLY", host.settle { storage.validateDestination(treeDestination(tree("ReadOnly")), it) }.code)
        val foreign = DocumentsContract.buildTreeDocumentUri(StorageFakes.DOCUMENTS, "1234-abcd:Movies")
        app.contentResolver.takePersistableUriPermission(foreign, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Volume 1234-abcd is unknown to the fakes, for tree destinations and MediaStore
        // destinations alike.
        assertEquals("MISSING_VOLUME", host.settle { storage.validateDestination(treeDestination(foreign), it) }.code)
        val card = WritableNativeMap().apply { putString("kind", "media-store"); putString("volumeName", "1234-abcd") }
        assertEquals("MISSING_VOLUME", host.settle { storage.validateDestination(card, it) }.code)

        assertEquals("SOURCE_MISSING", host.settle { storage.publishFile(File(app.cacheDir, "none").path, "a.mp4", "", "video", mediaStore, it) }.code)
        assertEquals("SOURCE_MISSING", host.settle { storage.overwriteAsset("content://media/x", File(app.cacheDir, "none").path, it) }.code)
        assertEquals("INVALID_DESTINATION", host.settle { storage.finalizePublication(Uri.fromFile(source).toString(), 10.0, it) }.code)
        // A "download" with a text/vtt MIME type counts as a subtitle. It goes to the Movies root,
        // but in the file collection rather than the video one.
        val published = host.settle { storage.publishFile(source.path, "a.vtt", "text/vtt", "download", mediaStore, it) }.value as JSONObject
        assertEquals("Movies/Clips/Saved/", published["relativePath"])
        assertTrue(published.getString("uri").startsWith("content://media/external_primary/file/"))
        // Both 11 and 0 differ from the 10 bytes written.
        assertEquals("BYTE_COUNT_MISMATCH", host.settle { storage.finalizePublication(published.getString("uri"), 11.0, it) }.code)
        assertEquals("BYTE_COUNT_MISMATCH", host.settle { storage.finalizePublication(published.getString("uri"), 0.0, it) }.code)
        assertEquals("LEGACY_PATH_REQUIRED", host.settle { storage.openAsset(Uri.fromFile(source).toString(), "", it) }.code)
    }

    @Test
    fun namesFoldersAndMediaRootsAreSanitizedAndCollisionsNumbered() = with(StorageDestinationPolicy) {
        // Folder segments are trimmed, "." and ".." segments dropped, and backslashes treated as
        // separators. A name like "...x" is kept as is, and null yields "".
        assertEquals(listOf("a/b/c", "...x", ""), listOf(sanitizeFolder(" a /../b\\..\\ c /./"), sanitizeFolder("...x"), sanitizeFolder(null)))
        // Spaces, outer dots and NUL characters are stripped, and path separators become "_". If
        // nothing is left, the name is "download".
        assertEquals(listOf("clip.mp4", "a_b_c", "download"), listOf(sanitizeDisplayName(" ..clip.mp4.\u0000. "), sanitizeDisplayName("a/b\\c"), sanitizeDisplayName(" . ")))
        // Cut to 180 characters, the name still ends without a dot.
        assertEquals("x".repeat(179), sanitizeDisplayName("x".repeat(179) + ".mp4"))

        // Counter 1 leaves the name unchanged. Only the last dot segment counts as the extension,
        // and a name starting with a dot has none.
        assertEquals(listOf("a.mp4", "a.tar (3).gz", ".env (2)"), listOf(collisionName("a.mp4", 1), collisionName("a.tar.gz", 3), collisionName(".env", 2)))
        // 176 x's plus ".mp4" is 180 characters. Adding " (2)" would exceed the 180 cap, so the
        // stem loses 4 characters: 172 + 4 + 4 = 180.
        assertEquals("x".repeat(172) + " (2).mp4", collisionName("x".repeat(176) + ".mp4", 2))
        // Trimmed to 240 UTF-8 bytes without splitting a surrogate pair.
        assertEquals("a" + "\uD83D\uDE00".repeat(57) + " (2).mp4", collisionName("a" + "\uD83D\uDE00".repeat(80) + ".mp4", 2))
        // Text after an early dot too long to keep beside the counter is cut as part of the stem.
        assertEquals("a." + "\u00e9".repeat(117) + " (2)", collisionName("a." + "\u00e9".repeat(170), 2))

        // MIME parameters and letter case are ignored. A "video" type is never treated as a
        // subtitle, and text/plain is not a subtitle MIME type.
        assertTrue(isSubtitleDownload("download", "text/VTT; charset=utf-8"))
        for (mime in listOf("application/x-subrip", "text/x-ssa", "application/ttml+xml")) assertTrue(isSubtitleDownload("", mime))
        assertFalse(isSubtitleDownload("video", "text/vtt"))
        assertFalse(isSubtitleDownload("download", "text/plain"))
        // Subtitles go to Movies, and type matching ignores case. An audio type takes precedence
        // over a subtitle MIME type, and an empty type falls back to Download.
        assertEquals(
            listOf("Movies", "Movies", "Music", "Download"),
            listOf(mediaRoot("subtitle", "text/vtt"), mediaRoot("VIDEO"), mediaRoot("audio", "text/vtt"), mediaRoot("")),
        )
    }

    @Test
    fun pendingCleanupAndCapacityReservationKeepTheirBounds() {
        // Removal is expected only for a positive first value below the second, and only when the
        // third argument is false.
        assertTrue(MediaStorePendingCleanupPolicy.shouldRemove(99, 100, false))
        assertFalse(MediaStorePendingCleanupPolicy.shouldRemove(100, 100, false))
        assertFalse(MediaStorePendingCleanupPolicy.shouldRemove(99, 100, true))
        assertFalse(MediaStorePendingCleanupPolicy.shouldRemove(0, 100, false))

        val capacity = DownloadPublicationCapacity(safetyMarginBytes = 100)
        val volume = StorageDestinationValidation("Phone", freeBytes = 1_100, totalBytes = 5_000, capacityScope = "volume:a")
        fun code(block: () -> Unit) = (runCatching(block).exceptionOrNull() as? StorageBackendException)?.code
        // Inside one reservation the same scope has only what is left over.
        capacity.withReservation(volume, 600) {
            assertEquals("ENOSPC", code { capacity.withReservation(volume, 401) {} })
            assertNull(code { capacity.withReservation(volume, 400) {} })
            // Reservations are counted per capacityScope, so volume:b is unaffected.
            assertNull(code { capacity.withReservation(volume.copy(capacityScope = "volume:b"), 1_000) {} })
        }
        // The 600 is released when its block ends, so 1,000 fits again.
        assertNull(code { capacity.withReservation(volume, 1_000) {} })
        assertTrue(runCatching { capacity.withReservation(volume, 1_000) { error("failed") } }.isFailure)
        // The reservation is also released when the block throws.
        assertNull(code { capacity.withReservation(volume, 1_000) {} })
        // With 50 bytes free, the space is already below the 100 margin.
        assertEquals("ENOSPC", code { capacity.withReservation(volume.copy(freeBytes = 50), 1) {} })
        // When free space is unknown, no limit is checked and the block's result is returned.
        assertEquals(7, capacity.withReservation(volume.copy(freeBytes = null), Long.MAX_VALUE) { 7 })
        // A reservation of zero bytes is rejected with IllegalArgumentException.
        assertTrue(runCatching { capacity.withReservation(volume, 0) {} }.exceptionOrNull() is IllegalArgumentException)
    }
}

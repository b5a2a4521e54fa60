/*
 * Exposes Android storage work to React Native JavaScript: listing MediaStore volumes, letting the
 * user pick a Storage Access Framework folder and keeping access to it, checking and publishing to
 * a stored destination, and reading, overwriting, deleting, opening or sharing finished assets.
 * Most methods pass their work to runAsync, which runs it on one background thread, so jobs run
 * one at a time in the order they arrive and each settles its promise through reject's error-code
 * mapping. The folder picker works differently: pickTree parks its promise in pickerPromise, and
 * the activity listener settles it when the system returns a result for PICK_TREE_REQUEST.
 * storedDestination turns destination maps from JavaScript into stored destination objects before
 * they reach the backend.
 */
package com.fenrolor.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StorageDestinationModule(
  private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {

  override fun getName(): String = "StorageDestinationModule"

  /**
   * There is only one worker thread, so a publish and a later delete can never overlap. invalidate
   * shuts the executor down.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  private val backend = StorageDestinationBackend(context)
  /**
   * Promise of the one folder picker that is open, or null when none is open. It is volatile
   * because pickTree, the activity result callback and invalidate all read and write it.
   */
  @Volatile private var pickerPromise: Promise? = null

  private val activityListener: ActivityEventListener = object : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
      // Results for other request codes are ignored. A result that arrives when no promise is
      // waiting is dropped, for example after invalidate has cleared it.
      if (requestCode != PICK_TREE_REQUEST) return
      val promise = pickerPromise ?: return
      // The promise is cleared before it is settled, so a new pickTree can start even if the
      // permission grant below throws.
      pickerPromise = null

      val treeUri = data?.data
      // When the user cancels, the promise resolves to null instead of rejecting, so JavaScript
      // sees "no folder chosen" rather than an error.
      if (resultCode != Activity.RESULT_OK || data == null || treeUri == null) {
        promise.resolve(null)
        return
      }

      try {
        // Only the read and write bits actually set on the result intent are persisted. Asking for
        // a bit that was not granted makes takePersistableUriPermission throw, which is rejected
        // as SAF_GRANT_FAILED.
        val flags = data.flags and (
          Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        context.contentResolver.takePersistableUriPermission(treeUri, flags)
        val result = Arguments.createMap().apply {
          putString("kind", "saf-tree")
          putString("treeUri", treeUri.toString())
          putString("displayName", queryDocumentName(treeUri) ?: "Selected folder")
        }
        promise.resolve(result)
      } catch (error: Exception) {
        promise.reject("SAF_GRANT_FAILED", error.message, error)
      }
    }
  }

  init {
    // The listener stays registered for the module's whole lifetime and is removed in invalidate.
    context.addActivityEventListener(activityListener)
  }

  override fun invalidate() {
    // A picker that is still open cannot report back after teardown, so its promise is rejected
    // here.
    pickerPromise?.reject("ACTIVITY_DESTROYED", "Folder picker was interrupted")
    pickerPromise = null
    context.removeActivityEventListener(activityListener)
    executor.shutdownNow()
    super.invalidate()
  }

  @ReactMethod
  fun listMediaStoreVolumes(promise: Promise) {
    runAsync(promise) {
      val items = Arguments.createArray()
      // getExternalVolumeNames needs Android Q. Before Q only the primary volume is reported, with
      // no StorageVolume, so its display name falls back to "Internal storage" and removable to
      // false.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        items.pushMap(volumeResult(PRIMARY_VOLUME, null, primary = true))
        return@runAsync items
      }

      // Primary volume first, the rest alphabetically.
      MediaStore.getExternalVolumeNames(context)
        .sortedWith(compareByDescending<String> { it == PRIMARY_VOLUME }.thenBy { it })
        .forEach { volumeName ->
          val storageVolume = findStorageVolume(volumeName)
          // Example ordering: names {"b2c3-0000", external_primary, "a1b2-0000"} become
          // external_primary, "a1b2-0000", "b2c3-0000". compareByDescending on the Boolean puts
          // true first.
          items.pushMap(
            volumeResult(
              volumeName = volumeName,
              storageVolume = storageVolume,
              primary = volumeName == PRIMARY_VOLUME,
            ),
          )
        }
      items
    }
  }

  @ReactMethod
  fun pickTree(initialTreeUri: String?, promise: Promise) {
    // Only one picker may be open at a time. Replacing the stored promise would leave the first
    // caller's promise unsettled forever.
    if (pickerPromise != null) {
      promise.reject("PICKER_BUSY", "Another folder picker is already open")
      return
    }

    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "A visible activity is required to choose a folder")
      return
    }

    // The promise is stored before the launch so the result callback can find it. It is reset
    // below if the launch throws.
    pickerPromise = promise
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
      addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION or
          Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
          Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
      )
      // EXTRA_INITIAL_URI needs API 26. A tree URI chosen earlier is turned into the document URI
      // of its root. A blank or unparseable value (caught by runCatching) falls back to the Movies
      // folder on primary external storage.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val initialUri = initialTreeUri
          ?.takeIf { it.isNotBlank() }
          ?.let {
            runCatching {
              val parsed = Uri.parse(it)
              DocumentsContract.buildDocumentUriUsingTree(
                parsed,
                DocumentsContract.getTreeDocumentId(parsed),
              )
            }.getOrNull()
          }
          ?: DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents",
            "primary:${Environment.DIRECTORY_MOVIES}",
          )
        putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri)
      }
    }

    try {
      activity.startActivityForResult(intent, PICK_TREE_REQUEST)
    } catch (error: Exception) {
      pickerPromise = null
      promise.reject("PICKER_OPEN_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun releaseTreePermission(treeUri: String, promise: Promise) {
    runAsync(promise) {
      val uri = Uri.parse(treeUri)
      val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
      // Releases both read and write grants on the tree that was persisted in the picker callback.
      context.contentResolver.releasePersistableUriPermission(uri, flags)
      true
    }
  }

  @ReactMethod
  fun validateDestination(destination: ReadableMap, promise: Promise) {
    runAsync(promise) {
      // A malformed destination map throws INVALID_DESTINATION here, and runAsync turns that into
      // a rejection with the same code.
      val stored = storedDestination(destination)
      val validation = backend.validate(stored)
      Arguments.createMap().apply {
        // This map is only built when backend.validate returns normally, so any failed check
        // reaches JavaScript as a rejection rather than as a different status.
        putString("status", "ready")
        putString("displayName", validation.displayName)
        putBoolean("removable", validation.removable)
        if (stored is StoredMediaStoreDestination) {
          // Uses the backend's resolved volume name when it has one, otherwise the volume name
          // that was requested.
          putString("volumeName", validation.volumeName ?: stored.volumeName)
        } else if (stored is StoredSafTreeDestination) {
          putString("treeUri", stored.treeUri)
        }
        // Byte counts travel as doubles because bridge maps have no long type. An explicit null
        // keeps the key present when the value is unknown, while workspacePath is left out
        // entirely.
        validation.freeBytes?.let { putDouble("freeBytes", it.toDouble()) } ?: putNull("freeBytes")
        validation.totalBytes?.let { putDouble("totalBytes", it.toDouble()) } ?: putNull("totalBytes")
        validation.workspacePath?.let { putString("workspacePath", it) }
      }
    }
  }

  @ReactMethod
  fun publishFile(
    sourcePath: String,
    displayName: String,
    mimeType: String,
    mediaKind: String,
    destination: ReadableMap,
    promise: Promise,
  ) {
    // A blank mimeType is inferred from displayName. For example, "clip.MP4" gives the extension
    // "mp4" and then MimeTypeMap's entry for it.
    runAsync(promise) {
      val result = backend.publish(
        source = File(normalizeFilePath(sourcePath)),
        displayName = displayName,
        mimeType = mimeType.ifBlank { inferMimeType(displayName) },
        mediaKind = mediaKind,
        destination = storedDestination(destination),
      )
      Arguments.createMap().apply {
        putString("uri", result.uri)
        putDouble("bytesWritten", result.bytesWritten.toDouble())
        putString("displayName", result.displayName)
        putString("volumeName", result.volumeName)
        putString("relativePath", result.relativePath)
        // Tells JavaScript whether it must later call finalizePublication with the expected size.
        putBoolean("requiresFinalization", result.requiresFinalization)
      }
    }
  }

  @ReactMethod
  fun finalizePublication(assetUri: String, expectedBytes: Double, promise: Promise) {
    runAsync(promise) {
      // JavaScript numbers arrive as Double. toLong drops any fractional part before the backend
      // sees the value.
      backend.finalizePublication(assetUri, expectedBytes.toLong())
      true
    }
  }

  @ReactMethod
  fun reconcilePendingMediaStore(databaseReferencedUris: ReadableArray, promise: Promise) {
    runAsync(promise) {
      // Builds the set of URIs the app's database still references. Null and blank entries are
      // skipped, whitespace is trimmed, and duplicates collapse.
      val referencedUris = HashSet<String>()
      for (index in 0 until databaseReferencedUris.size()) {
        databaseReferencedUris.getString(index)?.trim()?.takeIf { it.isNotEmpty() }?.let {
          referencedUris.add(it)
        }
      }
      val removed = MediaStorePendingReconciler.reconcile(
        context = context,
        reconciliationEpochSeconds = System.currentTimeMillis() / 1000L,
        databaseReferencedUris = referencedUris,
      )
      Log.i("PendingMediaCleanup", "Reconciliation complete; removed $removed abandoned item(s)")
      Arguments.createMap().apply {
        putInt("removed", removed)
      }
    }
  }

  @ReactMethod
  fun assetInfo(assetUri: String, promise: Promise) {
    runAsync(promise) {
      val info = backend.inspectAsset(assetUri)
      Arguments.createMap().apply {
        putBoolean("exists", info.exists)
        // Size is null when the backend could not determine it.
        info.size?.let { putDouble("size", it.toDouble()) } ?: putNull("size")
        putString("displayName", info.displayName)
        putString("location", info.location)
      }
    }
  }

  @ReactMethod
  fun copyAssetToFile(assetUri: String, destinationPath: String, promise: Promise) {
    runAsync(promise) {
      val destination = File(normalizeFilePath(destinationPath))
      // The result of mkdirs is ignored. If directory creation fails, the error surfaces when
      // FileOutputStream opens the destination.
      destination.parentFile?.mkdirs()
      val parsed = Uri.parse(assetUri)
      val bytesCopied = if (parsed.scheme == "file") {
        copyFileToFile(File(requireNotNull(parsed.path)), destination)
      } else {
        context.contentResolver.openInputStream(parsed)
          ?.use { input ->
            FileOutputStream(destination, false).use { output ->
              copyStream(input, output)
            }
          }
          ?: throw StorageError("ASSET_UNAVAILABLE", "Unable to open completed asset")
      }
      Arguments.createMap().apply {
        putString("filePath", destination.absolutePath)
        putDouble("bytesCopied", bytesCopied.toDouble())
      }
    }
  }

  @ReactMethod
  fun overwriteAsset(assetUri: String, sourcePath: String, promise: Promise) {
    runAsync(promise) {
      val source = File(normalizeFilePath(sourcePath))
      // The source is checked first, so a missing source fails with SOURCE_MISSING before "rwt"
      // truncates the target.
      if (!source.isFile) throw StorageError("SOURCE_MISSING", "Replacement file is missing")
      val parsed = Uri.parse(assetUri)
      val bytesCopied = if (parsed.scheme == "file") {
        copyFileToFile(source, File(requireNotNull(parsed.path)))
      } else {
        // "rwt" opens the target for writing and truncates it, so a shorter replacement leaves
        // none of the old trailing bytes.
        val output = context.contentResolver.openOutputStream(parsed, "rwt")
          ?: throw StorageError("ASSET_UNAVAILABLE", "Unable to overwrite completed asset")
        FileInputStream(source).use { input -> output.use { copyStream(input, it) } }
      }
      // Compares the copied count with the source length read after the copy. Example: copying 100
      // bytes from a source that is now 120 bytes long throws, but the target has already been
      // rewritten by then.
      if (bytesCopied != source.length()) {
        throw StorageError("BYTE_COUNT_MISMATCH", "Replacement byte count did not match")
      }
      bytesCopied.toDouble()
    }
  }

  @ReactMethod
  fun deleteAsset(assetUri: String, promise: Promise) {
    // Resolves with whatever backend.deleteAsset returns.
    runAsync(promise) { backend.deleteAsset(assetUri) }
  }

  @ReactMethod
  fun openAsset(assetUri: String, mimeType: String, promise: Promise) {
    // Runs on the calling thread instead of the executor, because it only launches an activity.
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "A visible activity is required to open a file")
      return
    }
    try {
      val uri = Uri.parse(assetUri)
      // Only content URIs are accepted here, since FLAG_GRANT_READ_URI_PERMISSION can grant
      // another app access to them. Other schemes are rejected as LEGACY_PATH_REQUIRED.
      if (uri.scheme != "content") {
        throw StorageError("LEGACY_PATH_REQUIRED", "Legacy files must use the path opener")
      }
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mimeType.ifBlank { "*/*" })
        addFlags(
          Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_ACTIVITY_NEW_DOCUMENT,
        )
      }
      activity.startActivity(Intent.createChooser(intent, null))
      promise.resolve(true)
    } catch (error: Exception) {
      reject(promise, error)
    }
  }

  @ReactMethod
  fun shareAssets(assetUris: ReadableArray, mimeType: String, promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "A visible activity is required to share files")
      return
    }
    try {
      // A single non-content URI aborts the whole share before any chooser opens.
      val uris = (0 until assetUris.size()).map {
        val uri = Uri.parse(assetUris.getString(it))
        if (uri.scheme != "content") {
          throw StorageError("LEGACY_PATH_REQUIRED", "Legacy files must use the path sharer")
        }
        uri
      }
      if (uris.isEmpty()) throw StorageError("NO_ASSETS", "No files were selected")
      // One URI is sent with ACTION_SEND and a single stream extra. Two or more are sent with
      // ACTION_SEND_MULTIPLE and a list extra.
      val intent = Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE).apply {
        type = mimeType.ifBlank { "*/*" }
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (uris.size == 1) {
          putExtra(Intent.EXTRA_STREAM, uris.first())
        } else {
          putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }
        // ClipData carries every URI so the read grant covers all of them, not just EXTRA_STREAM.
        // The first URI seeds the clip and the rest are appended.
        clipData = ClipData.newUri(context.contentResolver, "9xbuddy download", uris.first()).also { clip ->
          uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        }
      }
      activity.startActivity(Intent.createChooser(intent, null))
      promise.resolve(true)
    } catch (error: Exception) {
      reject(promise, error)
    }
  }

  private fun volumeResult(
    volumeName: String,
    storageVolume: StorageVolume?,
    primary: Boolean,
  ): WritableMap = Arguments.createMap().apply {
    putString("volumeName", volumeName)
    putString(
      "displayName",
      storageVolume?.getDescription(context) ?: if (primary) "Internal storage" else "Storage",
    )
    putBoolean("primary", primary)
    // When no StorageVolume is found, any non-primary volume is assumed removable.
    putBoolean("removable", storageVolume?.isRemovable ?: !primary)
    val workspace = findWorkspaceDirectory(volumeName)
    // "mounted" means the app has a mounted external files directory on this volume. Free and
    // total sizes are read from that same directory.
    putBoolean("mounted", workspace != null)
    putStats(this, workspace)
  }

  private fun findStorageVolume(volumeName: String): StorageVolume? {
    val manager = context.getSystemService(StorageManager::class.java) ?: return null
    // Volume names are matched case-insensitively against the name storageVolumeName derives for
    // each volume.
    return manager.storageVolumes.firstOrNull {
      storageVolumeName(it).equals(volumeName, ignoreCase = true)
    }
  }

  private fun storageVolumeName(volume: StorageVolume): String {
    // The primary volume always maps to PRIMARY_VOLUME. On API 30 and later the system-provided
    // MediaStore name is preferred; otherwise the lowercased UUID is used.
    if (volume.isPrimary) return PRIMARY_VOLUME
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      volume.mediaStoreVolumeName?.let { return it }
    }
    return volume.uuid?.lowercase() ?: ""
  }

  private fun findWorkspaceDirectory(volumeName: String): File? {
    val manager = context.getSystemService(StorageManager::class.java) ?: return null
    // getExternalFilesDirs can return null entries for unavailable volumes, which are filtered
    // out. The first mounted directory whose volume matches the name wins.
    return context.getExternalFilesDirs(null).filterNotNull().firstOrNull { directory ->
      if (Environment.getExternalStorageState(directory) != Environment.MEDIA_MOUNTED) {
        return@firstOrNull false
      }
      manager.getStorageVolume(directory)?.let {
        storageVolumeName(it).equals(volumeName, ignoreCase = true)
      } == true
    }
  }

  private fun putStats(result: WritableMap, directory: File?) {
    if (directory == null) {
      result.putNull("freeBytes")
      result.putNull("totalBytes")
      return
    }
    try {
      // availableBytes is the space usable by this app. A StatFs failure reports nulls instead of
      // failing the whole volume listing.
      val stats = StatFs(directory.absolutePath)
      result.putDouble("freeBytes", stats.availableBytes.toDouble())
      result.putDouble("totalBytes", stats.totalBytes.toDouble())
    } catch (_: Exception) {
      result.putNull("freeBytes")
      result.putNull("totalBytes")
    }
  }

  private fun queryDocumentName(treeUri: Uri): String? {
    // Queries the display name of the tree's root document. A null result makes the picker
    // callback fall back to "Selected folder".
    val document = DocumentsContract.buildDocumentUriUsingTree(
      treeUri,
      DocumentsContract.getTreeDocumentId(treeUri),
    )
    return context.contentResolver.query(
      document,
      arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
      null,
      null,
      null,
    )?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
  }

  private fun inferMimeType(name: String): String {
    // A name with no dot gives an empty extension and so "application/octet-stream". For
    // "a.tar.gz" only "gz" is looked up.
    val extension = name.substringAfterLast('.', "").lowercase()
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
  }

  /**
   * Missing media-store fields get defaults. A missing or blank kind, or a saf-tree map without
   * treeUri, throws INVALID_DESTINATION.
   */
  private fun storedDestination(map: ReadableMap): StoredDownloadDestination =
    when (requiredString(map, "kind")) {
      "media-store" -> StoredMediaStoreDestination(
        volumeName = optionalString(map, "volumeName") ?: PRIMARY_VOLUME,
        relativeFolder = optionalString(map, "relativeFolder") ?: "9xbuddy",
        displayName = optionalString(map, "displayName") ?: "Internal storage",
      )
      "saf-tree" -> StoredSafTreeDestination(
        treeUri = requiredString(map, "treeUri"),
        displayName = optionalString(map, "displayName") ?: "Selected folder",
      )
      else -> throw StorageError("INVALID_DESTINATION", "Unknown destination kind")
    }

  private fun normalizeFilePath(path: String): String =
    if (path.startsWith("file://")) Uri.parse(path).path ?: path else path

  private fun copyFileToFile(source: File, destination: File): Long {
    if (!source.isFile) throw StorageError("SOURCE_MISSING", "Source file is missing")
    // false truncates an existing destination instead of appending to it.
    destination.parentFile?.mkdirs()
    return FileInputStream(source).use { input ->
      FileOutputStream(destination, false).use { output -> copyStream(input, output) }
    }
  }

  /**
   * Copies until read returns -1, skipping zero-length reads. The total counts exactly the bytes
   * written, and callers compare it with file lengths.
   */
  private fun copyStream(input: InputStream, output: OutputStream): Long {
    val buffer = ByteArray(BUFFER_SIZE)
    var total = 0L
    while (true) {
      val read = input.read(buffer)
      if (read < 0) break
      if (read == 0) continue
      output.write(buffer, 0, read)
      total += read
    }
    output.flush()
    return total
  }

  /**
   * A blank value counts as missing.
   */
  private fun requiredString(map: ReadableMap, key: String): String =
    optionalString(map, key)?.takeIf { it.isNotBlank() }
      ?: throw StorageError("INVALID_DESTINATION", "Missing $key")

  /**
   * An absent key and an explicit null both give null.
   */
  private fun optionalString(map: ReadableMap, key: String): String? =
    if (map.hasKey(key) && !map.isNull(key)) map.getString(key) else null

  /**
   * Whatever block returns becomes the resolved value (maps, booleans or doubles here). Any
   * Exception it throws is mapped by reject.
   */
  private fun <T> runAsync(promise: Promise, block: () -> T) {
    executor.execute {
      try {
        promise.resolve(block())
      } catch (error: Exception) {
        reject(promise, error)
      }
    }
  }

  private fun reject(promise: Promise, error: Exception) {
    // StorageError and StorageBackendException keep their own codes, while every other exception
    // becomes STORAGE_ERROR.
    when (error) {
      is StorageError -> promise.reject(error.code, error.message, error)
      is StorageBackendException -> promise.reject(error.code, error.message, error)
      else -> promise.reject("STORAGE_ERROR", error.message, error)
    }
  }

  /**
   * Carries the error code that JavaScript receives as the rejection code.
   */
  private class StorageError(
    val code: String,
    message: String,
    cause: Throwable? = null,
  ) : Exception(message, cause)

  companion object {
    /**
     * Request code that lets the activity listener recognise the picker's result.
     */
    private const val PICK_TREE_REQUEST = 39_745
    private const val PRIMARY_VOLUME = MediaStore.VOLUME_EXTERNAL_PRIMARY
    /**
     * 64 KiB buffer used for every stream copy.
     */
    private const val BUFFER_SIZE = 64 * 1024
  }
}

/*
 * Stores finished downloads in user-chosen destinations, either a MediaStore volume or a Storage
 * Access Framework folder tree, and reads back or deletes what it stored. validate checks that a
 * destination is reachable and reports its capacity. publish copies a non-empty source file in
 * under a lock, picks a free name, verifies the byte count and final name, and deletes the new
 * item if any step fails. On Android 10 and newer a MediaStore item is inserted as pending and
 * stays pending until finalizePublication checks ownership and size and clears the flag. Failures
 * surface as StorageBackendException codes through toStorageError.
 */
package com.fenrolor.app

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.core.net.toUri
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale

/**
 * Runs exactly one of the two deleters: document URIs go through the document deleter, anything
 * else through the content deleter, and its result is returned unchanged.
 */
fun deleteContentAsset(
  isDocument: Boolean,
  deleteDocument: () -> Boolean,
  deleteContent: () -> Boolean
): Boolean = if (isDocument) deleteDocument() else deleteContent()

internal class StorageDestinationBackend(private val context: Context) : DownloadDestinationRuntime {
  // True only on Android 10 or newer and only for MediaStore destinations; SAF trees and older
  // devices always report false.
  override fun canResumeUncheckpointed(destination: StoredDownloadDestination): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && destination is StoredMediaStoreDestination

  // A failure that is not already a StorageBackendException is mapped by toStorageError, with
  // DESTINATION_UNAVAILABLE as the fallback code.
  override fun validate(destination: StoredDownloadDestination): StorageDestinationValidation =
    try {
      when (destination) {
        is StoredMediaStoreDestination -> validateMediaStore(destination)
        is StoredSafTreeDestination -> validateSaf(destination)
      }
    } catch (error: Exception) {
      throw error.toStorageError("DESTINATION_UNAVAILABLE")
    }

  // The lock is one object in the companion, shared by every instance. Publications in this
  // process therefore run one at a time, and a name found free cannot be taken by a concurrent
  // publish from this class before the item is created.
  override fun publish(
    source: File,
    displayName: String,
    mimeType: String,
    mediaKind: String,
    destination: StoredDownloadDestination,
  ): StoredPublication = synchronized(publicationLock) {
    // An empty source is rejected as well as a missing one, which is why finalizePublication can
    // require a positive expected size.
    if (!source.isFile || source.length() <= 0L) {
      throw StorageBackendException("SOURCE_MISSING", "Validated publication source is missing")
    }
    // The name is sanitized once here; both publish paths then derive collision names from this
    // sanitized form.
    val safeName = StorageDestinationPolicy.sanitizeDisplayName(displayName)
    try {
      when (destination) {
        is StoredMediaStoreDestination ->
          publishToMediaStore(source, safeName, mimeType, mediaKind, destination)
        is StoredSafTreeDestination -> publishToSaf(source, safeName, mimeType, destination)
      }
    } catch (error: Exception) {
      throw error.toStorageError("DESTINATION_UNAVAILABLE")
    }
  }

  // Errors from the checks below keep their own codes. Any other exception becomes FINALIZE_FAILED
  // unless it is a SecurityException or a no-space error.
  override fun finalizePublication(assetUri: String, expectedBytes: Long) {
    try {
      finalizePublicationInternal(assetUri, expectedBytes)
    } catch (error: Exception) {
      throw error.toStorageError("FINALIZE_FAILED")
    }
  }

  private fun finalizePublicationInternal(assetUri: String, expectedBytes: Long) {
    // Below Android 10, publishToMediaStore hands off to publishLegacyFile, which writes a plain
    // file and asks for no finalization, so there is nothing to do.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return
    }
    if (expectedBytes <= 0L) {
      throw StorageBackendException("BYTE_COUNT_MISMATCH", "Expected publication size is invalid")
    }

    val uri = assetUri.toUri()
    // Only a MediaStore content URI can be pending; SAF documents and file URIs are rejected.
    if (uri.scheme != "content" || uri.authority != MediaStore.AUTHORITY) {
      throw StorageBackendException(
        "INVALID_DESTINATION",
        "Only MediaStore items can be finalized",
      )
    }

    // Pending rows are hidden from ordinary queries, so the URI is widened to include them.
    // Without this, a freshly published item would report as not found.
    val pendingUri = MediaStore.setIncludePending(uri)
    // These defaults mean unknown: size -1, not pending, no owner, no row seen.
    var size = -1L
    var isPending = false
    var ownerPackage = ""
    var found = false
    context.contentResolver.query(
      pendingUri,
      arrayOf(
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.IS_PENDING,
        MediaStore.MediaColumns.OWNER_PACKAGE_NAME,
      ),
      null,
      null,
      null,
    )?.use { cursor ->
      if (cursor.moveToFirst()) {
        val sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
        val pendingIndex = cursor.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)
        val ownerIndex = cursor.getColumnIndex(MediaStore.MediaColumns.OWNER_PACKAGE_NAME)
        // A missing or null SIZE column leaves size at -1, so the descriptor fallback below can
        // fill it in.
        size = if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) cursor.getLong(sizeIndex) else -1L
        isPending = pendingIndex >= 0 && cursor.getInt(pendingIndex) == 1
        ownerPackage = if (ownerIndex >= 0) cursor.getString(ownerIndex).orEmpty() else ""
        found = true
      }
    }
    if (!found) {
      throw StorageBackendException(
        "DESTINATION_UNAVAILABLE",
        "Prepared MediaStore item is unavailable",
      )
    }
    // A blank owner, from a missing column or a null value, also fails this check.
    if (ownerPackage != context.packageName) {
      throw StorageBackendException(
        "PERMISSION_REVOKED",
        "Prepared MediaStore item is not owned by this app",
      )
    }
    // Example: SIZE is null in the row, so size stays -1; opening the item gives statSize 4096,
    // which is then compared with expectedBytes.
    if (size < 0L) {
      size = context.contentResolver.openFileDescriptor(pendingUri, "r")?.use { descriptor ->
        descriptor.statSize
      } ?: -1L
    }
    if (size < 0L) {
      throw StorageBackendException(
        "DESTINATION_UNAVAILABLE",
        "Prepared MediaStore size is unavailable",
      )
    }
    if (size != expectedBytes) {
      throw StorageBackendException(
        "BYTE_COUNT_MISMATCH",
        "Prepared MediaStore byte count did not match",
      )
    }
    // Only a row that is still pending is updated, so an item already made visible passes once its
    // size matches. The update must touch exactly one row.
    if (isPending) {
      val updated =
        context.contentResolver.update(
          pendingUri,
          ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
          null,
          null,
        )
      if (updated != 1) {
        throw StorageBackendException("FINALIZE_FAILED", "Android could not publish the prepared item")
      }
    }
  }

  // Reports existence, size, name and a readable location. File URIs are read straight from the
  // file system. Content URIs try the OpenableColumns row first, then a file descriptor, then a
  // MediaStore path.
  override fun inspectAsset(assetUri: String): StoredAssetInfo {
    val uri = assetUri.toUri()
    if (uri.scheme == "file") {
      // A file URI without a path fails requireNotNull with IllegalArgumentException. Size and
      // location are filled only for a regular file; the name comes from the path either way.
      val file = File(requireNotNull(uri.path))
      return StoredAssetInfo(
        exists = file.isFile,
        size = file.takeIf { it.isFile }?.length(),
        displayName = file.name,
        location = if (file.isFile) file.absolutePath else "",
      )
    }

    var exists = false
    var size = -1L
    var displayName = ""
    var shouldReadDescriptor = true
    try {
      context.contentResolver
        .query(
          uri.readableAssetUri(),
          arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
          null,
          null,
          null,
        )
        ?.use { cursor ->
          if (cursor.moveToFirst()) {
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            displayName = if (nameIndex >= 0) cursor.getString(nameIndex).orEmpty() else ""
            size = if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) cursor.getLong(sizeIndex) else -1L
            exists = true
          }
        }
    } catch (error: SecurityException) {
      // Revoked access is reported as an error rather than as a missing item.
      throw StorageBackendException(
        "PERMISSION_REVOKED",
        "Android no longer permits access to the published item",
        error,
      )
    } catch (ignored: Exception) {
      // Any other query failure is treated as a missing item, and the descriptor is not tried
      // afterwards.
      exists = false
      size = -1L
      shouldReadDescriptor = false
    }
    // The descriptor is opened only when the row was absent or had no size. Opening it at all
    // counts as proof that the item exists, and a negative statSize keeps the size unknown.
    if (shouldReadDescriptor && (!exists || size < 0L)) {
      try {
        context.contentResolver
          .openFileDescriptor(uri.readableAssetUri(), "r")
          ?.use { descriptor ->
            exists = true
            if (descriptor.statSize >= 0L) size = descriptor.statSize
          }
      } catch (error: SecurityException) {
        throw StorageBackendException(
          "PERMISSION_REVOKED",
          "Android no longer permits access to the published item",
          error,
        )
      } catch (ignored: Exception) {
        exists = false
        size = -1L
      }
    }
    // Only existing MediaStore items on Android 10 or newer get a display path. Example: volume
    // label L, RELATIVE_PATH Movies/Clips/ and name a.mp4 give L/Movies/Clips/a.mp4. A blank label
    // is dropped, and a blank folder or name leaves the path empty.
    var displayPath = ""
    if (
      exists &&
      uri.authority == MediaStore.AUTHORITY &&
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    ) {
      try {
        context.contentResolver.query(
          uri,
          arrayOf(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.VOLUME_NAME),
          null,
          null,
          null,
        )?.use { cursor ->
          if (cursor.moveToFirst()) {
            val folderIndex = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
            val volumeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.VOLUME_NAME)
            val folder = if (folderIndex >= 0) cursor.getString(folderIndex).orEmpty() else ""
            val volumeName = if (volumeIndex >= 0) cursor.getString(volumeIndex).orEmpty() else ""
            val volumeLabel = findStorageVolume(volumeName)?.getDescription(context).orEmpty()
            if (folder.isNotBlank() && displayName.isNotBlank()) {
              displayPath =
                listOf(volumeLabel, folder.trim('/'), displayName)
                  .filter(String::isNotBlank)
                  .joinToString("/")
            }
          }
        }
      } catch (ignored: Exception) {
        // The display path is optional; the asset info stays usable without it.
      }
    }
    // A size still below zero is reported as null rather than -1.
    return StoredAssetInfo(exists, size.takeIf { it >= 0L }, displayName, displayPath)
  }

  // Returns whether something was deleted. A file URI deletes the file directly. Content URIs are
  // widened to reach pending MediaStore rows, then removed through DocumentsContract for document
  // URIs or through the content resolver otherwise, where any deleted row counts as success.
  override fun deleteAsset(assetUri: String): Boolean {
    val uri = assetUri.toUri()
    if (uri.scheme == "file") {
      return File(requireNotNull(uri.path)).delete()
    }
    val contentUri = uri.readableAssetUri()
    return deleteContentAsset(
      isDocument = DocumentsContract.isDocumentUri(context, contentUri),
      deleteDocument = {
        DocumentsContract.deleteDocument(context.contentResolver, contentUri)
      },
      deleteContent = {
        context.contentResolver.delete(contentUri, null, null) > 0
      },
    )
  }

  private fun validateMediaStore(
    destination: StoredMediaStoreDestination,
  ): StorageDestinationValidation {
    // A blank volume name means the primary external volume.
    val requestedVolume = destination.volumeName.ifBlank { PRIMARY_VOLUME }
    val volumeName =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // The match ignores case and yields the system's own spelling of the name, which the rest
        // of the method uses.
        MediaStore.getExternalVolumeNames(context)
          .firstOrNull { it.equals(requestedVolume, ignoreCase = true) }
          ?: throw StorageBackendException(
            "MISSING_VOLUME",
            "The selected storage volume is not mounted",
          )
      } else {
        // Before Android 10 only the primary volume can be chosen.
        if (requestedVolume.equals(PRIMARY_VOLUME, ignoreCase = true)) PRIMARY_VOLUME
        else throw StorageBackendException(
          "MISSING_VOLUME",
          "Removable MediaStore needs Android 10 or newer",
        )
      }
    // The app-specific directory on that volume must exist and be mounted; it also supplies the
    // capacity figures.
    val root = findWorkspaceDirectory(volumeName)
      ?: throw StorageBackendException(
        "MISSING_VOLUME",
        "The selected storage volume is not mounted",
      )
    val stats = root.readStats()
    // Label order: the system's description of the volume, then the destination's stored name,
    // then a generic label for primary or other volumes.
    val label =
      findStorageVolume(volumeName)?.getDescription(context)
        ?: destination.displayName.ifBlank {
          if (volumeName == PRIMARY_VOLUME) "Internal storage" else "Storage"
        }
    // The capacity scope is volume:<name>, so destinations on the same volume report the same
    // scope. Without a matching StorageVolume, any volume other than primary is reported as
    // removable.
    return StorageDestinationValidation(
      displayName = label,
      freeBytes = stats.first,
      totalBytes = stats.second,
      capacityScope = "volume:$volumeName",
      removable = findStorageVolume(volumeName)?.isRemovable
        ?: (volumeName != PRIMARY_VOLUME),
      volumeName = volumeName,
      workspacePath = root.absolutePath,
    )
  }

  private fun validateSaf(
    destination: StoredSafTreeDestination,
  ): StorageDestinationValidation {
    val treeUri = destination.treeUri.toUri()
    // Only content URIs are accepted as folder trees.
    if (treeUri.scheme != "content") {
      throw StorageBackendException("INVALID_DESTINATION", "Invalid folder URI")
    }
    // The tree needs a persisted grant that includes both read and write; a grant for another URI,
    // or with only one of the two, does not count.
    val grant =
      context.contentResolver.persistedUriPermissions.firstOrNull {
        it.uri == treeUri && it.isReadPermission && it.isWritePermission
      }
        ?: throw StorageBackendException(
          "PERMISSION_REVOKED",
          "Folder permission is no longer available",
        )
    // A volume is identified only for the external storage provider. Folders from other providers
    // get a null volume, no capacity figures and removable false.
    val volumeName = externalStorageVolumeName(treeUri)
    val root = volumeName?.let(::findWorkspaceDirectory)
    // If the folder names a volume whose app-specific directory is not mounted, the volume is
    // treated as missing.
    if (volumeName != null && root == null) {
      throw StorageBackendException(
        "MISSING_VOLUME",
        "The selected storage volume is not mounted",
      )
    }
    val documentUri =
      DocumentsContract.buildDocumentUriUsingTree(
        grant.uri,
        DocumentsContract.getTreeDocumentId(grant.uri),
      )
    var displayName = destination.displayName.ifBlank { "Selected folder" }
    var writable = false
    // A null cursor skips this block and leaves writable false, so an unreadable folder is
    // reported as READ_ONLY.
    context.contentResolver.query(
      documentUri,
      arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_FLAGS),
      null,
      null,
      null,
    )?.use { cursor ->
      if (!cursor.moveToFirst()) {
        throw StorageBackendException("DESTINATION_UNAVAILABLE", "Selected folder is unavailable")
      }
      val nameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
      val flagsIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS)
      // A blank provider name keeps the stored name or the default label.
      displayName = if (nameIndex >= 0) cursor.getString(nameIndex).orEmpty().ifBlank { displayName } else displayName
      val flags = if (flagsIndex >= 0) cursor.getInt(flagsIndex) else 0
      // The folder must advertise that new documents can be created in it.
      writable = flags and DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE != 0
    }
    if (!writable) {
      throw StorageBackendException("READ_ONLY", "Selected folder does not allow new files")
    }
    val stats = root?.readStats()
    return StorageDestinationValidation(
      displayName = displayName,
      freeBytes = stats?.first,
      totalBytes = stats?.second,
      capacityScope = volumeName?.let { "volume:$it" },
      removable = volumeName?.let { findStorageVolume(it)?.isRemovable } ?: false,
      volumeName = volumeName,
      workspacePath = root?.absolutePath,
    )
  }

  private fun publishToMediaStore(
    source: File,
    displayName: String,
    mimeType: String,
    mediaKind: String,
    destination: StoredMediaStoreDestination,
  ): StoredPublication {
    // Before Android 10 there is no pending state, so a plain file is written instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return publishLegacyFile(source, displayName, mimeType, mediaKind, destination)
    }

    // The volume is looked up again because it may have been unmounted since validation.
    val volumeName =
      MediaStore.getExternalVolumeNames(context)
        .firstOrNull { it.equals(destination.volumeName.ifBlank { PRIMARY_VOLUME }, ignoreCase = true) }
        ?: throw StorageBackendException(
          "MISSING_VOLUME",
          "The selected storage volume is not mounted",
        )
    val folder = StorageDestinationPolicy.sanitizeFolder(destination.relativeFolder)
    // Example: media root Movies and folder Clips give Movies/Clips/. Names are checked against
    // the volume's Files collection, which covers every media type, so a file of another type at
    // the same path also blocks a name.
    val relativePath = "${StorageDestinationPolicy.mediaRoot(mediaKind, mimeType)}/$folder/"
    val collection = mediaCollection(volumeName, mediaKind, mimeType)
    val contentCollection = MediaStore.Files.getContentUri(volumeName)
    val finalName = uniqueMediaStoreName(contentCollection, relativePath, displayName)
    // The row is created pending, so it stays hidden from other apps until finalizePublication
    // clears the flag.
    val uri =
      context.contentResolver.insert(
        collection,
        ContentValues().apply {
          put(MediaStore.MediaColumns.DISPLAY_NAME, finalName)
          put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
          put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
          put(MediaStore.MediaColumns.IS_PENDING, 1)
        },
      ) ?: throw StorageBackendException("CREATE_FAILED", "Android could not create the destination item")

    // Any failure from here on deletes the pending row before rethrowing; errors from that cleanup
    // are ignored.
    try {
      val copied =
        context.contentResolver.openOutputStream(uri, "w")?.use { output ->
          FileInputStream(source).use { input -> output.copyFrom(input) }
        } ?: throw StorageBackendException(
          "DESTINATION_UNAVAILABLE",
          "Android could not open the destination",
        )
      if (copied != source.length()) {
        throw StorageBackendException(
          "BYTE_COUNT_MISMATCH",
          "Published byte count did not match the source",
        )
      }
      // The name is read back because MediaStore may store a different one than requested;
      // matchesMediaStoreName allows only a jpg/jpeg extension swap for JPEG images.
      val info = inspectAsset(uri.toString())
      if (!StorageDestinationPolicy.matchesMediaStoreName(
          finalName,
          info.displayName,
          mimeType,
        )) {
        throw StorageBackendException("NAME_COLLISION", "Android changed the requested filename")
      }
      // bytesWritten is the copied count, already checked against the source length.
      // requiresFinalization tells the caller that finalizePublication must follow.
      return StoredPublication(
        uri = uri.toString(),
        bytesWritten = copied,
        displayName = info.displayName,
        volumeName = volumeName,
        relativePath = relativePath,
        requiresFinalization = true,
      )
    } catch (error: Exception) {
      runCatching { context.contentResolver.delete(uri.readableAssetUri(), null, null) }
      throw error
    }
  }

  private fun publishLegacyFile(
    source: File,
    displayName: String,
    mimeType: String,
    mediaKind: String,
    destination: StoredMediaStoreDestination,
  ): StoredPublication {
    // Only the primary volume is reachable this way.
    if (!destination.volumeName.ifBlank { PRIMARY_VOLUME }.equals(PRIMARY_VOLUME, ignoreCase = true)) {
      throw StorageBackendException(
        "MISSING_VOLUME",
        "Removable MediaStore needs Android 10 or newer",
      )
    }
    val type = StorageDestinationPolicy.mediaRoot(mediaKind, mimeType)
    // Example: a video with folder Clips goes to the public Movies directory under Clips, and the
    // returned relative path is Movies/Clips/.
    val baseDirectory = Environment.getExternalStoragePublicDirectory(type)
    val folder = StorageDestinationPolicy.sanitizeFolder(destination.relativeFolder)
    val directory = File(baseDirectory, folder)
    if (!directory.exists() && !directory.mkdirs()) {
      throw StorageBackendException("CREATE_FAILED", "Android could not create the destination folder")
    }
    // copyFileSequential picks the first free name by creating the file and already rejects a byte
    // count mismatch; the check below repeats it on the finished file.
    val destinationFile = copyFileSequential(source, directory, displayName)
    val copied = destinationFile.length()
    if (copied != source.length() || destinationFile.length() != source.length()) {
      runCatching { destinationFile.delete() }
      throw StorageBackendException(
        "BYTE_COUNT_MISMATCH",
        "Published byte count did not match the source",
      )
    }
    // The scan is started without a callback, and the method does not wait for it.
    MediaScannerConnection.scanFile(
      context,
      arrayOf(destinationFile.absolutePath),
      arrayOf(mimeType),
      null,
    )
    // A file URI needs no finalization.
    return StoredPublication(
      uri = Uri.fromFile(destinationFile).toString(),
      bytesWritten = copied,
      displayName = destinationFile.name,
      volumeName = PRIMARY_VOLUME,
      relativePath = "$type/$folder/",
      requiresFinalization = false,
    )
  }

  private fun publishToSaf(
    source: File,
    displayName: String,
    mimeType: String,
    destination: StoredSafTreeDestination,
  ): StoredPublication {
    val treeUri = destination.treeUri.toUri()
    // Publishing stops with PERMISSION_REVOKED unless a persisted read and write grant still
    // covers the tree.
    val grant =
      context.contentResolver.persistedUriPermissions.firstOrNull {
        it.uri == treeUri && it.isReadPermission && it.isWritePermission
      }
        ?: throw StorageBackendException(
          "PERMISSION_REVOKED",
          "Folder permission is no longer available",
        )
    // New documents are created under the tree's root document.
    val parentDocument =
      DocumentsContract.buildDocumentUriUsingTree(
        treeUri,
        DocumentsContract.getTreeDocumentId(treeUri),
      )
    // This name serves only to derive the temporary name; the final name is chosen again after the
    // copy.
    val finalName = uniqueSafName(treeUri, displayName)
    // The file is written under a temporary name and renamed once its byte count is verified.
    val temporaryName =
      StorageDestinationPolicy.sanitizeDisplayName(
        "$finalName.part-${System.currentTimeMillis().toString(36)}",
      )
    // Example: final name a.mp4 at millisecond count 1000 gives the temporary name a.mp4.part-rs,
    // since 1000 in base 36 is rs. Sanitizing may shorten a long temporary name to 180 characters.
    val document =
      DocumentsContract.createDocument(
        context.contentResolver,
        parentDocument,
        mimeType,
        temporaryName,
      ) ?: throw StorageBackendException("CREATE_FAILED", "The selected provider could not create a file")

    // published tracks the renamed URI, so cleanup deletes the document under its current identity
    // rather than the temporary one.
    var published: Uri? = null
    try {
      val copied =
        context.contentResolver.openOutputStream(document, "w")?.use { output ->
          FileInputStream(source).use { input -> output.copyFrom(input) }
        } ?: throw StorageBackendException(
          "DESTINATION_UNAVAILABLE",
          "The selected provider could not open the file",
        )
      if (copied != source.length()) {
        throw StorageBackendException(
          "BYTE_COUNT_MISMATCH",
          "Published byte count did not match the source",
        )
      }
      // Names are recomputed after the copy, since files may have been added to the folder while
      // it ran.
      val uniqueName = uniqueSafName(treeUri, displayName)
      // When the rename yields no URI, the publication is abandoned with RENAME_UNSUPPORTED and
      // the temporary document is deleted.
      val renamed =
        DocumentsContract.renameDocument(context.contentResolver, document, uniqueName)
          ?: throw StorageBackendException(
            "RENAME_UNSUPPORTED",
            "The selected provider cannot publish atomically",
          )
      published = renamed
      val info = inspectAsset(renamed.toString())
      // The provider must keep the exact requested name and report the copied size; otherwise the
      // renamed document is deleted.
      if (info.displayName != uniqueName) {
        throw StorageBackendException("NAME_COLLISION", "Provider changed the requested filename")
      }
      if (!info.exists || info.size != copied) {
        throw StorageBackendException(
          "BYTE_COUNT_MISMATCH",
          "Published byte count could not be verified",
        )
      }
      // SAF publications carry no volume or relative path and need no finalization.
      return StoredPublication(renamed.toString(), copied, uniqueName, "", "", false)
    } catch (error: Exception) {
      runCatching {
        DocumentsContract.deleteDocument(context.contentResolver, published ?: document)
      }
      throw error
    }
  }

  // Subtitle files go to the generic Files collection. Other kinds map by a case-insensitive
  // match, and unknown kinds land in Downloads.
  private fun mediaCollection(volumeName: String, mediaKind: String, mimeType: String): Uri =
    if (StorageDestinationPolicy.isSubtitleDownload(mediaKind, mimeType)) {
      MediaStore.Files.getContentUri(volumeName)
    } else {
      when (mediaKind.lowercase(Locale.ROOT)) {
        "video" -> MediaStore.Video.Media.getContentUri(volumeName)
        "audio" -> MediaStore.Audio.Media.getContentUri(volumeName)
        else -> MediaStore.Downloads.getContentUri(volumeName)
      }
    }

  private fun uniqueMediaStoreName(
    collection: Uri,
    relativePath: String,
    requested: String,
  ): String {
    // Candidates come from collisionName with indexes 1, 2, 3 and upward, and the first one with
    // no row at the same display name and relative path wins; the throw after the loop is reached
    // only if every index to Int.MAX_VALUE is taken. Pending rows, such as a publication not yet
    // finalized, hold their names too.
    for (collisionIndex in 1..Int.MAX_VALUE) {
      val candidate = StorageDestinationPolicy.collisionName(requested, collisionIndex)
      // A null cursor is an error rather than a free name.
      val exists =
        context.contentResolver.query(
          collection.readableAssetUri(),
          arrayOf(MediaStore.MediaColumns._ID),
          "${MediaStore.MediaColumns.DISPLAY_NAME} = ? AND ${MediaStore.MediaColumns.RELATIVE_PATH} = ?",
          arrayOf(candidate, relativePath),
          null,
        )?.use { cursor -> cursor.moveToFirst() }
          ?: throw StorageBackendException(
            "DESTINATION_UNAVAILABLE",
            "Could not inspect destination names",
          )
      if (!exists) return candidate
    }
    throw StorageBackendException("NAME_COLLISION", "No available destination filename")
  }

  // Reads every child name of the tree root once, then returns the first collision name not among
  // them; the comparison is exact and case-sensitive. A null child cursor is an error.
  private fun uniqueSafName(treeUri: Uri, requested: String): String {
    val childrenUri =
      DocumentsContract.buildChildDocumentsUriUsingTree(
        treeUri,
        DocumentsContract.getTreeDocumentId(treeUri),
      )
    val names = linkedSetOf<String>()
    context.contentResolver.query(childrenUri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
      ?.use { cursor ->
        while (cursor.moveToNext()) names.add(cursor.getString(0).orEmpty())
      }
      ?: throw StorageBackendException("DESTINATION_UNAVAILABLE", "Could not inspect folder names")
    for (collisionIndex in 1..Int.MAX_VALUE) {
      val candidate = StorageDestinationPolicy.collisionName(requested, collisionIndex)
      if (candidate !in names) return candidate
    }
    throw StorageBackendException("NAME_COLLISION", "No available destination filename")
  }

  // Returns null when the storage service is unavailable or when no volume matches the name,
  // compared without case.
  private fun findStorageVolume(volumeName: String): StorageVolume? {
    val storageManager = context.getSystemService(StorageManager::class.java) ?: return null
    return storageManager.storageVolumes.firstOrNull {
      it.storageVolumeName().equals(volumeName, ignoreCase = true)
    }
  }

  // Looks through the app-specific external directories, skipping null and unmounted entries, and
  // returns the first whose volume carries the requested name.
  private fun findWorkspaceDirectory(volumeName: String): File? {
    val storageManager = context.getSystemService(StorageManager::class.java) ?: return null
    return context.getExternalFilesDirs(null)
      .filterNotNull()
      .firstNotNullOfOrNull { directory ->
        if (Environment.getExternalStorageState(directory) != Environment.MEDIA_MOUNTED) {
          return@firstNotNullOfOrNull null
        }
        val volume = storageManager.getStorageVolume(directory) ?: return@firstNotNullOfOrNull null
        if (volume.storageVolumeName().equals(volumeName, ignoreCase = true)) directory else null
      }
  }

  // Gives the name used to match volumes: the MediaStore primary name for the primary volume, the
  // MediaStore volume name on Android 11 and newer, otherwise the lowercased UUID. It is an empty
  // string when none is known.
  private fun StorageVolume.storageVolumeName(): String =
    when {
      isPrimary -> PRIMARY_VOLUME
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mediaStoreVolumeName != null -> mediaStoreVolumeName
      else -> uuid?.lowercase(Locale.ROOT)
    }.orEmpty()

  // Only the external storage provider's URIs are parsed. Example: a tree document ID whose part
  // before the colon is primary maps to the primary volume name. A part of 1 to 80 lowercase
  // letters, digits, underscores or hyphens is used as is. Anything else, or a URI whose tree ID
  // cannot be read, gives null.
  private fun externalStorageVolumeName(treeUri: Uri): String? {
    if (treeUri.authority != EXTERNAL_STORAGE_AUTHORITY) return null
    return runCatching {
      val documentId = DocumentsContract.getTreeDocumentId(treeUri)
      val rawVolume = documentId.substringBefore(':').trim().lowercase(Locale.ROOT)
      when {
        rawVolume == "primary" -> PRIMARY_VOLUME
        rawVolume.matches(VOLUME_NAME) -> rawVolume
        else -> null
      }
    }.getOrNull()
  }

  // Returns available and total bytes as a pair.
  private fun File.readStats(): Pair<Long, Long> =
    try {
      val stats = StatFs(absolutePath)
      stats.availableBytes to stats.totalBytes
    } catch (error: Exception) {
      throw StorageBackendException(
        "DESTINATION_UNAVAILABLE",
        "Storage capacity is unavailable",
        error,
      )
    }

  // Creates missing parent folders, overwrites the destination and returns the number of bytes
  // copied.
  private fun copyFileToFile(source: File, destination: File): Long {
    destination.parentFile?.let { parent ->
      if (!parent.isDirectory && !parent.mkdirs()) {
        throw StorageBackendException(
          "CREATE_FAILED",
          "Android could not create the destination folder",
        )
      }
    }
    return FileInputStream(source).use { input ->
      FileOutputStream(destination, false).use { output -> output.copyFrom(input) }
    }
  }

  // Reads until end of stream, skipping zero-length reads, and flushes before returning the total
  // written.
  private fun OutputStream.copyFrom(input: InputStream): Long {
    val buffer = ByteArray(BUFFER_SIZE)
    var copied = 0L
    while (true) {
      val read = input.read(buffer)
      if (read < 0) break
      if (read == 0) continue
      write(buffer, 0, read)
      copied += read
    }
    flush()
    return copied
  }

  // Existing codes pass through unchanged. Example: an IOException whose message contains ENOSPC
  // or no space maps to ENOSPC; the pattern ignores case, and its dot in disk.full matches any
  // single character. A blank message gets a generic one, and the original exception is kept as
  // the cause.
  private fun Exception.toStorageError(fallbackCode: String): StorageBackendException {
    if (this is StorageBackendException) return this
    val message = message.orEmpty()
    val code =
      when {
        this is SecurityException -> "PERMISSION_REVOKED"
        message.contains(Regex("ENOSPC|NO_SPACE|disk.full|no space", RegexOption.IGNORE_CASE)) ->
          "ENOSPC"
        else -> fallbackCode
      }
    return StorageBackendException(code, message.ifBlank { "Storage destination is unavailable" }, this)
  }

  // Widens MediaStore content URIs on Android 10 and newer so pending rows can be read, written or
  // deleted; all other URIs are returned unchanged.
  private fun Uri.readableAssetUri(): Uri =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && scheme == "content" && authority == MediaStore.AUTHORITY) {
      MediaStore.setIncludePending(this)
    } else {
      this
    }

  // publicationLock is one object for every instance of the class. VOLUME_NAME accepts 1 to 80
  // lowercase letters, digits, underscores or hyphens.
  private companion object {
    const val PRIMARY_VOLUME = MediaStore.VOLUME_EXTERNAL_PRIMARY
    const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"
    const val BUFFER_SIZE = 64 * 1024
    val VOLUME_NAME = Regex("^[a-z0-9_-]{1,80}$")
    val publicationLock = Any()
  }
}

/*
 * Deletes this app's pending MediaStore items from the video, audio and download collections of
 * each external volume when no database entry references them and they were added before a given
 * time, and returns how many deletes succeeded. reconcile() loops over volumes and collections.
 * reconcileCollection() queries each collection and applies MediaStorePendingCleanupPolicy row by
 * row. A collection that throws is logged and counts as zero, so the other collections still run.
 */
package com.fenrolor.app

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log

internal object MediaStorePendingReconciler {
    private const val TAG = "PendingMediaCleanup"

    fun reconcile(
        context: Context,
        reconciliationEpochSeconds: Long,
        databaseReferencedUris: Set<String>,
    ): Int {
        // The volume listing and the Downloads collection used below need API 29, so older devices
        // report nothing removed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0
        val resolver = context.contentResolver
        return MediaStore.getExternalVolumeNames(context).sumOf { volume ->
            collections(volume).sumOf { collection ->
                runCatching {
                    reconcileCollection(
                        resolver = resolver,
                        packageName = context.packageName,
                        collection = collection,
                        reconciliationEpochSeconds = reconciliationEpochSeconds,
                        databaseReferencedUris = databaseReferencedUris,
                    )
                }.onFailure { Log.w(TAG, "Could not reconcile $collection", it) }.getOrDefault(0)
            }
        }
    }

    private fun collections(volumeName: String): List<Uri> = listOf(
        MediaStore.Video.Media.getContentUri(volumeName),
        MediaStore.Audio.Media.getContentUri(volumeName),
        MediaStore.Downloads.getContentUri(volumeName),
    )

    private fun reconcileCollection(
        resolver: ContentResolver,
        packageName: String,
        collection: Uri,
        reconciliationEpochSeconds: Long,
        databaseReferencedUris: Set<String>,
    ): Int {
        // Only the id and the added time are read; the item URI is rebuilt from the id.
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATE_ADDED,
        )
        // Only pending items owned by this app are candidates for removal.
        (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From R on, MATCH_ONLY limits the query to pending items, and the selection adds
                // the owner-package filter.
                Bundle().apply {
                    putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_ONLY)
                    putString(
                        ContentResolver.QUERY_ARG_SQL_SELECTION,
                        "${MediaStore.MediaColumns.OWNER_PACKAGE_NAME} = ?",
                    )
                    putStringArray(
                        ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                        arrayOf(packageName),
                    )
                }.let { resolver.query(collection, projection, it, null) }
            } else {
                // On Q, setIncludePending makes pending rows visible, and the selection keeps only
                // IS_PENDING = 1 rows owned by this package.
                resolver.query(
                    MediaStore.setIncludePending(collection),
                    projection,
                    "${MediaStore.MediaColumns.IS_PENDING} = ? AND ${MediaStore.MediaColumns.OWNER_PACKAGE_NAME} = ?",
                    arrayOf("1", packageName),
                    null,
                )
            }
        )?.use { cursor ->
            var deleted = 0
            val idIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val dateAddedIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
            while (cursor.moveToNext()) {
                // A null added time becomes 0, which the policy always keeps.
                val dateAddedEpochSeconds = if (cursor.isNull(dateAddedIndex)) 0L else cursor.getLong(dateAddedIndex)
                // The reference check compares this exact URI string, so a stored URI in a
                // different form counts as unreferenced.
                val itemUri = ContentUris.withAppendedId(collection, cursor.getLong(idIndex))
                if (MediaStorePendingCleanupPolicy.shouldRemove(
                        dateAddedEpochSeconds = dateAddedEpochSeconds,
                        reconciliationEpochSeconds = reconciliationEpochSeconds,
                        isDatabaseReferenced = databaseReferencedUris.contains(itemUri.toString()),
                    )
                ) {
                    // Wrapping the item URI with setIncludePending lets the delete reach a pending
                    // item; only a result of exactly one deleted row is counted.
                    if (resolver.delete(MediaStore.setIncludePending(itemUri), null, null) == 1) deleted++
                }
            }
            return deleted
        }
        // A null cursor from the query counts as nothing deleted.
        return 0
    }
}

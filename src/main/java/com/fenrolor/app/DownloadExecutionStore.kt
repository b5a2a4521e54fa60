/*
 * Stores and moves download rows in a shared SQLite `downloads` table, which native Android
 * transfers and a JS side both use, so work can pass between them. Most state changes are
 * conditional UPDATEs guarded by executionOwner, status and nativeAttempt, and sometimes
 * nativeUpdatedAt, so a writer holding a stale snapshot changes zero rows and gets false. The read
 * paths parse the JSON `urls` column into transfer and completion requests. Progress writes then
 * advance a downloading row, and the publication methods carry it from begin through checkpoint to
 * commit or failure. Terminal outcomes add a history row and can post a notification. Files are
 * accepted or deleted only when their canonical path lies inside the external-files "transfers"
 * root.
 */
package com.fenrolor.app

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.Closeable
import java.io.File
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Built only through open(), which supplies a canonical transferRoot and a database whose busy
 * timeout has already been checked. All coordinator, publication and retry operations share the
 * one DownloadSqlite connection, and close() closes it.
 */
internal class DownloadExecutionStore private constructor(
    private val database: DownloadSqlite,
    val databaseFile: File,
    private val transferRoot: File,
    private val hostSettings: DownloadHostSettingsStore,
    private val context: Context,
) : DownloadCoordinatorStore,
    DownloadPublicationStore,
    DownloadRetryStore,
    Closeable {
    /**
     * Returns null when no row has this uid. Negative nativeAttempt or nativeUpdatedAt values read
     * as 0, and a NULL stop reason reads as an empty string. This keeps the record comparable with
     * `==` in releaseToWebView and usable as the `expected` side of compareAndSet.
     */
    override fun read(downloadUid: String): DownloadLifecycleRecord? {
        return database.query(
            "downloads",
            arrayOf(
                "executionOwner",
                "status",
                "nativeAttempt",
                "nativeStopReason",
                "nativeUpdatedAt",
            ),
            "downloadUid = ?",
            arrayOf(downloadUid),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            // Column indexes follow the projection order above: 0 owner, 1 status, 2 attempt, 3
            // stop reason, 4 updated-at.
            DownloadLifecycleRecord(
                downloadUid,
                DownloadLifecycleState(
                    DownloadExecutionOwner.fromStoredValue(cursor.getString(0)),
                    cursor.getString(1),
                    cursor.getLong(2).coerceAtLeast(0),
                    cursor.getString(3).orEmpty(),
                    cursor.getLong(4).coerceAtLeast(0),
                ),
            )
        }
    }

    /**
     * Optimistic write: the row changes only if uid, owner, status, attempt and updated-at all
     * still equal `expected`. nativeStopReason is written but is not part of the guard. Returns
     * true only when exactly one row matched, so two callers racing from the same snapshot cannot
     * both win.
     */
    override fun compareAndSet(
        expected: DownloadLifecycleRecord,
        replacement: DownloadLifecycleRecord,
    ): Boolean {
        // Throws IllegalArgumentException before touching the database, because the WHERE clause
        // uses the expected uid and a different replacement uid would silently be ignored.
        require(expected.downloadUid == replacement.downloadUid) {
            "A lifecycle compare-and-set cannot change downloadUid"
        }
        val values = ContentValues().apply {
            put(
                "executionOwner",
                replacement.state.executionOwner.storedValue,
            )
            put("status", replacement.state.status)
            // isPaused is derived from status so the flag always agrees with it. countJsActive
            // filters on isPaused = 0 and relies on this.
            put("isPaused", if (replacement.state.status == DownloadLifecyclePolicy.STATUS_PAUSED) 1 else 0)
            put("nativeAttempt", replacement.state.nativeAttempt)
            put("nativeStopReason", replacement.state.nativeStopReason)
            put("nativeUpdatedAt", replacement.state.nativeUpdatedAt)
        }
        // The expected attempt and timestamp are bound as decimal strings, so they must match the
        // stored values exactly. Any later write that bumps nativeUpdatedAt makes this snapshot
        // stale.
        return database.update(
            "downloads",
            values,
            """
                downloadUid = ?
                AND executionOwner = ?
                AND status = ?
                AND nativeAttempt = ?
                AND nativeUpdatedAt = ?
            """,
            arrayOf(
                expected.downloadUid,
                expected.state.executionOwner.storedValue,
                expected.state.status,
                expected.state.nativeAttempt.toString(),
                expected.state.nativeUpdatedAt.toString(),
            ),
        ) == 1
    }

    /**
     * Hands a failed native download back to the JS side as a webview transfer. It applies only to
     * a single-URL video or audio "download" that received zero bytes and failed with network,
     * browser-challenge or forbidden. Ownership flips to JS in pending state, and the stored URL
     * entry is rewritten for the webview transport.
     */
    override fun releaseToWebView(expected: DownloadLifecycleRecord, nowMs: Long): Boolean {
        // The snapshot check, the eligibility query and both updates run inside one
        // database.transaction block.
        return inTransaction {
            // Re-reading inside the transaction confirms the caller's snapshot is still current
            // before any other check is made. A record from an earlier poll that no longer equals
            // the stored row returns false without writing.
            if (read(expected.downloadUid) != expected ||
                expected.state.executionOwner != DownloadExecutionOwner.ANDROID ||
                expected.state.status != DownloadLifecyclePolicy.STATUS_ERROR
            ) return@inTransaction false
            // Non-lifecycle columns are read separately here. Any mismatch returns null, which
            // becomes false below. Column 4 is failureReason and column 3 is the raw urls JSON.
            val urls = database.query(
                "downloads",
                arrayOf(
                    "actionType",
                    "fileType",
                    "receivedBytes",
                    "urls",
                    "failureReason",
                ),
                "downloadUid = ?",
                arrayOf(expected.downloadUid),
                null,
                null,
                null,
                "1",
            ).use { cursor ->
                if (!cursor.moveToFirst() ||
                    cursor.getString(0) != "download" ||
                    cursor.getString(1) !in setOf("video", "audio") ||
                    cursor.getLong(2) != 0L ||
                    cursor.getString(4) !in setOf("network", "browser-challenge", "forbidden")
                ) return@use null
                // A urls value that is not a JSON array yields null rather than throwing, so the
                // handoff is just declined.
                runCatching { JSONArray(cursor.getString(3)) }.getOrNull()
            } ?: return@inTransaction false
            // Only a single-entry plan can be retargeted. Merge or segment plans with several
            // units are left native.
            if (urls.length() != 1) return@inTransaction false
            val item = urls.optJSONObject(0) ?: return@inTransaction false
            val url = item.optString("url")
            if (item.optBoolean("isCompleted") ||
                item.optString("transport") == "webview" ||
                !url.startsWith("https://")
            ) return@inTransaction false
            // The item is the object held inside `urls`, so these edits show up when the array is
            // serialized below. Clearing taskId and isDownloading separates the entry from the
            // native worker's state.
            item.put("transport", "webview").put("taskId", "").put("isDownloading", false)
            // Dropping transferPath means cleanupCancelledArtifacts no longer finds the native
            // attempt file through this entry.
            item.remove("transferPath")

            // Bumping the attempt fences out any native worker still holding the old attempt. For
            // example, if the attempt goes from 3 to 4, a late persistProgress with
            // expectedAttempt 3 matches no row. The stop reason is cleared and nativeUpdatedAt is
            // set to nowMs.
            if (!compareAndSet(
                    expected,
                    expected.copy(
                        state = expected.state.copy(
                            executionOwner = DownloadExecutionOwner.JS,
                            status = DownloadLifecyclePolicy.STATUS_PENDING,
                            nativeAttempt = expected.state.nativeAttempt + 1L,
                            nativeStopReason = "",
                            nativeUpdatedAt = nowMs,
                        ),
                    ),
                )
            ) return@inTransaction false
            // Runs only after the lifecycle swap succeeded. It writes the rewritten URL list and
            // clears failure, retry schedule and speed, so the JS side starts from a clean row.
            // Its row count is not checked.
            database.update(
                "downloads",
                ContentValues().apply {
                    put("urls", urls.toString())
                    put("failureReason", "")
                    put("failureStatusCode", 0)
                    put("autoRetryNextAt", 0)
                    put("downloadSpeed", 0)
                },
                "downloadUid = ?",
                arrayOf(expected.downloadUid),
            )
            true
        }
    }

    /**
     * Counts rows the JS side is actively transferring. Paused rows are excluded even if their
     * status still reads downloading.
     */
    override fun countJsActive(): Int {
        return database.rawQuery(
            """
            SELECT COUNT(*) FROM downloads
            WHERE executionOwner = 'js'
              AND status = 'downloading'
              AND isPaused = 0
            """,
            null,
        ).use { cursor ->
            check(cursor.moveToFirst()) { "Could not count active JS downloads" }
            // COUNT(*) always yields one row, so the check only fails if the query returns nothing
            // at all.
            cursor.getInt(0).coerceAtLeast(0)
        }
    }

    /**
     * Returns up to `limit` Android-owned pending rows, oldest createdAt first, each parsed into
     * work the coordinator can start or reject. A non-positive limit returns an empty list without
     * querying.
     */
    override fun readPending(limit: Int): List<DownloadCoordinatorWork> {
        if (limit <= 0) return emptyList()
        return database.query(
            "downloads",
            arrayOf(
                "downloadUid",
                "executionOwner",
                "status",
                "nativeAttempt",
                "nativeStopReason",
                "nativeUpdatedAt",
                "actionType",
                "fileType",
                "urls",
                "fileName",
                "fileThumbnail",
                "fileSource",
                "fileExt",
                "destinationKind",
                "destinationVolumeName",
                "destinationTreeUri",
                "destinationRelativeFolder",
                "destinationDisplayName",
            ),
            "executionOwner = ? AND status = ?",
            arrayOf(DownloadExecutionOwner.ANDROID.storedValue, DownloadLifecyclePolicy.STATUS_PENDING),
            null,
            null,
            "createdAt ASC",
            limit.toString(),
        ).use { cursor ->
            buildList {
                // Each row produces one work item even when parsing fails. In that case
                // transferRequest is null and rejectionReason says why, so the caller can move the
                // row out of pending.
                while (cursor.moveToNext()) {
                    val lifecycle = DownloadLifecycleRecord(
                        downloadUid = cursor.getString(0),
                        state = DownloadLifecycleState(
                            executionOwner = DownloadExecutionOwner.fromStoredValue(cursor.getString(1)),
                            status = cursor.getString(2),
                            nativeAttempt = cursor.getLong(3).coerceAtLeast(0),
                            nativeStopReason = cursor.getString(4).orEmpty(),
                            nativeUpdatedAt = cursor.getLong(5).coerceAtLeast(0),
                        ),
                    )
                    // expectedAttempt is the row's current attempt, so every transferPath must sit
                    // in an `.attempt-N` directory with N from 1 to that attempt.
                    val parsed = parseNativeTransfer(
                        downloadUid = lifecycle.downloadUid,
                        actionType = cursor.getString(6).orEmpty(),
                        fileType = cursor.getString(7).orEmpty(),
                        urlsJson = cursor.getString(8).orEmpty(),
                        fileExt = cursor.getString(12).orEmpty(),
                        expectedAttempt = lifecycle.state.nativeAttempt,
                    )
                    // A completion request is only built once the transfer parsed. Its source path
                    // is where the finished output will be: the unit output for a direct download,
                    // or processed/output.ext for a plan.
                    val completion = parsed.request?.let { request ->
                        parseCompletionRequest(
                            downloadUid = lifecycle.downloadUid,
                            transferPath = request.filePath,
                            fileName = cursor.getString(9).orEmpty(),
                            thumbnail = cursor.getString(10).orEmpty(),
                            sourceUrl = cursor.getString(11).orEmpty(),
                            fileExt = parsed.completionFileExt,
                            fileType = cursor.getString(7).orEmpty(),
                            destinationKind = cursor.getString(13).orEmpty(),
                            destinationVolumeName = cursor.getString(14).orEmpty(),
                            destinationTreeUri = cursor.getString(15).orEmpty(),
                            destinationRelativeFolder = cursor.getString(16).orEmpty(),
                            destinationDisplayName = cursor.getString(17).orEmpty(),
                        )
                    }
                    add(
                        DownloadCoordinatorWork(
                            lifecycle = lifecycle,
                            transferRequest = parsed.request,
                            completionRequest = completion,
                            rejectionReason = when {
                                parsed.request != null && completion == null -> "invalid-native-destination"
                                else -> parsed.rejectionReason
                            },
                        ),
                    )
                }
            }
        }
    }

    /**
     * Reads one row by uid, in the same shape as readPending but regardless of owner or status.
     * Returns null if the row is missing.
     */
    fun readHandoffCandidate(downloadUid: String): DownloadCoordinatorWork? {
        return database.query(
            "downloads",
            arrayOf(
                "downloadUid",
                "executionOwner",
                "status",
                "nativeAttempt",
                "nativeStopReason",
                "nativeUpdatedAt",
                "actionType",
                "fileType",
                "urls",
                "fileName",
                "fileThumbnail",
                "fileSource",
                "fileExt",
                "destinationKind",
                "destinationVolumeName",
                "destinationTreeUri",
                "destinationRelativeFolder",
                "destinationDisplayName",
            ),
            "downloadUid = ?",
            arrayOf(downloadUid),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            val lifecycle = DownloadLifecycleRecord(
                downloadUid = cursor.getString(0),
                state = DownloadLifecycleState(
                    executionOwner = DownloadExecutionOwner.fromStoredValue(cursor.getString(1)),
                    status = cursor.getString(2),
                    nativeAttempt = cursor.getLong(3).coerceAtLeast(0),
                    nativeStopReason = cursor.getString(4).orEmpty(),
                    nativeUpdatedAt = cursor.getLong(5).coerceAtLeast(0),
                ),
            )
            // A row still owned by JS will gain one attempt when handed to Android, so its paths
            // may already use the next attempt directory. For example, a JS row at attempt 2
            // accepts paths under `.attempt-3`, which is the workspace handoffLocalProcessing
            // creates.
            val parsed = parseNativeTransfer(
                downloadUid = lifecycle.downloadUid,
                actionType = cursor.getString(6).orEmpty(),
                fileType = cursor.getString(7).orEmpty(),
                urlsJson = cursor.getString(8).orEmpty(),
                fileExt = cursor.getString(12).orEmpty(),
                expectedAttempt = lifecycle.state.nativeAttempt +
                    if (lifecycle.state.executionOwner == DownloadExecutionOwner.JS) 1L else 0L,
            )
            val completion = parsed.request?.let { request ->
                parseCompletionRequest(
                    downloadUid = lifecycle.downloadUid,
                    transferPath = request.filePath,
                    fileName = cursor.getString(9).orEmpty(),
                    thumbnail = cursor.getString(10).orEmpty(),
                    sourceUrl = cursor.getString(11).orEmpty(),
                    fileExt = parsed.completionFileExt,
                    fileType = cursor.getString(7).orEmpty(),
                    destinationKind = cursor.getString(13).orEmpty(),
                    destinationVolumeName = cursor.getString(14).orEmpty(),
                    destinationTreeUri = cursor.getString(15).orEmpty(),
                    destinationRelativeFolder = cursor.getString(16).orEmpty(),
                    destinationDisplayName = cursor.getString(17).orEmpty(),
                )
            }
            DownloadCoordinatorWork(
                lifecycle = lifecycle,
                transferRequest = parsed.request,
                completionRequest = completion,
                rejectionReason = when {
                    parsed.request != null && completion == null -> "invalid-native-destination"
                    else -> parsed.rejectionReason
                },
            )
        }
    }

    /**
     * Finds Android-owned downloading rows parked with stop reason "processing", oldest first,
     * then re-reads each one in full. The two reads are separate queries, so a row deleted in
     * between yields null and is dropped by mapNotNull.
     */
    fun readPendingProcessing(limit: Int = 16): List<DownloadCoordinatorWork> {
        if (limit <= 0) return emptyList()
        val ownedIds = database.query(
            "downloads",
            arrayOf("downloadUid"),
            "executionOwner = 'android' " +
                "AND status = 'downloading' AND nativeStopReason = 'processing'",
            null,
            null,
            null,
            "createdAt ASC",
            limit.toString(),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.getString(0))
            }
        }
        return ownedIds.mapNotNull(::readHandoffCandidate)
    }

    /**
     * Cheap existence check for the same predicate readPendingProcessing uses. LIMIT 1 stops at
     * the first match.
     */
    fun hasPendingProcessing(): Boolean {
        return database.rawQuery(
            """
             SELECT 1 FROM downloads
             WHERE executionOwner = 'android'
               AND status = 'downloading'
               AND nativeStopReason = 'processing'
             LIMIT 1
            """,
            null,
        ).use { cursor -> cursor.moveToFirst() }
    }

    /**
     * Raises totalBytes only. For example, with 500 stored, an incoming 300 keeps 500 and an
     * incoming 800 writes 800. A NULL column counts as 0. The row must still be Android-owned,
     * downloading and on the caller's attempt. nativeUpdatedAt is always refreshed on a match.
     */
    override fun persistMetadata(
        downloadUid: String,
        expectedAttempt: Long,
        totalBytes: Long,
        updatedAt: Long,
    ): Boolean {
        return executeUpdate(
            """
            UPDATE downloads
            SET totalBytes = CASE
                    WHEN ? > COALESCE(totalBytes, 0) THEN ?
                    ELSE COALESCE(totalBytes, 0)
                END,
                nativeUpdatedAt = ?
            WHERE downloadUid = ?
              AND executionOwner = 'android'
              AND status = 'downloading'
              AND nativeAttempt = ?
            """,
            listOf(
                totalBytes,
                totalBytes,
                updatedAt,
                downloadUid,
                expectedAttempt,
            ),
        ) == 1
    }

    /**
     * Progress, received bytes and total bytes never move backwards, so progress reports that
     * arrive out of order cannot shrink the visible counts. Speed and updatedAt are plain
     * overwrites. Each monotonic value is bound twice, once for the WHEN comparison and once for
     * the THEN result.
     */
    override fun persistProgress(
        downloadUid: String,
        expectedAttempt: Long,
        update: DownloadProgressUpdate,
    ): Boolean {
        return executeUpdate(
            """
            UPDATE downloads
            SET progress = CASE
                    WHEN ? > COALESCE(progress, 0) THEN ?
                    ELSE COALESCE(progress, 0)
                END,
                receivedBytes = CASE
                    WHEN ? > COALESCE(receivedBytes, 0) THEN ?
                    ELSE COALESCE(receivedBytes, 0)
                END,
                totalBytes = CASE
                    WHEN ? > COALESCE(totalBytes, 0) THEN ?
                    ELSE COALESCE(totalBytes, 0)
                END,
                downloadSpeed = ?,
                nativeUpdatedAt = ?
            WHERE downloadUid = ?
              AND executionOwner = 'android'
              AND status = 'downloading'
              AND nativeAttempt = ?
            """,
            listOf(
                update.progress,
                update.progress,
                update.receivedBytes,
                update.receivedBytes,
                update.totalBytes,
                update.totalBytes,
                update.downloadSpeed,
                update.updatedAt,
                downloadUid,
                expectedAttempt,
            ),
        ) == 1
    }

    /**
     * Marks the transfer finished. Progress becomes 100, and receivedBytes is raised to totalBytes
     * when it is lower. For example, total 1000 with received 990 becomes 1000. Because status
     * leaves 'downloading', later progress writes for this attempt no longer match.
     */
    override fun persistTransferred(
        downloadUid: String,
        expectedAttempt: Long,
        updatedAt: Long,
    ): Boolean {
        return executeUpdate(
            """
            UPDATE downloads
            SET status = 'native-transferred',
                isPaused = 0,
                progress = 100,
                receivedBytes = CASE
                    WHEN COALESCE(totalBytes, 0) > COALESCE(receivedBytes, 0)
                        THEN COALESCE(totalBytes, 0)
                    ELSE COALESCE(receivedBytes, 0)
                END,
                downloadSpeed = 0,
                nativeStopReason = '',
                nativeUpdatedAt = ?
            WHERE downloadUid = ?
              AND executionOwner = 'android'
              AND status = 'downloading'
              AND nativeAttempt = ?
            """,
            listOf(updatedAt, downloadUid, expectedAttempt),
        ) == 1
    }

    /**
     * Keeps the row in downloading but tags it "processing". Progress is raised to at least 99, so
     * 40 becomes 99 and 100 stays 100. The tag makes recoverStaleClaims skip the row and makes
     * readPendingProcessing and hasPendingProcessing find it.
     */
    override fun persistProcessing(
        downloadUid: String,
        expectedAttempt: Long,
        updatedAt: Long,
    ): Boolean {
        return executeUpdate(
            """
            UPDATE downloads
            SET progress = CASE WHEN progress < 99 THEN 99 ELSE progress END,
                downloadSpeed = 0,
                nativeStopReason = 'processing',
                nativeUpdatedAt = ?
            WHERE downloadUid = ?
              AND executionOwner = 'android'
              AND status = 'downloading'
              AND nativeAttempt = ?
            """,
            listOf(updatedAt, downloadUid, expectedAttempt),
        ) == 1
    }

    /**
     * Moves the row to error and sets the retry schedule in the same statement. For example, with
     * autoRetryNextAt T, max 3 and a stored count of 2, the column becomes T. With count 3, or
     * with T of 0, it becomes 0 and no auto-retry is due.
     */
    override fun persistFailure(
        downloadUid: String,
        expectedAttempt: Long,
        update: DownloadFailureUpdate,
    ): Boolean {
        // The status change and the history insert run in one database.transaction block.
        val updated = inTransaction {
            val changed = executeUpdate(
                """
                UPDATE downloads
                SET status = 'error',
                    isPaused = 0,
                    downloadSpeed = 0,
                    failureReason = ?,
                    failureStatusCode = ?,
                    autoRetryNextAt = CASE
                        WHEN ? > 0 AND autoRetryCount < ? THEN ?
                        ELSE 0
                    END,
                    nativeStopReason = ?,
                    nativeUpdatedAt = ?
                WHERE downloadUid = ?
                  AND executionOwner = 'android'
                  AND status = 'downloading'
                  AND nativeAttempt = ?
                """,
                listOf(
                    update.failureReason,
                    update.statusCode,
                    update.autoRetryNextAt,
                    update.autoRetryMaxAttempts,
                    update.autoRetryNextAt,
                    update.stopReason,
                    update.updatedAt,
                    downloadUid,
                    expectedAttempt,
                ),
            ) == 1
            // History is written only when this call actually changed the row, so a fenced-out
            // worker leaves no trace.
            if (changed) {
                insertHistory(downloadUid, expectedAttempt, "failed", update.failureReason, update.updatedAt)
            }
            changed
        }
        // The notification is posted after the transaction returns, and only on success.
        // notifyOutcome reads autoRetryNextAt to decide whether to say a retry will follow.
        if (updated) notifyOutcome(downloadUid, expectedAttempt, "failed")
        return updated
    }

    /**
     * Terminal cancellation from a full lifecycle snapshot. It uses the same five-field guard as
     * compareAndSet, and also resets progress, bytes, retry counters and failure fields, with
     * failureReason 'cancelled'. That reason is what cleanupCancelledArtifacts later requires.
     */
    override fun persistCancellation(
        expected: DownloadLifecycleRecord,
        replacement: DownloadLifecycleRecord,
    ): Boolean = inTransaction {
        require(expected.downloadUid == replacement.downloadUid) {
            "Cancellation cannot change downloadUid"
        }
        // Status is always written as 'error', so a replacement with any other status is refused
        // up front rather than stored inconsistently.
        require(replacement.state.status == DownloadLifecyclePolicy.STATUS_ERROR) { "Cancellation must be terminal" }
        val changed = executeUpdate(
            """
            UPDATE downloads
              SET executionOwner = ?,
                  status = 'error',
                  isCompleted = 0,
                  isPaused = 0,
                  progress = 0,
                  receivedBytes = 0,
                  downloadSpeed = 0,
                  failureReason = 'cancelled',
                  failureStatusCode = 0,
                  autoRetryCount = 0,
                  autoRetryNextAt = 0,
                  nativeAttempt = ?,
                  nativeStopReason = ?,
                  nativeUpdatedAt = ?
            WHERE downloadUid = ?
              AND executionOwner = ?
              AND status = ?
              AND nativeAttempt = ?
              AND nativeUpdatedAt = ?
            """,
            listOf(
                replacement.state.executionOwner.storedValue,
                replacement.state.nativeAttempt,
                replacement.state.nativeStopReason,
                replacement.state.nativeUpdatedAt,
                expected.downloadUid,
                expected.state.executionOwner.storedValue,
                expected.state.status,
                expected.state.nativeAttempt,
                expected.state.nativeUpdatedAt,
            ),
        ) == 1
        // History is keyed by the replacement attempt. insertHistory only copies rows owned by
        // 'android', so no history row appears when the replacement owner is different.
        // Cancellation posts no notification.
        if (changed) insertHistory(
            replacement.downloadUid,
            replacement.state.nativeAttempt,
            "cancelled",
            "cancelled",
            replacement.state.nativeUpdatedAt,
        )
        changed
    }

    /**
     * Turns an Android-owned error row back into pending for a user-started retry. Retry count,
     * schedule and failure fields are reset. Status is always written as 'pending' and owner is
     * left as 'android', whatever replacement.state holds for them. Only the replacement's
     * attempt, stop reason and timestamp are used.
     */
    override fun persistManualRetry(
        expected: DownloadLifecycleRecord,
        replacement: DownloadLifecycleRecord,
    ): Boolean {
        require(expected.downloadUid == replacement.downloadUid) { "Retry cannot change downloadUid" }
        return executeUpdate(
            """
                UPDATE downloads
                  SET status = 'pending',
                      isCompleted = 0,
                      isPaused = 0,
                      downloadSpeed = 0,
                      autoRetryCount = 0,
                      autoRetryNextAt = 0,
                      failureReason = '',
                      failureStatusCode = 0,
                      destinationErrorCode = '',
                      nativeAttempt = ?,
                      nativeStopReason = ?,
                      nativeUpdatedAt = ?
                WHERE downloadUid = ?
                  AND executionOwner = 'android'
                  AND status = 'error'
                  AND nativeAttempt = ?
                  AND nativeUpdatedAt = ?
                """,
            listOf(
                replacement.state.nativeAttempt,
                replacement.state.nativeStopReason,
                replacement.state.nativeUpdatedAt,
                expected.downloadUid,
                expected.state.nativeAttempt,
                expected.state.nativeUpdatedAt,
            ),
        ) == 1
    }

    /**
     * Deletes leftover files for an Android-owned cancelled row and returns how many regular files
     * were removed. Candidates are the row's filePath plus each URL entry's transferPath, kept
     * only when they resolve inside the transfer root. The linked set drops duplicates, such as
     * filePath equal to a unit path.
     */
    override fun cleanupCancelledArtifacts(downloadUid: String): Int {
        val candidatePaths = linkedSetOf<String>()
        database.query(
            "downloads",
            arrayOf("filePath", "urls"),
            "downloadUid = ? AND executionOwner = 'android' AND failureReason = 'cancelled'",
            arrayOf(downloadUid),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use
            // A blank or out-of-root filePath is simply skipped.
            cursor.getString(0).orEmpty().takeIf(::isOwnedTransferPath)?.let(candidatePaths::add)
            // A malformed urls value is ignored. Entries gathered before the parse error are still
            // deleted.
            runCatching {
                val array = JSONArray(cursor.getString(1).orEmpty())
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    item.optString("transferPath")
                        .takeIf(::isOwnedTransferPath)
                        ?.let(candidatePaths::add)
                }
            }
        }
        var deleted = 0
        candidatePaths.forEach { rawPath ->
            val file = runCatching { File(rawPath).canonicalFile }.getOrNull() ?: return@forEach
            // Only regular files are counted. Directories removed by the loop below do not add to
            // the returned total.
            if (file.isFile && file.delete()) deleted += 1
            // Remove emptied parent directories up to, but not including, the transfer root.
            var current = file.parentFile
            // The walk stops at the transfer root, at any directory outside it, at the first
            // directory that still has entries or cannot be listed, and at the first failed
            // delete.
            while (current != null &&
                current != transferRoot &&
                isOwnedTransferPath(current.path) &&
                current.list()?.isEmpty() == true &&
                current.delete()
            ) current = current.parentFile
        }
        return deleted
    }

    /**
     * Returns the earliest scheduled auto-retry time among Android-owned error rows, or null when
     * none is scheduled. MIN over no rows yields one NULL row, which is why isNull is checked.
     */
    override fun readEarliestRetryAt(): Long? {
        return database.rawQuery(
            """
            SELECT MIN(autoRetryNextAt) FROM downloads
            WHERE executionOwner = 'android'
              AND status = 'error'
              AND autoRetryNextAt > 0
            """,
            null,
        ).use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null }
    }

    /**
     * Returns Android-owned uids whose status is in the set, oldest first. One "?" placeholder is
     * emitted per status and bound in the set's iteration order. An empty set returns early
     * because `IN ()` would not be valid SQL.
     */
    fun readAndroidDownloadUids(statuses: Set<String>): List<String> {
        if (statuses.isEmpty()) return emptyList()
        database.rawQuery(
            """
                SELECT downloadUid FROM downloads
                WHERE executionOwner = 'android'
                  AND status IN (${statuses.joinToString(",") { "?" }})
                ORDER BY createdAt ASC
                """.trimIndent(),
            statuses.toTypedArray<String>(),
        ).use { cursor ->
            return buildList {
                while (cursor.moveToNext()) add(cursor.getString(0))
            }
        }
    }

    /**
     * Walks every Android-owned error row. cleanupCancelledArtifacts itself keeps only the
     * cancelled ones, so other errors add 0 to the sum.
     */
    fun cleanupAbandonedCancelledArtifacts(): Int {
        return readAndroidDownloadUids(setOf(DownloadLifecyclePolicy.STATUS_ERROR))
            .sumOf(::cleanupCancelledArtifacts)
    }

    /**
     * Requeues due auto-retries. The subquery picks at most `limit` error rows whose
     * autoRetryNextAt is in (0, nowMs], earliest first. The outer predicates repeat the filter so
     * only still-eligible rows change. For example, with nowMs 1000, due times 500, 900 and 1200,
     * and limit 1, only the 500 row moves. Returns the number of rows changed.
     */
    override fun activateDueRetries(nowMs: Long, limit: Int): Int {
        if (limit <= 0) return 0
        return executeUpdate(
            """
                UPDATE downloads
                  SET status = 'pending',
                      isPaused = 0,
                      downloadSpeed = 0,
                      autoRetryCount = autoRetryCount + 1,
                      autoRetryNextAt = 0,
                      failureReason = '',
                      failureStatusCode = 0,
                      destinationErrorCode = '',
                      nativeAttempt = nativeAttempt + 1,
                      nativeStopReason = 'auto-retry',
                      nativeUpdatedAt = ?
                WHERE downloadUid IN (
                    SELECT downloadUid FROM downloads
                     WHERE executionOwner = 'android'
                       AND status = 'error'
                       AND autoRetryNextAt > 0
                       AND autoRetryNextAt <= ?
                     ORDER BY autoRetryNextAt ASC
                     LIMIT ?
                )
                  AND executionOwner = 'android'
                  AND status = 'error'
                  AND autoRetryNextAt > 0
                  AND autoRetryNextAt <= ?
                """,
            listOf(nowMs, nowMs, limit, nowMs),
        )
    }

    /**
     * True when at least one Android-owned pending row was requeued by auto-retry or tagged
     * 'retry-workmanager-stopped'.
     */
    override fun hasPendingRetryWork(): Boolean = database.rawQuery(
        """
            SELECT 1 FROM downloads
            WHERE executionOwner = 'android'
              AND status = 'pending'
              AND nativeStopReason IN ('auto-retry', 'retry-workmanager-stopped')
            LIMIT 1
            """,
        null,
    ).use { cursor -> cursor.moveToFirst() }

    /**
     * Ends auto-retry for one error row by setting autoRetryCount to the clamped cap and clearing
     * the schedule. A later persistFailure with the same cap then fails `autoRetryCount < ?` and
     * schedules nothing. Unlike the progress writes, this is not guarded by nativeAttempt.
     */
    fun stopAutoRetry(downloadUid: String, maxAttempts: Int, updatedAt: Long): Boolean {
        // Clamps the count into 1..MAX_AUTO_RETRY_ATTEMPTS. For example, 0 is stored as 1.
        val safeMax = maxAttempts.coerceIn(1, DownloadHostSettingsPolicy.MAX_AUTO_RETRY_ATTEMPTS)
        return executeUpdate(
            """
                UPDATE downloads
                  SET autoRetryCount = ?,
                      autoRetryNextAt = 0,
                      nativeStopReason = 'auto-retry-stopped',
                      nativeUpdatedAt = ?
                WHERE downloadUid = ?
                  AND executionOwner = 'android'
                  AND status = 'error'
                """,
            listOf(safeMax, updatedAt, downloadUid),
        ) == 1
    }

    /**
     * Starts publication: the row becomes native-transferred/publishing with both byte counts set
     * to totalBytes and filePath set to the transfer output. It is accepted from 'downloading', or
     * as a repeat of an earlier begin that recorded no checkpoint URIs and the same byte totals.
     * Calling it again after an interruption therefore succeeds instead of being fenced out.
     */
    override fun beginPublication(
        request: DownloadCompletionRequest,
        expectedAttempt: Long,
        totalBytes: Long,
        updatedAt: Long,
    ): Boolean {
        return executeUpdate(
            """
            UPDATE downloads
            SET status = 'native-transferred',
                isCompleted = 0,
                isPaused = 0,
                progress = 100,
                receivedBytes = ?,
                totalBytes = ?,
                downloadSpeed = 0,
                filePath = ?,
                destinationUri = '',
                mediaStoreUri = '',
                publicationState = 'publishing',
                destinationErrorCode = '',
                failureReason = '',
                failureStatusCode = 0,
                autoRetryNextAt = 0,
                nativeStopReason = '',
                nativeUpdatedAt = ?
            WHERE downloadUid = ?
              AND executionOwner = 'android'
              AND nativeAttempt = ?
              AND (
                status = 'downloading'
                OR (status = 'native-transferred' AND publicationState = 'publishing'
                    AND COALESCE(destinationUri, '') = ''
                    AND COALESCE(mediaStoreUri, '') = ''
                    AND totalBytes = ? AND receivedBytes = ?)
              )
            """,
            listOf(
                totalBytes,
                totalBytes,
                request.sourcePath,
                updatedAt,
                request.downloadUid,
                expectedAttempt,
                totalBytes,
                totalBytes,
            ),
        ) == 1
    }

    /**
     * Records the destination asset URI, the MediaStore URI and the expected size while still
     * publishing. readInterruptedPublications can then resume against the same asset, and
     * commitPublication requires this exact destinationUri.
     */
    override fun checkpointPublication(
        downloadUid: String,
        expectedAttempt: Long,
        checkpoint: DownloadPublicationCheckpoint,
        updatedAt: Long,
    ): Boolean {
        return executeUpdate(
            """
            UPDATE downloads
            SET destinationUri = ?,
                mediaStoreUri = ?,
                totalBytes = ?,
                receivedBytes = ?,
                nativeUpdatedAt = ?
            WHERE downloadUid = ?
              AND executionOwner = 'android'
              AND status = 'native-transferred'
              AND publicationState = 'publishing'
              AND nativeAttempt = ?
            """,
            listOf(
                checkpoint.assetUri,
                checkpoint.mediaStoreUri,
                checkpoint.expectedBytes,
                checkpoint.expectedBytes,
                updatedAt,
                downloadUid,
                expectedAttempt,
            ),
        ) == 1
    }

    /**
     * Finalizes a publication as completed, writes a history row and posts a notification on
     * success. The guard `destinationUri = ?` ties the commit to the asset recorded by
     * checkpointPublication, so committing a different asset changes nothing.
     */
    override fun commitPublication(
        request: DownloadCompletionRequest,
        expectedAttempt: Long,
        checkpoint: DownloadPublicationCheckpoint,
        legacyFilePath: String,
        updatedAt: Long,
    ): Boolean {
        // A blank legacyFilePath means the file was published to its destination, so the
        // checkpoint URIs are kept and the state becomes 'published'. Otherwise the URIs are
        // cleared, filePath holds the private legacy path, and the state becomes 'legacy-private'.
        val publishedToMediaStore = legacyFilePath.isBlank()
        val updated = inTransaction {
            val changed = executeUpdate(
                """
                UPDATE downloads
                  SET status = 'completed',
                      isCompleted = 1,
                      isPaused = 0,
                      progress = 100,
                      receivedBytes = ?,
                      totalBytes = ?,
                      downloadSpeed = 0,
                      filePath = ?,
                      fileExt = ?,
                      destinationUri = ?,
                      mediaStoreUri = ?,
                      publicationState = ?,
                      destinationErrorCode = '',
                      failureReason = '',
                      failureStatusCode = 0,
                      autoRetryNextAt = 0,
                      nativeStopReason = '',
                      nativeUpdatedAt = ?
                WHERE downloadUid = ?
                  AND executionOwner = 'android'
                  AND status = 'native-transferred'
                  AND publicationState = 'publishing'
                  AND destinationUri = ?
                  AND nativeAttempt = ?
                """,
                listOf(
                    checkpoint.expectedBytes,
                    checkpoint.expectedBytes,
                    legacyFilePath,
                    request.fileExt,
                    if (publishedToMediaStore) checkpoint.assetUri else "",
                    if (publishedToMediaStore) checkpoint.mediaStoreUri else "",
                    if (publishedToMediaStore) "published" else "legacy-private",
                    updatedAt,
                    request.downloadUid,
                    checkpoint.assetUri,
                    expectedAttempt,
                ),
            ) == 1
            // The history insert copies the row after the UPDATE, so it already carries the final
            // filePath, URI and byte count.
            if (changed) insertHistory(
                request.downloadUid,
                expectedAttempt,
                "completed",
                "",
                updatedAt,
            )
            changed
        }
        if (updated) notifyOutcome(request.downloadUid, expectedAttempt, "completed")
        return updated
    }

    /**
     * Records a failed publication as an error row with publicationState 'publication-failed' and
     * clears both URIs. It is accepted from 'downloading' or from an unfinished publication on
     * this attempt. Stored byte counts are replaced only when failure.totalBytes is positive, so 0
     * keeps the earlier values.
     */
    override fun commitPublicationFailure(
        request: DownloadCompletionRequest,
        expectedAttempt: Long,
        failure: DownloadPublicationFailure,
    ): Boolean {
        val updated = inTransaction {
            val changed = executeUpdate(
                """
                UPDATE downloads
                SET status = 'error',
                    isCompleted = 0,
                    isPaused = 0,
                    downloadSpeed = 0,
                    filePath = ?,
                    destinationUri = '',
                    mediaStoreUri = '',
                    publicationState = 'publication-failed',
                    destinationErrorCode = ?,
                    failureReason = ?,
                    failureStatusCode = 0,
                    totalBytes = CASE WHEN ? > 0 THEN ? ELSE totalBytes END,
                    receivedBytes = CASE WHEN ? > 0 THEN ? ELSE receivedBytes END,
                    autoRetryNextAt = 0,
                    nativeStopReason = ?,
                    nativeUpdatedAt = ?
                WHERE downloadUid = ?
                  AND executionOwner = 'android'
                  AND nativeAttempt = ?
                  AND (
                    status = 'downloading'
                    OR (status = 'native-transferred' AND publicationState = 'publishing')
                  )
                """,
                listOf(
                    request.sourcePath,
                    failure.destinationErrorCode,
                    failure.failureReason,
                    failure.totalBytes,
                    failure.totalBytes,
                    failure.totalBytes,
                    failure.totalBytes,
                    failure.stopReason,
                    failure.updatedAt,
                    request.downloadUid,
                    expectedAttempt,
                ),
            ) == 1
            // Written only when the row changed, in the same database.transaction block as the
            // update.
            if (changed) insertHistory(
                request.downloadUid,
                expectedAttempt,
                "failed",
                failure.failureReason,
                failure.updatedAt,
            )
            changed
        }
        if (updated) notifyOutcome(request.downloadUid, expectedAttempt, "failed")
        return updated
    }

    /**
     * Lists Android-owned rows stuck in native-transferred/publishing, oldest first, so
     * publication can be resumed. Rows whose stored destination or name no longer yields a
     * completion request are skipped.
     */
    override fun readInterruptedPublications(): List<InterruptedDownloadPublication> {
        database.query(
            "downloads",
            arrayOf(
                "downloadUid",
                "nativeAttempt",
                "filePath",
                "fileName",
                "fileThumbnail",
                "fileSource",
                "fileExt",
                "fileType",
                "destinationKind",
                "destinationVolumeName",
                "destinationTreeUri",
                "destinationRelativeFolder",
                "destinationDisplayName",
                "destinationUri",
                "mediaStoreUri",
                "totalBytes",
            ),
            "executionOwner = 'android' AND status = 'native-transferred' " +
                "AND publicationState = 'publishing'",
            null,
            null,
            null,
            "createdAt ASC",
        ).use { cursor ->
            return buildList {
                while (cursor.moveToNext()) {
                    val downloadUid = cursor.getString(0)
                    val request = parseCompletionRequest(
                        downloadUid = downloadUid,
                        transferPath = cursor.getString(2).orEmpty(),
                        fileName = cursor.getString(3).orEmpty(),
                        thumbnail = cursor.getString(4).orEmpty(),
                        sourceUrl = cursor.getString(5).orEmpty(),
                        fileExt = cursor.getString(6).orEmpty(),
                        fileType = cursor.getString(7).orEmpty(),
                        destinationKind = cursor.getString(8).orEmpty(),
                        destinationVolumeName = cursor.getString(9).orEmpty(),
                        destinationTreeUri = cursor.getString(10).orEmpty(),
                        destinationRelativeFolder = cursor.getString(11).orEmpty(),
                        destinationDisplayName = cursor.getString(12).orEmpty(),
                    ) ?: continue
                    // A blank destinationUri means the interruption came before
                    // checkpointPublication, so the checkpoint is null and publication starts
                    // fresh. The expected size is still passed for comparison.
                    val checkpointUri = cursor.getString(13).orEmpty().ifBlank { null }
                    val checkpoint = checkpointUri?.let {
                        DownloadPublicationCheckpoint(
                            assetUri = it,
                            mediaStoreUri = cursor.getString(14).orEmpty(),
                            expectedBytes = cursor.getLong(15).coerceAtLeast(0),
                        )
                    }
                    add(
                        InterruptedDownloadPublication(
                            request = request,
                            attempt = cursor.getLong(1).coerceAtLeast(0),
                            checkpoint = checkpoint,
                            expectedBytes = cursor.getLong(15).coerceAtLeast(0),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Parks every Android-owned downloading row that is not in local processing as paused with
     * stop reason 'system-stopped', and bumps its attempt so any surviving worker's writes fail.
     * COALESCE matters here: with a NULL stop reason, `NULL <> 'processing'` would be NULL and the
     * row would be skipped. Returns the number of rows changed.
     */
    fun recoverStaleClaims(updatedAt: Long): Int {
        return executeUpdate(
            """
            UPDATE downloads
            SET status = 'paused',
                isPaused = 1,
                downloadSpeed = 0,
                nativeAttempt = nativeAttempt + 1,
                nativeStopReason = 'system-stopped',
                nativeUpdatedAt = ?
            WHERE executionOwner = 'android'
              AND status = 'downloading'
              AND COALESCE(nativeStopReason, '') <> 'processing'
            """,
            listOf(updatedAt),
        )
    }

    fun inspect(): DownloadDatabaseInspection {
        val version = queryInt("PRAGMA user_version")
        val journalMode = queryString("PRAGMA journal_mode")
        val busyTimeout = queryInt("PRAGMA busy_timeout")
        val columns = mutableSetOf<String>()
        database.rawQuery("PRAGMA table_info(downloads)", null).use { cursor ->
            val name = cursor.getColumnIndexOrThrow("name")
            while (cursor.moveToNext()) columns += cursor.getString(name)
        }
        return DownloadDatabaseInspection(
            path = databaseFile.path,
            userVersion = version,
            journalMode = journalMode,
            busyTimeoutMs = busyTimeout,
            hasLifecycleColumns = columns.containsAll(DownloadDatabaseContract.LIFECYCLE_COLUMNS),
        )
    }

    /**
     * Converts a JS-owned downloading row into an Android-owned local trim or convert job. The
     * source file is validated and copied into a new attempt workspace, and the row is rewritten
     * as a single-unit plan tagged 'processing'. Each failure returns success false with a reason
     * code and the current attempt, which is 0 before the row has been read.
     */
    @Throws(IOException::class, JSONException::class)
    fun handoffLocalProcessing(
        downloadUid: String,
        sourcePath: String,
        requestedFileUid: String,
        inputType: String,
        kind: String,
        startSeconds: Double,
        durationSeconds: Double,
        fadeIn: Boolean,
        fadeOut: Boolean,
        convert: Boolean,
        updatedAt: Long,
    ): DownloadLocalProcessingHandoff {
        // Only the "convert" and "trim" kinds and the "video" and "audio" input types are
        // accepted. Anything else is rejected before any file or database access.
        if (kind !in setOf("convert", "trim") || inputType !in setOf("video", "audio")) {
            return DownloadLocalProcessingHandoff(false, 0, "invalid-processing-kind")
        }
        // Both values must be finite and within 0..MAX_LOCAL_MEDIA_SECONDS. A trim also needs a
        // non-zero duration, while a convert may pass 0. The same bounds are enforced again by
        // parseLocalProcessing when the plan is read back.
        if (!startSeconds.isFinite() || startSeconds < 0 || startSeconds > MAX_LOCAL_MEDIA_SECONDS ||
            !durationSeconds.isFinite() || durationSeconds < 0 || durationSeconds > MAX_LOCAL_MEDIA_SECONDS ||
            (kind == "trim" && durationSeconds == 0.0)
        ) {
            return DownloadLocalProcessingHandoff(false, 0, "invalid-processing-range")
        }
        // The uid must be a positive Int because the unit task id is derived from it numerically.
        val numericDownloadUid = downloadUid.toIntOrNull()
            ?: return DownloadLocalProcessingHandoff(false, 0, "invalid-download-uid")
        if (numericDownloadUid <= 0) {
            return DownloadLocalProcessingHandoff(false, 0, "invalid-download-uid")
        }
        // The 180-character cap leaves room for the "local_" prefix added below. 180 + 6 = 186,
        // which is exactly the longest name OPAQUE_FILE_ID accepts, so the prefixed name still
        // passes parseNativeTransfer.
        val fileUid = requestedFileUid.takeIf {
            it.length <= 180 && OPAQUE_FILE_ID.matches(it) && it !in setOf(".", "..")
        }
            ?: return DownloadLocalProcessingHandoff(false, 0, "invalid-file-uid")
        val sourceFile = runCatching { File(sourcePath).canonicalFile }.getOrNull()
            ?: return DownloadLocalProcessingHandoff(false, 0, "invalid-source-path")
        // An empty or missing source is rejected before the content inspection.
        if (!sourceFile.isFile || sourceFile.length() <= 0) {
            return DownloadLocalProcessingHandoff(false, 0, "source-missing")
        }
        // Rejects sources that MediaPayloadInspector.inspectFile does not accept, before anything
        // is copied.
        if (!MediaPayloadInspector.inspectFile(sourceFile).accepted) {
            return DownloadLocalProcessingHandoff(false, 0, "invalid-source-media")
        }
        val row = database.query(
            "downloads",
            arrayOf(
                "executionOwner",
                "status",
                "nativeAttempt",
            ),
            "downloadUid = ?",
            arrayOf(downloadUid),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) null else Triple(
                cursor.getString(0).orEmpty(),
                cursor.getString(1).orEmpty(),
                cursor.getLong(2).coerceAtLeast(0),
            )
        } ?: return DownloadLocalProcessingHandoff(false, 0, "row-missing")
        // Only a row that JS owns and is actively downloading can be handed off. The returned
        // attempt lets the caller see the row's current value.
        if (row.first != DownloadExecutionOwner.JS.storedValue || row.second != DownloadLifecyclePolicy.STATUS_DOWNLOADING) {
            return DownloadLocalProcessingHandoff(false, row.third, "row-not-eligible")
        }
        // The new attempt is current + 1, matching the +1 that readHandoffCandidate allows for JS
        // rows. For example, a row at attempt 2 gets the workspace `<uid>/.attempt-3`.
        val attempt = row.third + 1
        val inputFileUid = "local_$fileUid"
        val workspace = File(File(transferRoot, downloadUid), ".attempt-$attempt")
        if (!workspace.isDirectory && !workspace.mkdirs()) {
            return DownloadLocalProcessingHandoff(false, row.third, "workspace-unavailable")
        }
        // The name has no "..", but the canonical check still keeps the copy target inside the
        // transfer root even when a directory on the way resolves elsewhere.
        val inputFile = File(workspace, inputFileUid).canonicalFile
        if (!isOwnedTransferPath(inputFile.path)) {
            return DownloadLocalProcessingHandoff(false, row.third, "invalid-owned-source")
        }
        // Any exception from the copy, not just IOException, becomes source-copy-failed. The row
        // is untouched at this point.
        runCatching {
            DownloadPipelineFiles.concatAtomically(
                output = inputFile,
                sourcePaths = listOf(sourceFile.path),
            )
        }.getOrElse {
            return DownloadLocalProcessingHandoff(false, row.third, "source-copy-failed")
        }
        // The unit is built to pass parseNativeTransfer. Its taskId is the index-0 unit id and its
        // URL is parseable HTTP on the reserved .invalid domain. It has no transport field, and
        // its transferPath file name equals fileUid because no auth is set. The headers are empty
        // and headerOrigin shares the URL's origin.
        val sourceUnit = JSONObject()
            .put("taskId", nativeTransferUnitTaskId(numericDownloadUid, 0).toString())
            .put("url", "https://local.invalid/$downloadUid/$inputFileUid")
            .put("headerOrigin", "https://local.invalid/")
            .put("fileUid", inputFileUid)
            .put("headers", JSONObject())
            .put("isCompleted", false)
            .put("isDownloading", false)
            .put("type", inputType)
            .put("transferPath", inputFile.path)
            .put(
                "localProcessing",
                JSONObject()
                    .put("kind", kind)
                    .put("startSeconds", startSeconds)
                    .put("durationSeconds", durationSeconds)
                    .put("fadeIn", fadeIn)
                    .put("fadeOut", fadeOut)
                    .put("convert", convert || kind == "convert"),
            )
        val updatedUrls = JSONArray().put(sourceUnit)
        // Status is left as 'downloading'. Combined with the 'processing' stop reason, this keeps
        // the row out of recoverStaleClaims and visible to readPendingProcessing. actionType
        // becomes the kind so the plan parser takes the trim or convert branch.
        val values = ContentValues().apply {
            put("executionOwner", DownloadExecutionOwner.ANDROID.storedValue)
            put("actionType", kind)
            put("urls", updatedUrls.toString())
            put("nativeAttempt", attempt)
            put("nativeStopReason", "processing")
            put("nativeUpdatedAt", updatedAt)
        }
        // The update is guarded by the attempt read above, so a concurrent handoff or JS state
        // change makes this match zero rows.
        val updated = database.update(
            "downloads",
            values,
            "downloadUid = ? AND executionOwner = 'js' AND status = 'downloading' AND nativeAttempt = ?",
            arrayOf(downloadUid, row.third.toString()),
        ) == 1
        // The losing caller removes its copied input. The workspace directory itself is left in
        // place.
        if (!updated) {
            inputFile.delete()
            return DownloadLocalProcessingHandoff(false, row.third, "handoff-contended")
        }
        return DownloadLocalProcessingHandoff(true, attempt, "accepted")
    }

    private fun queryInt(sql: String): Int = database.rawQuery(sql, null).use { cursor ->
        check(cursor.moveToFirst()) { "No result for $sql" }
        cursor.getInt(0)
    }

    private fun queryString(sql: String): String = database.rawQuery(sql, null).use { cursor ->
        check(cursor.moveToFirst()) { "No result for $sql" }
        cursor.getString(0).orEmpty()
    }

    /**
     * Validates a row's JSON URL plan and builds either a direct single-file request or a
     * multi-unit plan request. It returns a rejection reason instead of throwing. Every unit must
     * name an owned path under `<root>/<uid>/.attempt-N` with N ≤ expectedAttempt, and all units
     * must share one attempt directory.
     */
    private fun parseNativeTransfer(
        downloadUid: String,
        actionType: String,
        fileType: String,
        urlsJson: String,
        fileExt: String,
        expectedAttempt: Long,
    ): ParsedTransfer {
        // Any exception from JSON access, file canonicalization or constructors ends up as the
        // generic invalid-native-request.
        return try {
            val array = JSONArray(urlsJson)
            // A plain download is a single video or audio entry. Its unit must carry the download
            // id itself as its task id.
            val directDownloadRequested = actionType == "download" && fileType in setOf("video", "audio") &&
                array.length() == 1
            // Merge needs 2–3 units: exactly one video, at most one audio and at most one subs,
            // and nothing else. Segments needs 1..MAX_NATIVE_PLAN_UNITS units with at least one
            // video or audio unit, and all units typed video, audio, init or subs. Trim and
            // convert need one unit carrying a localProcessing object.
            val acceptedShape = directDownloadRequested || when (actionType) {
                "trim", "convert" -> array.length() == 1 &&
                    array.getJSONObject(0).optJSONObject("localProcessing") != null
                "merge" -> fileType in setOf("video", "audio") &&
                    array.length() in 2..3 &&
                    (0 until array.length())
                        .map(array::getJSONObject)
                        .map { it.optString("type") }
                        .let { types ->
                            types.count { it == "video" } == 1 &&
                                types.count { it == "audio" } <= 1 &&
                                types.count { it == "subs" } <= 1 &&
                                types.all { it in setOf("video", "audio", "subs") }
                        }
                "segments" -> fileType in setOf("video", "audio", "hls", "dash") &&
                    array.length() in 1..MAX_NATIVE_PLAN_UNITS &&
                    (0 until array.length())
                        .map(array::getJSONObject)
                        .map { it.optString("type") }
                        .let { types ->
                            types.any { it == "video" || it == "audio" } &&
                                types.all { it in setOf("video", "audio", "init", "subs") }
                        }
                else -> false
            }
            if (!directDownloadRequested && !acceptedShape) return ParsedTransfer(null, "unsupported-native-transport")
            val numericDownloadUid = downloadUid.toIntOrNull()
                ?: return ParsedTransfer(null, "invalid-native-download-uid")
            if (numericDownloadUid <= 0) return ParsedTransfer(null, "invalid-native-download-uid")
            val units = mutableListOf<DownloadTransferUnit>()
            val seenIds = mutableSetOf<Int>()
            val seenOpaqueIds = mutableSetOf<String>()
            var attemptDirectory: File? = null
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                // Entries already completed or assigned to another transport, such as "webview",
                // are not native work.
                if (item.optBoolean("isCompleted", false) || item.optString("transport").isNotBlank()) {
                    return ParsedTransfer(null, "unsupported-native-url")
                }
                // Direct downloads reuse the download id. Plan units use the derived negative id
                // for their index, so unit 0 and unit 1 must carry different values.
                val expectedTaskId = if (directDownloadRequested) {
                    numericDownloadUid
                } else {
                    nativeTransferUnitTaskId(numericDownloadUid, index)
                }
                // The task id may be stored as a JSON number or a numeric string. Anything that
                // does not parse as an Int counts as missing.
                val taskId = item.opt("taskId")
                    ?.toString()
                    ?.toIntOrNull()
                    ?: return ParsedTransfer(null, "missing-native-task-id")
                // The id must match the index-derived value, and the set rejects a repeat within
                // the same plan.
                if (taskId != expectedTaskId || !seenIds.add(taskId)) {
                    return ParsedTransfer(null, "invalid-native-task-id")
                }
                val rawUrl = item.optString("url")
                val url = rawUrl.toHttpUrlOrNull()
                    ?: return ParsedTransfer(null, "invalid-native-url")
                val fileUid = item.optString("fileUid")
                // fileUid must match OPAQUE_FILE_ID and be unique in the plan, because it names
                // the output file inside the shared attempt directory.
                if (!OPAQUE_FILE_ID.matches(fileUid) || !seenOpaqueIds.add(fileUid)) {
                    return ParsedTransfer(null, "invalid-native-file-uid")
                }
                val rawPath = item.optString("transferPath")
                if (!isOwnedTransferPath(rawPath)) return ParsedTransfer(null, "invalid-native-transfer-path")
                val outputFile = File(rawPath).canonicalFile
                val attemptCandidate = outputFile.parentFile
                    ?: return ParsedTransfer(null, "invalid-native-transfer-path")
                val downloadRoot = File(transferRoot, downloadUid).canonicalFile
                // Reads N from a directory named `.attempt-N`. For example, ".attempt-3" gives 3,
                // while "attempt-3" or ".attempt-x" gives null.
                val attempt = attemptCandidate.name
                    .removePrefix(".attempt-")
                    .takeIf { attemptCandidate.name.startsWith(".attempt-") }
                    ?.toLongOrNull()
                // The attempt directory must sit directly under the canonical `<root>/<uid>`
                // directory. For example, with expectedAttempt 2, `.attempt-3` is rejected and
                // `.attempt-1` is accepted.
                if (attemptCandidate.parentFile != downloadRoot ||
                    attempt == null || attempt !in 1..expectedAttempt
                ) {
                    return ParsedTransfer(null, "invalid-native-attempt-path")
                }
                // The first unit fixes the attempt directory, and every later unit must use the
                // same one.
                if (attemptDirectory == null) attemptDirectory = attemptCandidate
                else if (attemptDirectory != attemptCandidate) {
                    return ParsedTransfer(null, "mixed-native-attempt-paths")
                }
                val auth = parseAes128(item.optJSONObject("auth"))
                // An auth object that is present but invalid is an error. An absent or null auth
                // just means an unencrypted unit.
                if (item.hasNonNull("auth") && auth == null) {
                    return ParsedTransfer(null, "invalid-native-aes")
                }
                val type = item.optString("type")
                if (directDownloadRequested && type != fileType) {
                    return ParsedTransfer(null, "invalid-native-media-type")
                }
                if (type == "subs" && auth != null) {
                    return ParsedTransfer(null, "unsupported-native-subtitle-auth")
                }
                // Encrypted units download to `.encrypted-<fileUid>` and decrypt to the sibling
                // `<fileUid>`. Plain units download straight to `<fileUid>`, so for them both
                // paths are the same.
                val expectedOutputName =
                    if (auth == null) fileUid else ".encrypted-$fileUid"
                if (outputFile.name != expectedOutputName) {
                    return ParsedTransfer(null, "invalid-native-transfer-path")
                }
                val plaintextFile = File(attemptCandidate, fileUid).canonicalFile
                if (!isOwnedTransferPath(plaintextFile.path)) {
                    return ParsedTransfer(null, "invalid-native-output-path")
                }
                val byteRange = parseByteRange(
                    item.optJSONObject("byterange"),
                )
                // Same rule as auth: a byterange that is present but malformed rejects the plan,
                // while an absent one means the whole resource.
                if (item.hasNonNull("byterange") && byteRange == null) {
                    return ParsedTransfer(null, "invalid-native-byte-range")
                }
                // Direct downloads may not use partial ranges or encryption. Those are only valid
                // inside plans.
                if (directDownloadRequested && (byteRange != null || auth != null)) {
                    return ParsedTransfer(null, "unsupported-native-url")
                }
                units += DownloadTransferUnit(
                    id = taskId,
                    url = rawUrl,
                    downloadPath = outputFile.path,
                    outputPath = plaintextFile.path,
                    headers = parseScopedHeaders(item, url),
                    fileUid = fileUid,
                    type = type,
                    byteRange = byteRange,
                    aes128 = auth,
                )
            }
            // Host settings are read once per parse and supply the connection count and speed
            // limit for the request.
            val settings = hostSettings.read()
            if (directDownloadRequested) {
                val unit = units.single()
                return ParsedTransfer(
                    request = DownloadTransferRequest(
                        unit.url,
                        unit.outputPath,
                        unit.headers,
                        numericDownloadUid,
                        unit.id,
                        settings.connectionCount,
                        settings.speedLimitBytesPerSec,
                        null,
                        MediaPayloadInspector.directDownloadMode(fileType, fileExt),
                    ),
                    rejectionReason = "",
                    completionFileExt = normalizeOutputExtension(fileExt, fileType),
                )
            }
            val includesAudio = units.any { it.type == "audio" }
            val verifiedFileExt = resolveProcessingOutputExtension(
                rawFileExt = fileExt,
                actionType = actionType,
                includesAudio = includesAudio,
            )
            // Plan output goes to `processed/output.<ext>` inside the shared attempt directory.
            // requireNotNull holds because the shape checks guarantee at least one unit.
            val processedOutput = File(requireNotNull(attemptDirectory), "processed/output.$verifiedFileExt")
                .canonicalFile
            if (!isOwnedTransferPath(processedOutput.path)) {
                return ParsedTransfer(null, "invalid-native-output-path")
            }
            val plan = DownloadTransferPlan(
                actionType = actionType,
                fileType = fileType,
                outputPath = processedOutput.path,
                outputExtension = verifiedFileExt,
                units = units,
                localProcessing = if (actionType in setOf("convert", "trim")) {
                    // The localProcessing kind must equal the row's actionType, so a trim block
                    // under a convert row is rejected.
                    val processing = array.getJSONObject(0).optJSONObject("localProcessing")
                    if (processing?.optString("kind") != actionType) {
                        return ParsedTransfer(null, "invalid-native-processing-kind")
                    }
                    parseLocalProcessing(processing)
                        ?: return ParsedTransfer(null, "invalid-native-processing-options")
                } else {
                    null
                },
            )
            // The top-level request uses the first unit's URL, no headers, the download id as task
            // id and "plain" mode. The per-unit details travel in the plan.
            ParsedTransfer(
                request = DownloadTransferRequest(
                    units.first().url,
                    processedOutput.path,
                    emptyMap(),
                    numericDownloadUid,
                    numericDownloadUid,
                    settings.connectionCount,
                    settings.speedLimitBytesPerSec,
                    null,
                    "plain",
                    plan = plan,
                ),
                rejectionReason = "",
                completionFileExt = verifiedFileExt,
            )
        } catch (_: Exception) {
            ParsedTransfer(null, "invalid-native-request")
        }
    }

    // Units get negative task ids so they never collide with positive download ids.
    private fun nativeTransferUnitTaskId(downloadUid: Int, unitIndex: Int): Int {
        // Example: uid 5 and unit 2 give offset 5×1009 + 2 = 5047 and task id −5048. Results
        // always fall in −1..−2,147,483,646 because callers pass a positive uid and a non-negative
        // index.
        val offset = downloadUid.toLong() * 1009L + unitIndex
        return -(offset % MAX_ANDROID_TASK_ID + 1L).toInt()
    }

    /**
     * Both offset and length must be exact non-negative integers no larger than MAX_SAFE_INTEGER,
     * and length must also be positive. An exception from DownloadTransferByteRange's constructor
     * becomes null.
     */
    private fun parseByteRange(value: JSONObject?): DownloadTransferByteRange? {
        if (value == null) return null
        val offset = value.exactNonNegativeLong("offset") ?: return null
        val length = value.exactNonNegativeLong("length")?.takeIf { it > 0 }
            ?: return null
        return runCatching { DownloadTransferByteRange(offset, length) }.getOrNull()
    }

    private fun parseAes128(value: JSONObject?): DownloadTransferAes128? {
        if (value == null) return null
        // The key is lowercased before matching, so uppercase hex is accepted and stored in
        // lowercase.
        val key = value.optString("key").lowercase()
        if (!AES_HEX.matches(key)) return null
        // An explicit iv must also be 32 hex digits. Without one, the iv comes from mediaSequence
        // through DownloadAes128Policy.ivFromSequence, each byte written as two lowercase hex
        // digits. If both are missing or invalid the auth is rejected.
        val iv = if (value.hasNonNull("iv")) {
            value.optString("iv")
                .lowercase()
                .takeIf(AES_HEX::matches)
                ?: return null
        } else {
            value.opt("mediaSequence")
                ?.let { exactUnsignedSequence(it) }
                ?.let {
                    DownloadAes128Policy.ivFromSequence(it).joinToString("") { byte ->
                        "%02x".format(byte.toInt() and 0xff)
                    }
                }
                ?: return null
        }
        return DownloadTransferAes128(key, iv)
    }

    /**
     * Missing start or duration default to NaN, which fails isFinite, so both fields are required.
     * For the convert kind the convert flag defaults to true, and an explicit false is refused.
     */
    private fun parseLocalProcessing(value: JSONObject?): DownloadLocalProcessing? {
        if (value == null) return null
        val kind = value.optString("kind")
        if (kind !in setOf("convert", "trim")) return null
        val start = value.optDouble("startSeconds", Double.NaN)
        val duration = value.optDouble("durationSeconds", Double.NaN)
        if (!start.isFinite() || start !in 0.0..MAX_LOCAL_MEDIA_SECONDS ||
            !duration.isFinite() || duration !in 0.0..MAX_LOCAL_MEDIA_SECONDS ||
            (kind == "trim" && duration == 0.0)
        ) return null
        if (kind == "convert" && !value.optBoolean("convert", true)) return null
        return DownloadLocalProcessing(
            startSeconds = start,
            durationSeconds = duration,
            fadeIn = value.optBoolean("fadeIn", false),
            fadeOut = value.optBoolean("fadeOut", false),
            convert = value.optBoolean("convert", kind == "convert"),
        )
    }

    /**
     * Accepts an integer from a JSON number or a canonical numeric string. Values above
     * MAX_SAFE_INTEGER or beyond Long range give null.
     */
    private fun JSONObject.exactNonNegativeLong(key: String): Long? {
        val sequence = opt(key)?.let { exactUnsignedSequence(it) } ?: return null
        return sequence.toLongOrNull()?.takeIf { it <= MAX_SAFE_INTEGER }
    }

    /**
     * Integral boxes must print as canonical digits, so negatives fail because of the minus sign.
     * Other Numbers must be finite, whole and in 0..MAX_SAFE_INTEGER: 3.0 gives "3", 3.5 and −1.0
     * give null. Strings must have no sign and no leading zeros: "0" and "42" pass, "007" does
     * not.
     */
    private fun exactUnsignedSequence(value: Any): String? = when (value) {
        is Byte, is Short, is Int, is Long -> value.toString().takeIf(UNSIGNED_SEQUENCE::matches)
        is Number -> {
            val number = value.toDouble()
            if (number.isFinite() && number >= 0.0 && number <= MAX_SAFE_INTEGER.toDouble() &&
                number == kotlin.math.floor(number)
            ) number.toLong().toString() else null
        }
        is String -> value.takeIf(UNSIGNED_SEQUENCE::matches)
        else -> null
    }

    private fun JSONObject.hasNonNull(name: String): Boolean = has(name) && !isNull(name)

    /**
     * Returns the unit's request headers, keeping their original name casing. Range is always
     * dropped, and so are non-string values. When headerOrigin, which defaults to the target URL,
     * differs from the target in scheme, host or port, only the allowlisted names survive. A
     * Cookie header aimed at another host is dropped, while User-Agent is kept.
     */
    private fun parseScopedHeaders(
        item: JSONObject,
        target: HttpUrl,
    ): Map<String, String> {
        val values = item.optJSONObject("headers") ?: JSONObject()
        val origin = item.optString("headerOrigin").ifBlank { target.toString() }.toHttpUrlOrNull()
        // An unparseable headerOrigin gives a null origin, so sameOrigin is false and only
        // allowlisted headers are kept.
        val sameOrigin = origin?.scheme == target.scheme &&
            origin.host == target.host &&
            origin.port == target.port
        val headers = linkedMapOf<String, String>()
        val keys = values.keys()
        while (keys.hasNext()) {
            val name = keys.next()
            val value = values.opt(name)
            val normalizedName = name.lowercase()
            if (value is String &&
                normalizedName != "range" &&
                (sameOrigin || normalizedName in CROSS_ORIGIN_HEADER_ALLOWLIST)
            ) headers[name] = value
        }
        return headers
    }

    /**
     * Convert always yields "mp3". Merge and segment outputs are forced to "mkv" when the
     * extension is webm with audio present, or is not one of mp4, mkv, webm or mp3. For example,
     * "avi" gives mkv, and "webm" gives webm only without audio. Trim keeps the normalized
     * extension.
     */
    private fun resolveProcessingOutputExtension(
        rawFileExt: String,
        actionType: String,
        includesAudio: Boolean,
    ): String {
        val normalized = normalizeOutputExtension(rawFileExt, "video")
        if (actionType == "convert") return "mp3"
        if (actionType in setOf("merge", "segments")) {
            if (normalized == "webm" && includesAudio) return "mkv"
            if (normalized !in setOf("mp4", "mkv", "webm", "mp3")) return "mkv"
        }
        return normalized
    }

    /**
     * Trims, strips leading dots and lowercases. For example, " .MP4" gives "mp4". Anything that
     * is not 1–10 lowercase letters or digits falls back to mp3 for audio and mp4 otherwise.
     */
    private fun normalizeOutputExtension(rawFileExt: String, fallbackType: String): String {
        val extension = rawFileExt.trim().trimStart('.').lowercase()
        return if (extension.matches(Regex("^[a-z0-9]{1,10}$"))) {
            extension
        } else if (fallbackType == "audio") "mp3" else "mp4"
    }

    private fun parseCompletionRequest(
        downloadUid: String,
        transferPath: String,
        fileName: String,
        thumbnail: String,
        sourceUrl: String,
        fileExt: String,
        fileType: String,
        destinationKind: String,
        destinationVolumeName: String,
        destinationTreeUri: String,
        destinationRelativeFolder: String,
        destinationDisplayName: String,
    ): DownloadCompletionRequest? {
        val extension = fileExt.trim().trimStart('.').lowercase()
        if (extension.isBlank() || fileName.isBlank()) return null
        val destination = when (destinationKind) {
            "media-store" -> StoredMediaStoreDestination(
                volumeName = destinationVolumeName.ifBlank { MediaStore.VOLUME_EXTERNAL_PRIMARY },
                relativeFolder = destinationRelativeFolder.ifBlank { "" },
                displayName = destinationDisplayName.ifBlank { "Internal storage" },
            )
            "saf-tree" -> {
                if (!destinationTreeUri.startsWith("content://")) return null
                StoredSafTreeDestination(
                    treeUri = destinationTreeUri,
                    displayName = destinationDisplayName.ifBlank { "Selected folder" },
                )
            }
            else -> return null
        }
        val sanitizedName = StorageDestinationPolicy.sanitizeDisplayName(fileName)
        // The extension is appended unless the sanitized name already ends with it, ignoring case.
        // For example, "Clip.MP4" with extension mp4 stays as it is, while "Clip" becomes
        // "Clip.mp4".
        val displayName = if (!sanitizedName.lowercase().endsWith(".$extension")) {
            "$sanitizedName.$extension"
        } else {
            sanitizedName
        }
        // When MimeTypeMap has no entry for the extension, the type falls back to a wildcard video
        // or audio type, or to octet-stream.
        val mimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(extension)
            ?: when (fileType) {
                "video" -> "video/*"
                "audio" -> "audio/*"
                else -> "application/octet-stream"
            }
        // Files that the inspector classifies as images are published as generic downloads even
        // when the row says video or audio.
        val mediaKind = when {
            MediaPayloadInspector.directDownloadMode(fileType, extension) == "image" -> "download"
            fileType == "video" -> "video"
            fileType == "audio" -> "audio"
            else -> "download"
        }
        return DownloadCompletionRequest(
            downloadUid = downloadUid,
            sourcePath = transferPath,
            displayName = displayName,
            mimeType = mimeType,
            mediaKind = mediaKind,
            destination = destination,
            title = fileName,
            thumbnail = thumbnail,
            sourceUrl = sourceUrl,
            fileExt = extension,
            destinationDisplayName = destination.displayName,
        )
    }

    /**
     * True only when the canonical path lies strictly below the transfer root. The separator
     * suffix rules out the root itself and siblings such as "transfers2". Canonicalization
     * resolves ".." and symlinks first, so lexical tricks cannot point outside.
     */
    private fun isOwnedTransferPath(filePath: String): Boolean {
        if (filePath.isBlank()) return false
        return try {
            val path = File(filePath).canonicalFile.path
            val root = transferRoot.path
            path.startsWith("$root${File.separator}")
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Callers treat the result as the number of rows changed, comparing it with 1 for single-row
     * guarded writes.
     */
    private fun executeUpdate(sql: String, arguments: List<Any?>): Int = database.execute(sql, arguments)

    /**
     * Copies the current downloads row into history under the id
     * "native:<uid>:<attempt>:<status>". A conflicting id replaces the existing entry instead of
     * failing. Nothing is inserted unless the row is Android-owned on exactly this attempt.
     */
    private fun insertHistory(
        downloadUid: String,
        expectedAttempt: Long,
        status: String,
        failureReason: String,
        createdAt: Long,
    ) {
        executeUpdate(
            """
                INSERT OR REPLACE INTO download_history
                  (historyId, downloadUid, subKind, title, thumbnail, status,
                   failureReason, url, fileExt, filePath, destinationUri,
                   destinationDisplayName, totalBytes, createdAt)
                SELECT ?, downloadUid, 'download', fileName, fileThumbnail, ?,
                       ?, fileSource, fileExt, filePath,
                       COALESCE(destinationUri, ''),
                       COALESCE(destinationDisplayName, ''),
                       COALESCE(totalBytes, 0), ?
                  FROM downloads
                 WHERE downloadUid = ?
                   AND executionOwner = 'android'
                   AND nativeAttempt = ?
                """,
            listOf(
                "native:$downloadUid:$expectedAttempt:$status",
                status,
                failureReason,
                createdAt,
                downloadUid,
                expectedAttempt,
            ),
        )
    }

    /**
     * Posts a notification built from the row as stored after the outcome write, using the same id
     * format as the history row. Every error, including a missing row, is swallowed by
     * runCatching, so a notification failure never undoes the committed state.
     */
    private fun notifyOutcome(downloadUid: String, expectedAttempt: Long, status: String) {
        runCatching {
            database.rawQuery(
                """
                SELECT autoRetryNextAt, fileName, fileExt, totalBytes,
                          COALESCE(destinationUri, ''), failureReason
                     FROM downloads WHERE downloadUid = ? AND nativeAttempt = ?
                """,
                arrayOf(downloadUid, expectedAttempt.toString()),
            ).use { cursor ->
                if (!cursor.moveToFirst()) return@runCatching
                DownloadNotifications.post(
                    context = context,
                    historyId = "native:$downloadUid:$expectedAttempt:$status",
                    status = status,
                    willAutoRetry = cursor.getLong(0) > 0,
                    taskJson = JSONObject()
                        .put("downloadUid", downloadUid)
                        .put("name", cursor.getString(1).orEmpty())
                        .put("fileExt", cursor.getString(2).orEmpty())
                        .put("size", if (cursor.isNull(3)) 0L else cursor.getLong(3))
                        .put("uri", cursor.getString(4).orEmpty())
                        .put("reasonCode", cursor.getString(5).orEmpty())
                        .toString(),
                )
            }
        }
    }

    /**
     * Runs the block through database.transaction and returns its value. Early returns inside the
     * block are labelled returns from it.
     */
    private fun <T> inTransaction(block: () -> T): T = database.transaction(block)

    override fun close() {
        database.close()
    }

    /**
     * A null request means rejection, with the reason in rejectionReason. completionFileExt is
     * filled only on success and is the extension the completion request must use.
     */
    private data class ParsedTransfer(
        val request: DownloadTransferRequest?,
        val rejectionReason: String,
        val completionFileExt: String = "",
    )

    companion object {
        /**
         * 2^53 − 1, the largest integer a JavaScript number holds exactly. Larger values could not
         * have been written exactly by the JS side.
         */
        private const val MAX_SAFE_INTEGER = 9_007_199_254_740_991L
        /**
         * Int.MAX_VALUE − 1. Taking the offset modulo this and adding 1 keeps each unit id a
         * representable negative Int.
         */
        private const val MAX_ANDROID_TASK_ID = 2_147_483_646L
        private const val MAX_NATIVE_PLAN_UNITS = 20_000
        private const val MAX_LOCAL_MEDIA_SECONDS = 604_800.0
        /**
         * 1–186 characters from letters, digits, dot, underscore and hyphen, and the first
         * character cannot be a dot.
         */
        private val OPAQUE_FILE_ID = Regex("^[A-Za-z0-9_-][A-Za-z0-9._-]{0,185}$")
        /**
         * 32 lowercase hex digits, that is a 16-byte AES-128 key or IV.
         */
        private val AES_HEX = Regex("^[0-9a-f]{32}$")
        private val UNSIGNED_SEQUENCE = Regex("^(?:0|[1-9][0-9]*)$")
        private val CROSS_ORIGIN_HEADER_ALLOWLIST = setOf(
            "accept",
            "accept-language",
            "origin",
            "referer",
            "user-agent",
        )

        /**
         * Resolves the shared database path, requires the file to exist, opens it and checks the
         * busy timeout, then resolves the canonical transfer root. If any step throws, the
         * database is closed before rethrowing, so a failed open leaves no connection behind. The
         * store keeps the application context, not the caller's.
         */
        @Throws(IOException::class)
        fun open(context: Context, opSqlitePath: String): DownloadExecutionStore {
            val databaseFile = DownloadDatabaseContract.requireSharedPath(context, opSqlitePath)
            require(databaseFile.isFile) { "Download database does not exist at ${databaseFile.path}" }

            val database = openWalDatabase(databaseFile)
            try {
                database.rawQuery("PRAGMA busy_timeout = 5000", null).use { cursor ->
                    check(cursor.moveToFirst()) { "SQLite did not configure busy_timeout" }
                    check(cursor.getInt(0) == DownloadDatabaseContract.BUSY_TIMEOUT_MS) { "SQLite rejected the native busy_timeout" }
                }
                // getExternalFilesDir returns null when shared storage is not available, and the
                // store cannot work without its transfer root.
                val externalRoot = requireNotNull(context.getExternalFilesDir(null)) {
                    "App external-files storage is unavailable"
                }
                val transferRoot = File(externalRoot, "transfers").canonicalFile
                val hostSettings = DownloadHostSettingsStore(context)
                return DownloadExecutionStore(
                    database,
                    databaseFile,
                    transferRoot,
                    hostSettings,
                    context.applicationContext,
                )
            } catch (throwable: Throwable) {
                database.close()
                throw throwable
            }
        }

        private fun openWalDatabase(databaseFile: File): DownloadSqlite {
            return DownloadSqlite.open(databaseFile.path)
        }
    }
}

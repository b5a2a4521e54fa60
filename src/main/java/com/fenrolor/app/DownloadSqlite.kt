/*
 * Wraps a native SQLite handle from the "download-sqlite" library, opens it in write-ahead-log
 * mode and serializes every call through one reentrant lock. The query and update helpers build
 * SQL text and pass values as bind arguments to rawQuery and execute, and both of those fail once
 * the database is closed. transaction runs a block between BEGIN IMMEDIATE and COMMIT, or ROLLBACK
 * on error, under the same lock.
 */
package com.fenrolor.app

import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import com.facebook.soloader.SoLoader
import java.io.Closeable
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class DownloadSqlite private constructor(private var handle: Long) : Closeable {
    private val lock = ReentrantLock()

    companion object {
        // The native library loads when the companion is first initialized, before any external
        // call runs.
        init {
            SoLoader.loadLibrary("download-sqlite")
        }

        @JvmStatic
        private external fun openNative(path: String): Long

        fun open(path: String): DownloadSqlite {
            val database = DownloadSqlite(openNative(path))
            // If the journal-mode check fails, the handle is closed before the error is rethrown,
            // so it is not left open.
            return try {
                // Switch to write-ahead logging and verify the mode took effect.
                database.rawQuery("PRAGMA journal_mode=WAL", null).use { cursor ->
                    check(cursor.moveToFirst() && cursor.getString(0).equals("wal", ignoreCase = true))
                }
                database
            } catch (error: Throwable) {
                database.close()
                throw error
            }
        }
    }

    fun rawQuery(sql: String, args: Array<String>?): Cursor = lock.withLock {
        check(handle != 0L) { "Download database is closed" }
        // The string args are copied into an Any? array because the native query takes mixed
        // values; null args mean no bindings.
        val parameters = args?.let { arrayOf<Any?>(*it) } ?: emptyArray()
        queryNative(handle, sql, parameters)
    }

    fun execute(sql: String, args: List<Any?> = emptyList()): Int = lock.withLock {
        check(handle != 0L) { "Download database is closed" }
        executeNative(handle, sql, args.toTypedArray())
    }

    fun query(
        table: String,
        columns: Array<String>,
        selection: String?,
        args: Array<String>?,
        groupBy: String?,
        having: String?,
        orderBy: String?,
        limit: String? = null,
    ): Cursor {
        // Table, column, clause and limit text are concatenated as given; only args become bound
        // parameters.
        val sql = buildString {
            append("SELECT ${columns.joinToString(",")} FROM $table")
            if (selection != null) append(" WHERE $selection")
            if (groupBy != null) append(" GROUP BY $groupBy")
            if (having != null) append(" HAVING $having")
            if (orderBy != null) append(" ORDER BY $orderBy")
            if (limit != null) append(" LIMIT $limit")
        }
        return rawQuery(sql, args)
    }

    fun update(table: String, values: ContentValues, where: String, args: Array<String>): Int {
        // The SET values are bound first and the where arguments after them, so two values and one
        // where argument fill positions 1 to 3.
        val entries = values.valueSet().map { it.key to it.value }
        val assignments = entries.joinToString(",") { (name, _) -> "$name=?" }
        val sql = "UPDATE $table SET $assignments WHERE $where"
        return execute(sql, entries.map { (_, value) -> value } + args.toList())
    }

    fun <T> transaction(block: () -> T): T = lock.withLock {
        // holdCount is 1 only for the outermost lock holder, so calling transaction from inside a
        // transaction block fails this check.
        check(lock.holdCount == 1) { "Nested download transactions are unsupported" }
        execute("BEGIN IMMEDIATE")
        try {
            block().also { execute("COMMIT") }
        } catch (error: Throwable) {
            // A failure during ROLLBACK is attached as suppressed, so the original error is the
            // one rethrown.
            try {
                execute("ROLLBACK")
            } catch (rollbackError: Throwable) {
                error.addSuppressed(rollbackError)
            }
            throw error
        }
    }

    override fun close() = lock.withLock {
        if (handle != 0L) {
            closeNative(handle)
            // Zeroing the handle lets close run more than once and makes later rawQuery and
            // execute calls fail their closed check.
            handle = 0
        }
    }

    private external fun closeNative(handle: Long)

    private external fun executeNative(handle: Long, sql: String, args: Array<Any?>): Int

    private external fun queryNative(handle: Long, sql: String, args: Array<Any?>): MatrixCursor
}

/*
 * Checks from JavaScript that the shared downloads.db prepared by the native download coordinator
 * meets the lifecycle contract. verifySharedDatabase passes the op-sqlite path to MainApplication,
 * inspects the resulting store and runs four checks in turn. The first failed check rejects the
 * promise; if all pass, a map of the inspected values is resolved. All bridge work runs on one
 * single-thread executor, so calls from JS are handled one after another, off the bridge thread.
 * invalidate shuts that executor down when the React context goes away.
 */
package com.fenrolor.app

import android.content.ContentValues
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class DownloadDatabaseContractModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * One worker thread, so verifications run in call order and never overlap each other.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Name under which JavaScript finds this module in NativeModules.
     */
    override fun getName(): String = "DownloadDatabaseContractModule"

    @ReactMethod
    fun verifySharedDatabase(opSqlitePath: String, promise: Promise) {
        executor.execute {
            // Any Throwable thrown inside ends up in onFailure instead of escaping the worker
            // thread, including the IllegalStateException from a failed check and a
            // ClassCastException from the cast below.
            runCatching {
                val application = reactApplicationContext.applicationContext as MainApplication
                // The store is obtained by preparing the coordinator for opSqlitePath; inspect()
                // then supplies every value that is checked and returned below.
                val store = application.prepareDownloadCoordinator(opSqlitePath)
                val inspection = store.inspect()
                // The schema may be newer than the lifecycle version but not older: an equal
                // version passes, while one below it fails with both numbers in the message.
                check(inspection.userVersion >= DownloadDatabaseContract.LIFECYCLE_SCHEMA_VERSION) {
                    "downloads.db schema ${inspection.userVersion} is older than lifecycle schema ${DownloadDatabaseContract.LIFECYCLE_SCHEMA_VERSION}"
                }
                // The comparison ignores case, so "WAL" and "wal" both pass; any other mode, such
                // as "delete", fails.
                check(inspection.journalMode.equals("wal", ignoreCase = true)) {
                    "downloads.db journal mode is ${inspection.journalMode}, expected WAL"
                }
                // Exact equality: a timeout larger than the contract value fails just as a smaller
                // one does.
                check(inspection.busyTimeoutMs == DownloadDatabaseContract.BUSY_TIMEOUT_MS) {
                    "Native SQLite busy timeout is ${inspection.busyTimeoutMs}ms"
                }
                check(inspection.hasLifecycleColumns) {
                    "downloads.db is missing lifecycle columns"
                }
                // The keys match the inspection field names, so JavaScript gets the same values
                // that just passed the checks.
                val result = WritableNativeMap()
                result.putString("path", inspection.path)
                result.putInt("userVersion", inspection.userVersion)
                result.putString("journalMode", inspection.journalMode)
                result.putInt("busyTimeoutMs", inspection.busyTimeoutMs)
                result.putBoolean("hasLifecycleColumns", inspection.hasLifecycleColumns)
                // identityHashCode identifies the coordinator instance in the log, so separate
                // verifications can be compared; a null coordinator is logged as 0.
                Log.i(
                    TAG,
                    "Verified shared downloads.db schema ${inspection.userVersion} at " +
                        "${inspection.path}; coordinator=${System.identityHashCode(application.downloadCoordinatorOrNull())}",
                )
                promise.resolve(result)
            }.onFailure {
                Log.e(TAG, "Shared downloads.db verification failed", it)
                // The error code is fixed, and the message is the exception's own, so a failed
                // check reports its text, such as the journal mode it found.
                promise.reject("DOWNLOAD_DATABASE_CONTRACT", it.message, it)
            }
        }
    }

    @ReactMethod
    fun stressSharedDatabase(path: String, iterations: Int, promise: Promise) {
        promise.reject("FIXTURE_DISABLED", "Invalid debug fixture request")
    }

    // Lock/type fixture against the dedicated fixture database; not reachable while the
    // bridge method above rejects every request.
    private fun runStressFixture(path: String, iterations: Int, promise: Promise) {
        try {
            val fixture = reactApplicationContext.getDatabasePath("download-lock-fixture.db").canonicalFile
            require(File(path).canonicalFile == fixture && fixture.isFile)
            DownloadSqlite.open(fixture.path).use { db ->
                db.execute(
                    "CREATE TABLE IF NOT EXISTS lock_fixture_types (id INTEGER PRIMARY KEY, title TEXT, n INTEGER, d REAL, missing TEXT)",
                )
                db.execute(
                    "INSERT OR REPLACE INTO lock_fixture_types VALUES (?, ?, ?, ?, ?)",
                    listOf(
                        1,
                        "fixture \ud83c\udfa5 \u0000 \u0627\u0644\u0639\u0631\u0628\u064a\u0629",
                        9223372036854775806L,
                        1.25,
                        null,
                    ),
                )
                db.rawQuery("SELECT title,n,d,missing FROM lock_fixture_types WHERE id=?", arrayOf("1")).use { cursor ->
                    check(
                        cursor.moveToFirst() &&
                            cursor.getString(0) == "fixture \ud83c\udfa5 \u0000 \u0627\u0644\u0639\u0631\u0628\u064a\u0629",
                    )
                    check(cursor.getLong(1) == 9223372036854775806L && cursor.getDouble(2) == 1.25 && cursor.isNull(3))
                }
                val values = ContentValues()
                values.put("title", "updated \ud83c\udfac")
                values.put("n", 73L)
                check(db.update("lock_fixture_types", values, "id=?", arrayOf("1")) == 1)
                db.query("lock_fixture_types", arrayOf("title", "n"), "id=?", arrayOf("1"), null, null, null, "1")
                    .use { cursor ->
                        check(
                            cursor.moveToFirst() && cursor.getString(0) == "updated \ud83c\udfac" &&
                                cursor.getLong(1) == 73L,
                        )
                    }
                val rollbackMarker = IllegalStateException("fixture rollback")
                try {
                    db.transaction {
                        db.execute("INSERT OR REPLACE INTO lock_fixture_types(id) VALUES(2)")
                        throw rollbackMarker
                    }
                } catch (e: IllegalStateException) {
                    check(e === rollbackMarker)
                }
                db.rawQuery("SELECT COUNT(*) FROM lock_fixture_types WHERE id=2", null).use { cursor ->
                    check(cursor.moveToFirst() && cursor.getInt(0) == 0)
                }
                repeat(iterations) {
                    db.transaction {
                        db.execute("UPDATE lock_fixture SET value=value+1 WHERE id=1")
                        Thread.sleep(1L)
                    }
                }
            }
            promise.resolve(iterations)
        } catch (e: Throwable) {
            promise.reject("FIXTURE_ERROR", e.message, e)
        }
    }

    /**
     * shutdownNow interrupts a verification in progress and discards queued ones before the base
     * class tears down.
     */
    override fun invalidate() {
        executor.shutdownNow()
        super.invalidate()
    }

    companion object {
        private const val TAG = "DownloadDbContract"
    }
}

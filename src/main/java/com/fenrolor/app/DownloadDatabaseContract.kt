/*
 * Defines the downloads database name, schema version, busy timeout and lifecycle column names,
 * and checks that op-sqlite opens the same file as Android.
 */
package com.fenrolor.app

import android.content.Context
import java.io.File
import java.io.IOException

object DownloadDatabaseContract {
  const val DATABASE_NAME = "downloads.db"
  const val LIFECYCLE_SCHEMA_VERSION = 9
  const val BUSY_TIMEOUT_MS = 5_000

  val LIFECYCLE_COLUMNS = setOf(
    "executionOwner",
    "nativeAttempt",
    "nativeStopReason",
    "nativeUpdatedAt"
  )

  fun databaseFile(context: Context): File =
    context.getDatabasePath(DATABASE_NAME)

  /**
   * Both paths are canonicalized before comparing, so different spellings of one file match. A
   * mismatch fails require with IllegalArgumentException, and resolving a path can throw
   * IOException.
   */
  @Throws(IOException::class)
  fun requireSharedPath(context: Context, opSqlitePath: String): File {
    val androidFile = databaseFile(context).canonicalFile
    val opSqliteFile = File(opSqlitePath).canonicalFile
    require(androidFile == opSqliteFile) {
      "op-sqlite path ${opSqliteFile.path} does not match Android path ${androidFile.path}"
    }
    return androidFile
  }
}

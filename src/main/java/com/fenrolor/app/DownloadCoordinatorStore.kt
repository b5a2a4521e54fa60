/*
 * Persistence contract for the download coordinator, layered on DownloadLifecycleStore. It reads
 * pending work up to a limit and counts JS-active downloads. It writes progress, failure, metadata
 * and state changes, each keyed either by uid plus expected attempt or by an expected record with
 * its replacement.
 */
package com.fenrolor.app

interface DownloadCoordinatorStore : DownloadLifecycleStore {
  fun readPending(limit: Int): List<DownloadCoordinatorWork>
  fun countJsActive(): Int
  /**
   * Each persist call reports through its Boolean whether the write was accepted for the given uid
   * and expected attempt.
   */
  fun persistProgress(
    downloadUid: String,
    expectedAttempt: Long,
    update: DownloadProgressUpdate
  ): Boolean

  fun persistFailure(
    downloadUid: String,
    expectedAttempt: Long,
    update: DownloadFailureUpdate
  ): Boolean

  fun persistCancellation(
    expected: DownloadLifecycleRecord,
    replacement: DownloadLifecycleRecord
  ): Boolean

  fun persistManualRetry(
    expected: DownloadLifecycleRecord,
    replacement: DownloadLifecycleRecord
  ): Boolean

  fun persistMetadata(
    downloadUid: String,
    expectedAttempt: Long,
    totalBytes: Long,
    updatedAt: Long
  ): Boolean

  fun persistTransferred(
    downloadUid: String,
    expectedAttempt: Long,
    updatedAt: Long
  ): Boolean

  fun persistProcessing(
    downloadUid: String,
    expectedAttempt: Long,
    updatedAt: Long
  ): Boolean

  /**
   * Implementations that don't override this return false.
   */
  fun releaseToWebView(expected: DownloadLifecycleRecord, nowMs: Long): Boolean =
    false

  /**
   * Returns an Int count for the given uid.
   */
  fun cleanupCancelledArtifacts(downloadUid: String): Int
}

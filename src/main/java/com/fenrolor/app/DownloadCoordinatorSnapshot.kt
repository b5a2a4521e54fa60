/*
 * Aggregate download status: active count, progress, received and total bytes, whether the total
 * is known, and an optional single download uid.
 */
package com.fenrolor.app

data class DownloadCoordinatorSnapshot(
  val activeCount: Int,
  val progress: Int,
  val receivedBytes: Long,
  val totalBytes: Long,
  val totalBytesKnown: Boolean,
  val singleActiveDownloadUid: String? = null
)

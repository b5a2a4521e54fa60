/*
 * Pairs a download uid with an optional attempt, merged per uid.
 */
package com.fenrolor.app

data class DownloadTransferIdentity(
  val downloadUid: Int,
  val attempt: Double?,
)

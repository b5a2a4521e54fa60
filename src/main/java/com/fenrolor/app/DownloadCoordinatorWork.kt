/*
 * One pending item: a lifecycle record, optional transfer and completion requests, and a rejection
 * reason.
 */
package com.fenrolor.app

data class DownloadCoordinatorWork(
  val lifecycle: DownloadLifecycleRecord,
  val transferRequest: DownloadTransferRequest?,
  val completionRequest: DownloadCompletionRequest? = null,
  val rejectionReason: String = ""
)

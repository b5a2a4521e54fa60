/*
 * Describes a transfer's output path, extension, units and optional local processing.
 */
package com.fenrolor.app

data class DownloadTransferPlan(
  val actionType: String,
  val fileType: String,
  val outputPath: String,
  val outputExtension: String,
  val units: List<DownloadTransferUnit>,
  val localProcessing: DownloadLocalProcessing? = null,
)

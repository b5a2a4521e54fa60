/*
 * Counts of started, rejected and contended downloads from one start request.
 */
package com.fenrolor.app

data class DownloadCoordinatorStartResult(
  val started: Int,
  val rejected: Int,
  val contended: Int
)

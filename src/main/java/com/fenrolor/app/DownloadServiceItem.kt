package com.fenrolor.app

/**
 * Display state of a single download item shown in the notification.
 */
data class DownloadServiceItem(
  val id: String,
  val name: String,
  val queued: Boolean,
  val progress: Int,
  val speed: Double,
  val received: Long,
  val total: Long,
  val pausable: Boolean = true
)

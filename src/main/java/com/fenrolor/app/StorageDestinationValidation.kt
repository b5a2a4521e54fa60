/*
 * Carries a validated destination's label, free and total bytes, capacity scope, removability,
 * volume and workspace path.
 */
package com.fenrolor.app

data class StorageDestinationValidation(
  val displayName: String,
  val freeBytes: Long?,
  val totalBytes: Long?,
  val capacityScope: String?,
  val removable: Boolean = false,
  val volumeName: String? = null,
  val workspacePath: String? = null
)

/*
 * Records finished transfer units in a sibling ".complete" marker file. The marker holds a
 * receipt: a SHA-256 hex digest of the unit's url, byteRange and aes128, plus the output file's
 * current length. isComplete accepts a unit only when the stored receipt still matches, so a
 * changed unit or a changed file size counts as incomplete.
 */
package com.fenrolor.app

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

internal object DownloadUnitCompletion {
  private fun marker(unit: DownloadTransferUnit): File = File("${unit.outputPath}.complete")

  private fun receipt(unit: DownloadTransferUnit): String {
    val digest = MessageDigest.getInstance("SHA-256")
      .digest("${unit.url}\n${unit.byteRange}\n${unit.aes128}".toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }
    return "$digest:${File(unit.outputPath).length()}"
  }

  /**
   * A missing or unreadable marker makes runCatching return false instead of throwing.
   */
  fun isComplete(unit: DownloadTransferUnit): Boolean = runCatching {
    File(unit.outputPath).isFile && marker(unit).readText() == receipt(unit)
  }.getOrDefault(false)

  fun markComplete(unit: DownloadTransferUnit) {
    val destination = marker(unit)
    val temporary = File("${destination.path}.tmp")
    try {
      FileOutputStream(temporary).use { output ->
        output.write(receipt(unit).toByteArray(Charsets.UTF_8))
        output.fd.sync()
      }
      // The receipt is written and synced to a temporary file and then renamed, so a reader never
      // sees a half-written marker.
      check(temporary.renameTo(destination)) { "Could not checkpoint completed segment" }
    } finally {
      // After a successful rename the temporary file no longer exists, so this delete only clears
      // leftovers from a failed write.
      temporary.delete()
    }
  }
}

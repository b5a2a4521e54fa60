/*
 * Copies a non-empty file into a folder under the first free collision name. Each name is claimed
 * with createNewFile, so an existing file is never overwritten. Suffix 1 keeps the requested name.
 * On any failure the partial copy is deleted before the error is rethrown.
 */
package com.fenrolor.app

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

fun copyFileSequential(source: File, folder: File, requested: String): File {
  require(source.isFile && source.length() > 0L) { "Publication source is missing" }
  if (!folder.isDirectory && !folder.mkdirs()) error("Cannot create output folder")
  for (suffix in 1..Int.MAX_VALUE) {
    val destination = File(folder, StorageDestinationPolicy.collisionName(requested, suffix))
    if (!destination.createNewFile()) continue
    try {
      source.inputStream().use { input ->
        destination.outputStream().use { output ->
          val copied = input.copyTo(output, 65536)
          // Checks the copied count against both the source length and the written file's length.
          if (copied != source.length() || destination.length() != copied) {
            error("Copy byte count mismatch")
          }
        }
      }
      return destination
    } catch (error: Exception) {
      destination.delete()
      throw error
    }
  }
  error("No available output filename")
}

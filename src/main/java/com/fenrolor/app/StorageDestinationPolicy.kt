/*
 * Normalizes user-supplied folder and file names and maps download kinds to public media folders.
 * The publishing code sanitizes names here first, then asks collisionName for numbered variants
 * and checks the name MediaStore stored with matchesMediaStoreName.
 */
package com.fenrolor.app

import android.os.Environment

object StorageDestinationPolicy {
  const val DEFAULT_FOLDER = ""
  private const val MAX_PATH_CHARACTERS = 160
  private const val MAX_DISPLAY_CHARACTERS = 180

  /**
   * Example: a\..\b/./c becomes a/b/c. Backslashes turn into slashes, each segment loses control
   * characters and outer spaces, and empty, . and .. segments are dropped. The result is cut to
   * 160 characters.
   */
  fun sanitizeFolder(value: String?): String {
    val normalized = (value ?: "")
      .replace('\\', '/')
      .split('/')
      .map(::sanitizePart)
      .filter { it.isNotEmpty() && it != "." && it != ".." }
      .joinToString("/")
      .take(MAX_PATH_CHARACTERS)
    return if (normalized.isEmpty()) DEFAULT_FOLDER else normalized
  }

  /**
   * Example: ../x becomes .._x after the slash swap, then _x once leading dots are trimmed. A
   * result that ends up empty becomes download.
   */
  fun sanitizeDisplayName(value: String?): String {
    val sanitized = sanitizePart(value ?: "")
      .replace('/', '_')
      .replace('\\', '_')
      .take(MAX_DISPLAY_CHARACTERS)
      .trim('.', ' ')
    return sanitized.ifEmpty { "download" }
  }

  /**
   * Example: movie.mp4 with suffix 3 gives movie (3).mp4; a suffix of 1 or less returns the name
   * unchanged. The loop shortens the stem until the name fits 180 characters and 240 UTF-8 bytes.
   */
  fun collisionName(displayName: String, suffix: Int): String {
    if (suffix <= 1) return displayName
    val dot = displayName.lastIndexOf('.')
    // Text after the last dot stays the extension only while it and the counter leave room for a
    // stem of one character (two for a surrogate pair); otherwise it is cut with the stem.
    val hasExtension = dot > 0 && dot < displayName.lastIndex &&
      displayName.length - dot + " ($suffix)".length + 2 <= MAX_DISPLAY_CHARACTERS &&
      (" ($suffix)" + displayName.substring(dot)).toByteArray(Charsets.UTF_8).size + 4 <= 240
    var stem = if (hasExtension) displayName.substring(0, dot) else displayName
    val extension = if (hasExtension) displayName.substring(dot) else ""
    val copySuffix = " ($suffix)$extension"
    while (
      stem.length + copySuffix.length > MAX_DISPLAY_CHARACTERS ||
      (stem + copySuffix).toByteArray(Charsets.UTF_8).size > 240
    ) {
      stem = stem.dropLast(if (stem.last().isLowSurrogate() && stem.length > 1 && stem[stem.lastIndex - 1].isHighSurrogate()) 2 else 1)
    }
    return stem.trimEnd('.', ' ') + copySuffix
  }

  /**
   * Example: for image/jpeg, a.jpeg matches a.jpg because the stems agree and both extensions are
   * jpg or jpeg. Any other type needs an exact match.
   */
  fun matchesMediaStoreName(requested: String, actual: String, mimeType: String): Boolean =
    requested == actual || (
      mimeType.equals("image/jpeg", true) &&
        requested.lastIndexOf('.').takeIf { it > 0 }?.let { requestedDot ->
          actual.lastIndexOf('.').takeIf { it > 0 }?.let { actualDot ->
            val jpegExtensions = setOf("jpg", "jpeg")
            requested.substring(0, requestedDot) == actual.substring(0, actualDot) &&
              requested.substring(requestedDot + 1).lowercase() in jpegExtensions &&
              actual.substring(actualDot + 1).lowercase() in jpegExtensions
          }
        } == true
      )

  /**
   * MIME parameters after a semicolon are ignored, and video or audio kinds are never treated as
   * subtitles.
   */
  fun isSubtitleDownload(mediaKind: String, mimeType: String): Boolean =
    mediaKind.lowercase() !in setOf("video", "audio") &&
      mimeType.substringBefore(';').trim().lowercase() in setOf(
        "text/vtt",
        "application/x-subrip",
        "text/x-ssa",
        "application/ttml+xml"
      )

  /**
   * Subtitles share the Movies root with video.
   */
  fun mediaRoot(mediaKind: String, mimeType: String = ""): String = when {
    isSubtitleDownload(mediaKind, mimeType) -> Environment.DIRECTORY_MOVIES
    mediaKind.lowercase() == "video" -> Environment.DIRECTORY_MOVIES
    mediaKind.lowercase() == "audio" -> Environment.DIRECTORY_MUSIC
    else -> Environment.DIRECTORY_DOWNLOADS
  }

  /**
   * Drops characters below space and DEL, then trims outer whitespace.
   */
  private fun sanitizePart(value: String): String = buildString {
    value.forEach { character -> if (character >= ' ' && character != '\u007f') append(character) }
  }.trim()
}

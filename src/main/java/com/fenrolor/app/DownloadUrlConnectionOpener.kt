/*
 * Single-method hook that opens a URLConnection for a URL and may throw IOException.
 */
package com.fenrolor.app

import java.io.IOException
import java.net.URL
import java.net.URLConnection

fun interface DownloadUrlConnectionOpener {
  @Throws(IOException::class)
  fun open(url: URL): URLConnection
}

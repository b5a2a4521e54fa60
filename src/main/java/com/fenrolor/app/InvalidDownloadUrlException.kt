/*
 * An IllegalArgumentException whose message ends with the rejected URL string.
 */
package com.fenrolor.app

class InvalidDownloadUrlException(
  url: String,
) : IllegalArgumentException("Invalid URL format: $url")

/*
 * Checks that a media server honoured a requested byte range. It returns null when the response
 * fits or no range was requested, and otherwise a message describing the mismatch.
 */
package com.fenrolor.app

object DownloadByteRangePolicy {
    fun validate(
        range: DownloadTransferByteRange?,
        response: DownloadByteRangeResponse?,
    ): String? {
        if (range == null) return null
        // Only a 206 Partial Content response is accepted when a range was requested; a missing
        // response counts as ignored.
        if (response == null || response.statusCode != 206) return "The media server ignored the requested byte range"
        val contentRange =
            Regex(
                "^bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)$",
                RegexOption.IGNORE_CASE,
            ).matchEntire(response.contentRange.trim())
                ?: return "The media server returned an invalid Content-Range"
        // Digit runs too long for a Long fail here and are reported as a wrong range.
        val first = contentRange.groupValues[1].toLongOrNull()
            ?: return "The media server returned the wrong byte range"
        val last = contentRange.groupValues[2].toLongOrNull()
            ?: return "The media server returned the wrong byte range"
        // Start and end must equal the request exactly, and a known total must exceed the last
        // byte: "bytes 0-99/100" passes, but "bytes 0-99/99" fails.
        if (
            first != range.offset ||
            last != range.endInclusive ||
            (contentRange.groupValues[3] != "*" &&
                (contentRange.groupValues[3].toLongOrNull() ?: return "The media server returned the wrong byte range") <= last)
        ) {
            return "The media server returned the wrong byte range"
        }
        // A blank Content-Length is allowed, but one that is present must equal the range length.
        if (response.contentLength.isNotBlank() && response.contentLength.toLongOrNull() != range.length) {
            return "The media server returned the wrong Content-Length for its byte range"
        }
        return null
    }
}

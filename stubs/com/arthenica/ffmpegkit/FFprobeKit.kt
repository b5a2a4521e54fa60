// Stand-in for FFmpegKit's FFprobeKit: FFmpegKit is not available here, so it runs Debian's
// ffprobe and reads the container duration only.
package com.arthenica.ffmpegkit

import java.io.File

object FFprobeKit {
    @JvmStatic
    fun getMediaInformation(path: String): MediaInformationSession {
        val process = ProcessBuilder(
            "ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "default=nw=1:nk=1", path,
        )
            .redirectInput(File("/dev/null"))
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val text = process.inputStream.bufferedReader().readText().trim()
        val information = if (process.waitFor() == 0) MediaInformation(text.ifEmpty { null }) else null
        return MediaInformationSession(information)
    }
}

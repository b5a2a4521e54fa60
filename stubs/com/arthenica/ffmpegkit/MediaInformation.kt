// Stand-in for FFmpegKit's MediaInformation: FFmpegKit is not available here.
package com.arthenica.ffmpegkit

/** [duration] is ffprobe's text, in seconds (e.g. "12.345000"), or null when none is reported. */
class MediaInformation(val duration: String?)

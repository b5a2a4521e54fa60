// Stand-in for FFmpegKit's MediaInformationSession: FFmpegKit is not available here.
package com.arthenica.ffmpegkit

/** [mediaInformation] is null when ffprobe failed on the file. */
class MediaInformationSession(val mediaInformation: MediaInformation?)

// Stand-in for FFmpegKit's Log: FFmpegKit is not available here; one message is one line of
// ffmpeg's output, newline included.
package com.arthenica.ffmpegkit

class Log(val message: String)

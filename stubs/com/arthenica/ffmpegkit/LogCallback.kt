// Stand-in for FFmpegKit's LogCallback: FFmpegKit is not available here.
package com.arthenica.ffmpegkit

fun interface LogCallback {
    fun apply(log: Log)
}

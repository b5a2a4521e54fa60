// Stand-in for FFmpegKit's FFmpegSessionCompleteCallback: FFmpegKit is not available here.
package com.arthenica.ffmpegkit

fun interface FFmpegSessionCompleteCallback {
    fun apply(session: FFmpegSession)
}

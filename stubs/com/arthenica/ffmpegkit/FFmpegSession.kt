// Stand-in for FFmpegKit's FFmpegSession: FFmpegKit is not available here, so the session runs
// Debian's ffmpeg as a process (see FFmpegKit).
package com.arthenica.ffmpegkit

import java.io.File

class FFmpegSession internal constructor(
    val sessionId: Long,
    private val arguments: List<String>,
    private val completeCallback: FFmpegSessionCompleteCallback?,
    private val logCallback: LogCallback?,
) {
    private val logs = StringBuffer()
    private var process: Process? = null
    private var cancelled = false

    /** Null while running, and when ffmpeg could not be run (see [failStackTrace]). */
    @Volatile var returnCode: ReturnCode? = null
        private set

    @Volatile var failStackTrace: String? = null
        private set

    val output: String
        get() = logs.toString()

    /** Every line is collected before the complete callback runs, so nothing is waited for. */
    fun getAllLogsAsString(waitTimeout: Int): String = logs.toString()

    internal fun run() {
        try {
            val started = synchronized(this) {
                if (cancelled) {
                    null
                } else {
                    ProcessBuilder(listOf("ffmpeg", "-nostdin") + arguments)
                        .redirectInput(File("/dev/null"))
                        .redirectErrorStream(true)
                        .start()
                        .also { process = it }
                }
            }
            if (started != null) {
                started.inputStream.bufferedReader().forEachLine { line ->
                    val message = line + "\n"
                    logs.append(message)
                    logCallback?.let { runCatching { it.apply(Log(message)) } }
                }
                val exitCode = started.waitFor()
                returnCode = ReturnCode(if (synchronized(this) { cancelled }) ReturnCode.CANCEL else exitCode)
            } else {
                returnCode = ReturnCode(ReturnCode.CANCEL)
            }
        } catch (error: Exception) {
            failStackTrace = error.stackTraceToString()
        }
        FFmpegKit.finished(this)
        completeCallback?.apply(this)
    }

    internal fun cancel() {
        synchronized(this) {
            cancelled = true
            // Through the handle, so the log stream stays open until ffmpeg exits.
            process?.toHandle()?.destroy()
        }
    }
}

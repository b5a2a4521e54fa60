// Stand-in for FFmpegKit: FFmpegKit is not available here, so each command runs Debian's ffmpeg as
// a process on its own background thread, its arguments split the way FFmpegKit splits them.
package com.arthenica.ffmpegkit

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

object FFmpegKit {
    private val nextSessionId = AtomicLong(1)
    private val running = ConcurrentHashMap<Long, FFmpegSession>()

    @JvmStatic
    fun executeAsync(command: String, completeCallback: FFmpegSessionCompleteCallback): FFmpegSession =
        executeAsync(command, completeCallback, null, null)

    @JvmStatic
    fun executeAsync(
        command: String,
        completeCallback: FFmpegSessionCompleteCallback?,
        logCallback: LogCallback?,
        statisticsCallback: StatisticsCallback?,
    ): FFmpegSession {
        // statisticsCallback is ignored in this stub, unlike FFmpegKit, which reports statistics
        // to it while a session runs.
        val session = FFmpegSession(nextSessionId.getAndIncrement(), parseArguments(command), completeCallback, logCallback)
        running[session.sessionId] = session
        thread(isDaemon = true, name = "ffmpegkit-${session.sessionId}") { session.run() }
        return session
    }

    /** Cancels every running session. */
    @JvmStatic
    fun cancel() {
        running.values.forEach { it.cancel() }
    }

    /** Unknown or finished ids are ignored. */
    @JvmStatic
    fun cancel(sessionId: Long) {
        running[sessionId]?.cancel()
    }

    internal fun finished(session: FFmpegSession) {
        running.remove(session.sessionId)
    }

    /**
     * FFmpegKit's own rule: spaces separate arguments except inside single or double quotes; a
     * quote preceded by a backslash is kept as text, and the other quote kind is kept inside quotes.
     */
    internal fun parseArguments(command: String): List<String> {
        val arguments = mutableListOf<String>()
        val current = StringBuilder()
        var singleQuoted = false
        var doubleQuoted = false
        command.forEachIndexed { index, char ->
            val escaped = index > 0 && command[index - 1] == '\\'
            when {
                char == ' ' && (singleQuoted || doubleQuoted) -> current.append(char)
                char == ' ' -> if (current.isNotEmpty()) {
                    arguments += current.toString()
                    current.clear()
                }
                char == '\'' && !escaped && !doubleQuoted -> singleQuoted = !singleQuoted
                char == '"' && !escaped && !singleQuoted -> doubleQuoted = !doubleQuoted
                else -> current.append(char)
            }
        }
        if (current.isNotEmpty()) arguments += current.toString()
        return arguments
    }
}

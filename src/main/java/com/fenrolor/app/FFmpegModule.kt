/*
 * React Native module that runs FFmpegKit commands asynchronously under a caller-chosen
 * executionId, so JS can cancel them later. Each promise settles in the completion callback. The
 * callback and the registration after executeAsync both lock on sessions and share a completed
 * flag, so a command that finishes before executeAsync returns is never left registered. A log
 * callback gathers messages to use as fallback output.
 */
package com.fenrolor.app

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class FFmpegModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Maps executionId to the FFmpegKit session id, but only while the command is still running.
     */
    private val sessions = ConcurrentHashMap<String, Long>()

    override fun getName(): String = "FFmpegModule"

    @ReactMethod
    fun execute(command: String, executionId: String, promise: Promise) {
        val logs = StringBuilder()
        // Commands with -hide_banner and without -y resolve with their logs even when they fail.
        val suppressFailure = command.contains("-hide_banner") && !command.contains(" -y")
        val completed = AtomicBoolean(false)
        val session = FFmpegKit.executeAsync(
            command,
            { session ->
                synchronized(sessions) {
                    completed.set(true)
                    sessions.remove(executionId)
                }
                // Output falls back in order: session logs waited on for up to 5000 ms, then
                // collected log messages, then session output, then the failure stack trace, and
                // finally an empty string.
                val output = session.getAllLogsAsString(5000).orEmpty().ifBlank {
                    logs.toString().ifBlank { session.output ?: session.failStackTrace ?: "" }
                }
                when {
                    ReturnCode.isSuccess(session.returnCode) -> promise.resolve(output)
                    // This is checked before cancellation, so a suppressed command resolves even
                    // when cancelled.
                    suppressFailure -> promise.resolve(output)
                    ReturnCode.isCancel(session.returnCode) -> promise.reject("ffmpeg_cancelled", output.ifBlank { "FFmpeg command cancelled" })
                    else -> promise.reject("ffmpeg_error", output)
                }
            },
            { log -> logs.append(log.message) },
            null,
        )
        synchronized(sessions) {
            // Registration is skipped once the callback has run; otherwise a stale entry would
            // remain.
            if (!completed.get()) {
                sessions[executionId] = session.sessionId
            }
        }
    }

    @ReactMethod
    fun cancel(executionId: String, promise: Promise) {
        // An unknown or finished id cancels nothing, but the call still resolves true.
        sessions.remove(executionId)?.let { FFmpegKit.cancel(it) }
        promise.resolve(true)
    }

    @ReactMethod
    fun cancelAll(promise: Promise) {
        // Clearing the map first makes later cancel calls no-ops while FFmpegKit cancels every
        // session.
        sessions.clear()
        FFmpegKit.cancel()
        promise.resolve(true)
    }
}

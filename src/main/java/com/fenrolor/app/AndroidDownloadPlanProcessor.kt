/*
 * Builds an FFmpeg argument string from a DownloadTransferPlan and runs it asynchronously through
 * FFmpegKit, reporting the outcome once through onComplete. process prepares the output path,
 * starts the session and stores its session id per download uid, so cancel can find and stop it.
 * The completion callback clears that entry, checks the return code, validates the payload and
 * probes the output for a positive duration before reporting success. command chooses a builder by
 * action type, and the segment builder may first write concat list files and joined group files
 * beside the output.
 */
package com.fenrolor.app

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class AndroidDownloadPlanProcessor : DownloadPlanProcessor {
    /**
     * Maps download uid to the FFmpegKit session id in flight; it is written on the calling thread
     * and cleared in the completion callback, which may run on another thread.
     */
    private val sessions = ConcurrentHashMap<Int, Long>()

    override fun process(
        downloadUid: Int,
        plan: DownloadTransferPlan,
        onComplete: (Result<String>) -> Unit,
    ) {
        // Any exception while preparing or starting the run, including IllegalArgumentException
        // from command for a bad plan, is passed to onComplete as a failure.
        runCatching {
            val output = File(plan.outputPath)
            // The output's parent directory must exist or be creatable; a path with no parent
            // gives null here and fails the require.
            require(output.parentFile?.run {
                isDirectory || mkdirs()
            } == true) { "Could not create native processing directory" }
            // Leftover output from an earlier run is deleted first, so the checks below only ever
            // see this run's file.
            if (output.exists()) check(output.delete()) { "Could not replace prior processing output" }
            val session = FFmpegKit.executeAsync(command(plan)) { completed ->
                sessions.remove(downloadUid, completed.sessionId)
                if (!ReturnCode.isSuccess(completed.returnCode)) {
                    // Waits up to 5000 ms for logs; a null or blank log becomes a generic message.
                    val logs = completed.getAllLogsAsString(5000).orEmpty().ifBlank { "FFmpeg processing failed" }
                    onComplete(Result.failure(IllegalStateException(logs)))
                    return@executeAsync
                }
                // validatePayload returns an error message or null; any message ends the run as a
                // failure.
                DownloadPipelineFiles.validatePayload(output, "plain")?.let {
                    onComplete(Result.failure(IllegalStateException(it)))
                    return@executeAsync
                }
                // Probe errors and unparsable durations become null; "12.5" passes, "N/A" gives
                // null, and "0" fails the positive check below.
                val duration = runCatching {
                    FFprobeKit.getMediaInformation(output.absolutePath)
                        .mediaInformation?.duration?.toDoubleOrNull()
                }.getOrNull()
                if (duration == null || !duration.isFinite() || duration <= 0) {
                    onComplete(Result.failure(IllegalStateException("Native processing output has no valid duration")))
                    return@executeAsync
                }
                onComplete(Result.success(output.absolutePath))
            }
            // Stored after executeAsync returns; a session that already ended, its callback having
            // run first, is removed again so no finished id stays.
            sessions[downloadUid] = session.sessionId
            if (session.returnCode != null || session.failStackTrace != null) sessions.remove(downloadUid, session.sessionId)
        }.onFailure { onComplete(Result.failure(it)) }
    }

    override fun cancel(downloadUid: Int) {
        // Removing first means a repeated cancel for the same uid, or one with no run, makes no
        // FFmpeg call.
        sessions.remove(downloadUid)?.let(FFmpegKit::cancel)
    }

    /**
     * The result holds only arguments, no program name; every variant ends with -y so an existing
     * output is overwritten, and convert drops video and encodes MP3 at VBR quality 2.
     */
    internal fun command(plan: DownloadTransferPlan): String {
        val output = quote(plan.outputPath)
        return when (plan.actionType) {
            "trim" -> trimCommand(plan, output)
            "merge" -> mergeCommand(plan, output)
            "convert" -> {
                val input = plan.units.firstOrNull()?.outputPath
                    ?: throw IllegalArgumentException("Conversion has no source")
                "-i ${quote(input)} -vn -codec:a libmp3lame -q:a 2 $output -y"
            }
            "segments" -> segmentsCommand(plan, output)
            else -> throw IllegalArgumentException("Unsupported processing action ${plan.actionType}")
        }
    }

    private fun trimCommand(
        plan: DownloadTransferPlan,
        output: String,
    ): String {
        val input = plan.units.firstOrNull()?.outputPath ?: throw IllegalArgumentException("Trim has no source")
        val operation = plan.localProcessing ?: throw IllegalArgumentException("Trim options are missing")
        // Start must be finite and non-negative, and duration finite and positive; NaN fails both
        // checks.
        require(operation.startSeconds >= 0 && operation.startSeconds.isFinite())
        require(operation.durationSeconds > 0 && operation.durationSeconds.isFinite())
        val isAudioOutput = plan.outputExtension in setOf(
            "mp3", "m4a", "aac", "ogg", "opus", "wav", "weba", "flac",
        )
        // Each fade lasts 2 seconds; the fade-out starts 2 seconds before the clip ends, so
        // duration 10.0 gives st=8.0, and anything under 2 clamps the start to 0.0.
        val audioFilters = buildList {
            if (operation.fadeIn) add("afade=t=in:st=0:d=2")
            if (operation.fadeOut) {
                add("afade=t=out:st=${(operation.durationSeconds - 2).coerceAtLeast(0.0)}:d=2")
            }
        }
        // Audio filters need re-encoding, so with fades the codec follows the extension and video
        // is dropped or stream-copied; without fades, conversion to an audio extension re-encodes,
        // webm re-encodes audio to Opus, and all else is a plain stream copy.
        val streamArgs = when {
            audioFilters.isNotEmpty() -> {
                val audioCodec = when (plan.outputExtension) {
                    "mp3" -> "-c:a libmp3lame -b:a 192k"
                    "webm", "weba", "opus" -> "-c:a libopus"
                    "ogg" -> "-c:a libopus"
                    "wav" -> "-c:a pcm_s16le"
                    "flac" -> "-c:a flac"
                    else -> "-c:a aac -b:a 192k"
                }
                "${if (isAudioOutput) "-vn" else "-c:v copy"} $audioCodec"
            }
            operation.convert && isAudioOutput -> when (plan.outputExtension) {
                "mp3" -> "-vn -c:a libmp3lame -b:a 192k"
                "weba", "opus" -> "-vn -c:a libopus"
                "ogg" -> "-vn -c:a libopus"
                "wav" -> "-vn -c:a pcm_s16le"
                "flac" -> "-vn -c:a flac"
                else -> "-vn -c:a aac -b:a 192k"
            }
            plan.outputExtension == "webm" -> "-c:v copy -c:a libopus"
            else -> "-c copy"
        }
        // The trailing space separates the filter from streamArgs; with no fades this is empty.
        val audioFilter = if (audioFilters.isEmpty()) "" else "-af ${quote(audioFilters.joinToString(","))} "
        // With -ss before -i the input is seeked; start 30.0 and duration 15.0 give "-ss 30.0 -i
        // ... -t 15.0 ...".
        return "-ss ${operation.startSeconds} -i ${quote(input)} -t ${operation.durationSeconds} $audioFilter$streamArgs $output -y"
    }

    private fun mergeCommand(
        plan: DownloadTransferPlan,
        output: String,
    ): String {
        // The first video unit is required, while the first audio and the first "subs" unit are
        // optional, but at least one of the two must be present.
        val video = plan.units.firstOrNull { it.type == "video" }?.outputPath
            ?: throw IllegalArgumentException("Merge has no video track")
        val audio = plan.units.firstOrNull { it.type == "audio" }?.outputPath
        val subtitle = plan.units.firstOrNull { it.type == "subs" }?.outputPath
        return when {
            audio != null && subtitle != null -> "-i ${quote(video)} -i ${quote(audio)} -i ${quote(subtitle)} " +
                "-map 0:v:0 -map 1:a:0 -map 2:s:0 -c:v copy -c:a copy -c:s ${subtitleCodec(plan.outputExtension)} $output -y"
            audio != null -> "-i ${quote(video)} -i ${quote(audio)} -map 0:v:0 -map 1:a:0 -c copy $output -y"
            // The trailing "?" maps the video file's own audio only when it has one, so a silent
            // video still merges with subtitles.
            subtitle != null -> "-i ${quote(video)} -i ${quote(subtitle)} -map 0:v:0 -map 0:a:0? -map 1:s:0 -c:v copy -c:a copy -c:s ${subtitleCodec(plan.outputExtension)} $output -y"
            else -> throw IllegalArgumentException("Merge has no secondary track")
        }
    }

    private fun segmentsCommand(
        plan: DownloadTransferPlan,
        output: String,
    ): String {
        // Concat lists and group files are written beside the output; an output path with no
        // parent fails here.
        val root = requireNotNull(File(plan.outputPath).parentFile)
        val video = materializeGroups(
            DownloadSegmentAssemblyPolicy.groups(plan.units, "video"),
            File(root, "video-groups"),
        )
        val audio = materializeGroups(
            DownloadSegmentAssemblyPolicy.groups(plan.units, "audio"),
            File(root, "audio-groups"),
        )
        val subtitle = plan.units.firstOrNull { it.type == "subs" }?.outputPath
        // For mp3 output all segments are joined and re-encoded to MP3, and subtitles are not
        // used.
        if (plan.outputExtension == "mp3") {
            // Video segments are used as the audio source when no separate audio track exists.
            val concatAudio = audio.ifEmpty { video }
            require(concatAudio.isNotEmpty()) { "Segment plan has no audio-compatible media" }
            val audioList = writeConcatList(File(root, "audio.txt"), concatAudio)
            return "-f concat -safe 0 -i ${quote(audioList.path)} -vn -codec:a libmp3lame -q:a 2 $output -y"
        }
        require(video.isNotEmpty() || audio.isNotEmpty()) { "Segment plan has no media" }
        val videoList = video.takeIf { it.isNotEmpty() }?.let { writeConcatList(File(root, "video.txt"), it) }
        val audioList = audio.takeIf { it.isNotEmpty() }?.let { writeConcatList(File(root, "audio.txt"), it) }
        // -safe 0 lets the concat demuxer read absolute paths from the list files.
        return when {
            videoList != null && audioList != null && subtitle != null -> "-f concat -safe 0 -i ${quote(videoList.path)} " +
                "-f concat -safe 0 -i ${quote(audioList.path)} -i ${quote(subtitle)} -map 0:v:0 -map 1:a:0 -map 2:s:0 " +
                "-c:v copy -c:a copy -c:s ${subtitleCodec(plan.outputExtension)} $output -y"
            videoList != null && audioList != null -> "-f concat -safe 0 -i ${quote(videoList.path)} " +
                "-f concat -safe 0 -i ${quote(audioList.path)} -map 0:v:0 -map 1:a:0 -c copy $output -y"
            videoList != null && subtitle != null -> "-f concat -safe 0 -i ${quote(videoList.path)} -i ${quote(subtitle)} " +
                "-map 0:v:0 -map 0:a:0? -map 1:s:0 -c:v copy -c:a copy -c:s ${subtitleCodec(plan.outputExtension)} $output -y"
            videoList != null -> "-f concat -safe 0 -i ${quote(videoList.path)} -c copy $output -y"
            else -> "-f concat -safe 0 -i ${quote(requireNotNull(audioList).path)} -c copy $output -y"
        }
    }

    // Groups with an init segment are joined into one file per group; otherwise the media paths are used directly.
    private fun materializeGroups(groups: List<DownloadSegmentGroup>, directory: File): List<String> =
        if (groups.none { it.initPath != null }) groups.flatMap { it.mediaPaths }
        else {
            require(directory.isDirectory || directory.mkdirs()) { "Could not create initialized-segment directory" }
            // Once any group has an init path, every group is written out, a group without one
            // holding only its media; three groups yield group-0.bin to group-2.bin in group
            // order.
            groups.mapIndexed { index, group ->
                val output = File(directory, "group-$index.bin")
                DownloadPipelineFiles.concatAtomically(output, listOfNotNull(group.initPath) + group.mediaPaths)
                output.path
            }
        }

    private fun writeConcatList(file: File, paths: List<String>): File {
        require(file.parentFile?.run { isDirectory || mkdirs() } == true)
        // Each line has the concat form file '<path>'; an embedded single quote is closed, escaped
        // and reopened, so a'b becomes 'a'\''b'.
        file.writeText(paths.joinToString("\n") { "file '${it.replace("'", "'\\''")}'" })
        return file
    }

    /**
     * Backslashes are escaped before quotes so the added escapes are not doubled; a"b becomes
     * "a\"b".
     */
    private fun quote(value: String) = "\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\""

    /**
     * mkv and webm get WebVTT subtitles; every other extension gets mov_text.
     */
    private fun subtitleCodec(extension: String) = if (extension in setOf("mkv", "webm")) "webvtt" else "mov_text"
}

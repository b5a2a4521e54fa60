package com.fenrolor.app

import java.io.File

/**
 * Judges the head of a downloaded payload. HTML and challenge pages are refused in every mode;
 * otherwise the mode decides what is accepted.
 */
object MediaPayloadInspector {
    /** Callers inspect at most this many leading bytes. */
    const val HEAD_BYTES = 49152

    enum class Mode { PLAIN, SUBTITLE, ENCRYPTED, IMAGE }

    enum class Classification {
        RECOGNIZED_MEDIA,
        UNRECOGNIZED,
        SUBTITLE,
        IMAGE,
        OPAQUE,
        HTML,
        CHALLENGE,
        EMPTY,
    }

    data class Result(
        val accepted: Boolean,
        val classification: Classification,
        val looksLikeHtml: Boolean,
        val challengeMarkup: Boolean,
        val failureReason: String,
    )

    private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp")
    private val MP4_BOXES = setOf("ftyp", "moov", "moof", "styp", "sidx")
    private val HTML_PREFIXES =
        listOf("<!doctype html", "<html", "<head", "<body", "<script", "<meta", "<title")
    private val CHALLENGE_MARKERS = listOf(
        "cf-chl",
        "cf_chl",
        "challenge-platform",
        "captcha",
        "just a moment",
        "attention required",
    )

    // An optional cue number line, then a timing line.
    private val SRT_START = Regex("^(\\d+[ \\t]*\\r?\\n)?[^\\r\\n]*-->")

    fun parseMode(value: String): Mode = when (value) {
        "plain" -> Mode.PLAIN
        "subtitle" -> Mode.SUBTITLE
        "encrypted" -> Mode.ENCRYPTED
        "image" -> Mode.IMAGE
        else -> throw IllegalArgumentException("Unknown media payload mode: $value")
    }

    /** The mode name for a direct download: "image" for image files, else "plain". */
    fun directDownloadMode(downloadType: String, fileExtension: String): String {
        val extension = fileExtension.trim().removePrefix(".").lowercase()
        return if (downloadType == "image" || extension in IMAGE_EXTENSIONS) "image" else "plain"
    }

    fun validateExpectedLength(actualLength: Long, expectedLength: Long): String? =
        if (expectedLength <= 0L || actualLength == expectedLength) {
            null
        } else {
            "Downloaded file has $actualLength bytes, expected $expectedLength"
        }

    fun inspectFile(file: File, contentType: String = "", mode: Mode = Mode.PLAIN): Result {
        val buffer = ByteArray(HEAD_BYTES)
        var count = 0
        file.inputStream().use { input ->
            while (count < buffer.size) {
                val read = input.read(buffer, count, buffer.size - count)
                if (read <= 0) break
                count += read
            }
        }
        return inspect(buffer.copyOf(count), contentType, mode)
    }

    fun inspect(bytes: ByteArray, contentType: String, mode: Mode): Result {
        if (bytes.isEmpty()) return refuse(Classification.EMPTY, "Payload is empty")
        val text = isText(bytes)
        // The first characters after a UTF-8 BOM and leading whitespace, lowercased.
        val start = String(bytes, 0, minOf(bytes.size, 512), Charsets.ISO_8859_1)
            .removePrefix("\u00EF\u00BB\u00BF")
            .trimStart()
            .lowercase()
        val html = HTML_PREFIXES.any { start.startsWith(it) } ||
            (text && contentType.contains("text/html", ignoreCase = true))
        if (html) {
            val body = String(bytes, Charsets.ISO_8859_1).lowercase()
            return if (CHALLENGE_MARKERS.any { it in body }) {
                Result(false, Classification.CHALLENGE, true, true, "Payload is a browser challenge page")
            } else {
                Result(false, Classification.HTML, true, false, "Payload is an HTML page")
            }
        }
        return when (mode) {
            // Unrecognized payloads stay accepted; only the classification tells them apart.
            Mode.PLAIN -> accept(
                if (isMedia(bytes)) Classification.RECOGNIZED_MEDIA else Classification.UNRECOGNIZED,
            )
            Mode.SUBTITLE ->
                if (text && (start.startsWith("webvtt") || SRT_START.containsMatchIn(start))) {
                    accept(Classification.SUBTITLE)
                } else {
                    refuse(Classification.UNRECOGNIZED, "Payload is not a WebVTT or SRT subtitle")
                }
            Mode.ENCRYPTED -> accept(Classification.OPAQUE)
            Mode.IMAGE ->
                if (isImage(bytes)) {
                    accept(Classification.IMAGE)
                } else {
                    refuse(Classification.UNRECOGNIZED, "Payload is not a supported image")
                }
        }
    }

    private fun accept(classification: Classification) =
        Result(true, classification, false, false, "")

    private fun refuse(classification: Classification, reason: String) =
        Result(false, classification, false, false, reason)

    /** No control bytes other than tab, line feed, form feed and carriage return in the head. */
    private fun isText(bytes: ByteArray): Boolean =
        (0 until minOf(bytes.size, 512)).none {
            val value = bytes[it].toInt() and 0xFF
            (value < 0x20 && value !in setOf(0x09, 0x0A, 0x0C, 0x0D)) || value == 0x7F
        }

    private fun isMedia(bytes: ByteArray): Boolean =
        (bytes.size >= 8 && String(bytes, 4, 4, Charsets.ISO_8859_1) in MP4_BOXES) ||
            // MPEG-TS: a sync byte every 188 bytes.
            (bytes.size > 188 && listOf(0, 188, 376).all { it >= bytes.size || bytes[it] == 0x47.toByte() }) ||
            matches(bytes, 0, 0x1A, 0x45, 0xDF, 0xA3) ||
            ascii(bytes, 0, "ID3") ||
            ascii(bytes, 0, "OggS") ||
            ascii(bytes, 0, "fLaC") ||
            (ascii(bytes, 0, "RIFF") && ascii(bytes, 8, "WAVE")) ||
            // MPEG audio frame sync (11 bits), which also covers ADTS (12 bits).
            (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && (bytes[1].toInt() and 0xE0) == 0xE0)

    private fun isImage(bytes: ByteArray): Boolean =
        matches(bytes, 0, 0xFF, 0xD8, 0xFF) ||
            matches(bytes, 0, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) ||
            ascii(bytes, 0, "GIF87a") ||
            ascii(bytes, 0, "GIF89a") ||
            (ascii(bytes, 0, "RIFF") && ascii(bytes, 8, "WEBP"))

    private fun matches(bytes: ByteArray, offset: Int, vararg expected: Int): Boolean =
        bytes.size >= offset + expected.size &&
            expected.indices.all { bytes[offset + it] == expected[it].toByte() }

    private fun ascii(bytes: ByteArray, offset: Int, expected: String): Boolean =
        matches(bytes, offset, *expected.map { it.code }.toIntArray())
}

/*
 * React Native bridge module whose methods report through a Promise, resolving with a path,
 * string, map or null, or rejecting with an error code. Copying, MediaStore lookup, inspection,
 * concatenation and decryption run on the calling bridge thread. Cookie reads go to a single
 * background executor, which invalidate shuts down. Copying hands a sanitized name to a File-based
 * overload. Decryption relies on hexToBytes to check the key and IV before any file is touched.
 */
package com.fenrolor.app

import android.content.ContentUris
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.Executors

import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Native file-system helpers exposed to JS: copying, cookie file reading,
 * MediaStore lookup, payload inspection, concatenation and AES decryption.
 */
class FileOpsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * One thread means cookie reads run one at a time, off the bridge thread.
     */
    private val cookieReader = Executors.newSingleThreadExecutor()

    override fun getName() = "FileOpsModule"

    /** Copies the source into the folder under a sanitized display name and resolves the output path. */
    @ReactMethod
    fun copyFileSequential(source: String, folder: String, name: String, promise: Promise) {
        try {
            // The name goes through the storage policy before it reaches the overload, so the raw
            // name from JS never becomes the file name.
            val preparedName = StorageDestinationPolicy.sanitizeDisplayName(name)
            val prepared = copyFileSequential(File(source), File(folder), preparedName)
            promise.resolve(prepared.absolutePath)
        } catch (exception: Exception) {
            // Any failure, including one thrown by the sanitizer, rejects with a fixed message;
            // the cause is attached for the JS side.
            promise.reject("COPY_ERROR", "Could not prepare the output file", exception)
        }
    }

    /**
     * shutdownNow interrupts a running cookie read and discards queued ones before the module is
     * torn down.
     */
    override fun invalidate() {
        cookieReader.shutdownNow()
        super.invalidate()
    }

    /** Reads a cookie file from a content or file URI on a background thread, bounded in size. */
    @ReactMethod
    fun readCookieFile(uri: String, promise: Promise) {
        cookieReader.execute {
            try {
                val parsed = Uri.parse(uri)
                // Any other scheme, or no scheme, fails the require and rejects as
                // COOKIE_FILE_READ_FAILED.
                require(parsed.scheme == "content" || parsed.scheme == "file")
                // A null stream from the resolver is treated as a read failure. The limit passed
                // to the reader is 2097152 (2 × 1024 × 1024).
                val body = (reactApplicationContext.contentResolver.openInputStream(parsed)
                    ?: throw IllegalArgumentException()).use { input ->
                    BoundedTextReader.read(input, 2097152)
                }
                promise.resolve(body)
            } catch (_: BoundedTextReader.TooLarge) {
                promise.reject("COOKIE_FILE_TOO_LARGE", "Cookie file exceeds safety limit")
            } catch (_: Exception) {
                promise.reject("COOKIE_FILE_READ_FAILED", "Unable to read cookie file")
            }
        }
    }

    /**
     * Looks up an existing MediaStore entry by display name and relative path.
     * Resolves null below Android 10 or for media types other than Audio and Video.
     */
    @ReactMethod
    fun findMediaStoreUri(fileName: String, mediaType: String, parentFolder: String, promise: Promise) {
        try {
            // The RELATIVE_PATH column and VOLUME_EXTERNAL_PRIMARY need API 29, so older devices
            // resolve null without querying.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                promise.resolve(null)
                return
            }
            val (collection, root) = when (mediaType) {
                "Audio" -> MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) to Environment.DIRECTORY_MUSIC
                "Video" -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) to Environment.DIRECTORY_MOVIES
                else -> {
                    promise.resolve(null)
                    return
                }
            }
            // For example, Audio with parentFolder "App" gives "Music/App/". The query matches
            // this value and the same path without its trailing slash.
            val relativePath = "$root/$parentFolder/"
            val projection = arrayOf(MediaStore.MediaColumns._ID)
            val selection = "${MediaStore.MediaColumns.DISPLAY_NAME} = ? AND (${MediaStore.MediaColumns.RELATIVE_PATH} = ? OR ${MediaStore.MediaColumns.RELATIVE_PATH} = ?)"
            // Rows are sorted newest first by DATE_ADDED, so when names repeat the most recently
            // added row wins. A null cursor falls through to resolve null.
            reactApplicationContext.contentResolver.query(collection, projection, selection, arrayOf(fileName, relativePath, relativePath.removeSuffix("/")), "${MediaStore.MediaColumns.DATE_ADDED} DESC")?.use { cursor ->
                if (cursor.moveToFirst()) {
                    promise.resolve(ContentUris.withAppendedId(collection, cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))).toString())
                    return
                }
            }
            promise.resolve(null)
        } catch (exception: Exception) {
            promise.reject("MEDIASTORE_LOOKUP_ERROR", exception.message, exception)
        }
    }

    /**
     * Maps the inspector result to a JS map: recognizedMedia is true only for the RECOGNIZED_MEDIA
     * classification, and invalidPayload is the inverse of accepted.
     */
    @ReactMethod
    fun inspectMediaFile(path: String, contentType: String?, promise: Promise) {
        // A null content type is passed as an empty string. A file that cannot be read rejects
        // instead of throwing on the bridge thread.
        val result = try {
            MediaPayloadInspector.inspectFile(File(path), contentType ?: "", MediaPayloadInspector.Mode.PLAIN)
        } catch (e: Exception) {
            promise.reject("INSPECT_ERROR", e.message, e)
            return
        }
        val payload = Arguments.createMap().apply {
            putBoolean("recognizedMedia", result.classification == MediaPayloadInspector.Classification.RECOGNIZED_MEDIA)
            putBoolean("invalidPayload", !result.accepted)
            putBoolean("looksLikeHtml", result.looksLikeHtml)
            putBoolean("challengeMarkup", result.challengeMarkup)
            putString("failureReason", result.failureReason)
        }
        promise.resolve(payload)
    }

    /** Native file concatenation: streams each non-empty source file, in order,
     *  into the destination file.
     */
    @ReactMethod
    fun concatFiles(destPath: String, srcPaths: ReadableArray, promise: Promise) {
        try {
            val dest = File(destPath)
            // The result of mkdirs is ignored; if the folder cannot be made, opening the output
            // throws and rejects.
            dest.parentFile?.mkdirs()
            // Append is false, so an existing destination is truncated. If a later source fails,
            // the earlier sources stay written in it.
            FileOutputStream(dest, false).use { output ->
                val buf = ByteArray(65536)
                for (i in 0 until srcPaths.size()) {
                    val srcPath = srcPaths.getString(i)
                        ?: throw IllegalArgumentException("Missing concat source at index $i")
                    val src = File(srcPath)
                    // A missing, non-regular or zero-length source stops the whole call rather
                    // than being skipped.
                    if (!src.exists() || !src.isFile || src.length() <= 0L) {
                        throw IllegalArgumentException("Invalid concat source: $srcPath")
                    }
                    FileInputStream(src).use { input ->
                        var len: Int
                        // read returns -1 only at end of stream, so each chunk up to 64 KiB is
                        // written as read.
                        while (input.read(buf).also { read -> len = read } >= 0) {
                            output.write(buf, 0, len)
                        }
                    }
                }
                output.flush()
            }

            promise.resolve(destPath)
        } catch (e: Exception) {
            promise.reject("CONCAT_ERROR", e.message, e)
        }
    }

    /** Native AES-128-CBC decryption of a file into the destination path. */
    @ReactMethod
    fun decryptAes128Cbc(srcPath: String, destPath: String, keyHex: String, ivHex: String, promise: Promise) {
        try {
            // With PKCS5 padding, the padding bytes of the last block are removed from the output.
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            // Bad key or IV hex throws here, before the destination folder or file is created.
            cipher.init(Cipher.DECRYPT_MODE,
                SecretKeySpec(hexToBytes(keyHex), "AES"),
                IvParameterSpec(hexToBytes(ivHex)))

            val dest = File(destPath)
            dest.parentFile?.mkdirs()

            // Streaming through CipherInputStream keeps memory at one 64 KiB buffer whatever the
            // file size.
            FileInputStream(File(srcPath)).use { input ->
                CipherInputStream(input, cipher).use { cis ->
                    FileOutputStream(dest, false).use { output ->
                        val buf = ByteArray(65536)
                        var len: Int
                        while (cis.read(buf).also { read -> len = read } >= 0) output.write(buf, 0, len)
                        output.flush()
                    }
                }
            }
            promise.resolve(destPath)
        } catch (e: Exception) {
            promise.reject("DECRYPT_ERROR", e.message, e)
        }
    }

    private fun hexToBytes(hex: String): ByteArray {
        val cleaned = hex.trim()
        // After trimming, exactly 32 hex digits (16 bytes) are needed. A shorter string or any
        // non-hex character throws IllegalArgumentException, which decryptAes128Cbc rejects as
        // DECRYPT_ERROR.
        require(cleaned.length == 32 && cleaned.all { Character.digit(it, 16) >= 0 }) {
            "AES-128 key and IV must be exactly 16 hexadecimal bytes"
        }
        val out = ByteArray(cleaned.length / 2)
        for (i in 0 until cleaned.length - 1 step 2) {
            // Each digit pair forms one byte, high digit first. "7f" gives (7 shl 4) + 15 = 127,
            // and "ff" gives 255, which toByte wraps to -1.
            out[i / 2] = ((Character.digit(cleaned[i], 16) shl 4) + Character.digit(cleaned[i + 1], 16)).toByte()
        }
        return out
    }
}

/*
 * Turns downloaded segment files into final outputs. Decrypt reads an AES-128-CBC encrypted
 * segment and writes the plaintext to a hidden temporary file beside the output. It checks the
 * leading bytes through validatePayload, renames the temporary file over the output and deletes
 * the encrypted source. ConcatAtomically joins segment files in list order through a synced
 * temporary file in the same way. In both, the existing output is replaced only after the new
 * content is fully written, and failures surface as exceptions from require or error.
 */
package com.fenrolor.app

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object DownloadPipelineFiles {
    fun decrypt(unit: DownloadTransferUnit) {
        // Without AES-128 parameters there is nothing to decrypt, so the method returns before
        // touching any file.
        val aes = unit.aes128 ?: return
        val input = File(unit.downloadPath)
        val output = File(unit.outputPath)
        require(input.isFile && input.length() > 0L) { "Encrypted segment is missing" }
        val parent = output.parentFile
        require(parent != null && (parent.isDirectory || parent.mkdirs()))
        // Decrypt into a hidden temporary file first, then move it over the output.
        val temporary = File(output.parentFile, ".${output.name}.decrypting")
        if (temporary.exists()) {
            temporary.delete()
        }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val secretKey = SecretKeySpec(
            DownloadAes128Policy.parseHex(aes.keyHex, "AES-128 key"),
            "AES"
        )
        // Key and IV are decoded from hex text, so their byte lengths must suit AES-CBC or init
        // throws.
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey,
            IvParameterSpec(DownloadAes128Policy.parseHex(aes.ivHex, "AES-128 IV"))
        )
        FileInputStream(input).use { fileInput ->
            CipherInputStream(fileInput, cipher).use { cipherInput ->
                FileOutputStream(temporary).use { fileOutput ->
                    cipherInput.copyTo(fileOutput)
                    // Syncing puts the plaintext on disk before the rename can expose it as the
                    // output.
                    fileOutput.fd.sync()
                }
            }
        }
        validatePayload(temporary, "plain")?.let(::error)
        if (output.exists() && !output.delete()) {
            error("Could not replace decrypted segment")
        }
        if (!temporary.renameTo(output)) {
            temporary.delete()
            error("Could not finalize decrypted segment")
        }
        // The encrypted source is removed only after the rename has succeeded.
        input.delete()
    }

    /**
     * Returns null when the file passes inspection, otherwise a reason; only one read of up to
     * HEAD_BYTES bytes is inspected.
     */
    fun validatePayload(file: File, mode: String): String? {
        if (!file.isFile || file.length() <= 0L) {
            return "Native pipeline output is missing"
        }
        val buffer = ByteArray(MediaPayloadInspector.HEAD_BYTES)
        val bytesRead = file.inputStream().use { input -> input.read(buffer) }
        if (bytesRead <= 0) {
            return "Native pipeline output cannot be read"
        }
        // An unrecognised mode name falls back to plain inspection instead of failing.
        val parsedMode = runCatching {
            MediaPayloadInspector.parseMode(mode)
        }.getOrDefault(MediaPayloadInspector.Mode.PLAIN)
        val result = MediaPayloadInspector.inspect(
            buffer.copyOf(bytesRead),
            "",
            parsedMode
        )
        return if (result.accepted) null else result.failureReason
    }

    fun concatAtomically(output: File, sourcePaths: List<String>) {
        require(sourcePaths.isNotEmpty()) { "No segment files to concatenate" }
        // Assemble into a hidden temporary file first, then move it over the output.
        val temporary = File(output.parentFile, ".${output.name}.assembling")
        if (temporary.exists()) {
            temporary.delete()
        }
        FileOutputStream(temporary).use { destination ->
            sourcePaths.forEach { path ->
                val source = File(path)
                // Each source is checked as it is reached, so a bad later path aborts after
                // earlier ones were already copied.
                require(source.isFile && source.length() > 0L) {
                    "Required initialized segment is missing: $path"
                }
                source.inputStream().use { input ->
                    input.copyTo(destination)
                }
            }
            destination.fd.sync()
        }
        // The old output is deleted first because File.renameTo may fail when the target already
        // exists.
        if (output.exists() && !output.delete()) {
            error("Could not replace assembled segment group")
        }
        if (!temporary.renameTo(output)) {
            temporary.delete()
            error("Could not finalize assembled segment group")
        }
    }
}

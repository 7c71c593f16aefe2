/*
 * Packs a font file into a zip archive with one entry named after a caller-supplied MD5, checks
 * the archive, and swaps it into the destination path. installFont hands real file operations to
 * installFontWith, and the FileOperations interface lets rename, copy and delete be replaced. The
 * archive is written to a temporary sibling of the destination, and its entry is read back and
 * hashed against the MD5. Only then does replaceFile move any existing destination to a backup,
 * put the archive in place, and restore the backup if that fails. Delete failures during cleanup
 * are attached as suppressed exceptions to the error being thrown.
 */
package app.publish

import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod

import net.lingala.zip4j.ZipFile

object FontInstaller {
    /**
     * rename reports failure by returning false, and every caller then falls back to copy.
     */
    interface FileOperations {
        fun rename(source: File, destination: File): Boolean

        fun copy(source: File, destination: File)

        fun delete(file: File): Boolean
    }

    internal object SystemFileOperations : FileOperations {
        override fun rename(source: File, destination: File): Boolean =
            source.renameTo(destination)

        override fun copy(source: File, destination: File) {
            source.inputStream().buffered().use { input ->
                destination.outputStream().buffered().use { output -> input.copyTo(output) }
            }
        }

        override fun delete(file: File): Boolean = file.delete()
    }

    fun installFont(source: File, destination: File, rawMd5: String): File =
        installFontWith(source, destination, rawMd5, SystemFileOperations)

    internal fun installFontWith(
        source: File,
        destination: File,
        rawMd5: String,
        fileOperations: FileOperations,
    ): File {
        require(source.isFile && source.canRead()) { "Source must be a readable file: $source" }
        require(rawMd5.isNotEmpty()) { "Raw MD5 must not be empty" }

        // The parent comes from the absolute path, so a bare name such as "fonts.zip" resolves to
        // the working directory.
        val parent = destination.absoluteFile.parentFile
            ?: throw IllegalArgumentException("Destination must have a parent directory: $destination")
        require(parent.isDirectory || parent.mkdirs()) {
            "Destination parent directory is not writable: $parent"
        }
        require(parent.canWrite()) { "Destination parent directory is not writable: $parent" }

        // The staging file sits in the destination's own directory, so the final rename only moves
        // it within that directory.
        val staging = createStagingFile(parent, destination.name, ".staging", fileOperations)
        try {
            // For example, rawMd5 "d41d8cd98f00b204e9800998ecf8427e" gives the entry
            // "d41d8cd98f00b204e9800998ecf8427e.font".
            val entryName = "$rawMd5.font"
            val parameters = ZipParameters().apply {
                compressionMethod = CompressionMethod.DEFLATE
                compressionLevel = CompressionLevel.FAST
                isEncryptFiles = false
                fileNameInZip = entryName
                // A fixed modification time keeps the entry's timestamp independent of when the
                // install runs.
                lastModifiedFileTime = 1L
                isWriteExtendedLocalFileHeader = false
            }

            ZipFile(staging).use { zip ->
                zip.setCharset(StandardCharsets.UTF_8)
                source.inputStream().buffered().use { clean -> zip.addStream(clean, parameters) }
            }
            // Verification runs before replaceFile, so an archive that fails the checks never
            // reaches the destination.
            verifyFontArchive(staging, entryName, rawMd5)
            replaceFile(staging, destination, fileOperations)
            return destination
        } catch (throwable: Throwable) {
            // The staging file is removed on any failure, and a failed delete is added as
            // suppressed to the original error.
            deleteFile(staging, fileOperations, throwable)
            throw throwable
        }
    }

    /**
     * createTempFile reserves a unique name such as ".font-fonts.zip.123.staging", and the file is
     * deleted right away, so only the path is returned for later writes or renames.
     */
    internal fun createStagingFile(
        parent: File,
        destinationName: String,
        extension: String,
        fileOperations: FileOperations,
    ): File =
        File.createTempFile(".font-$destinationName.", extension, parent).also {
            deleteFile(it, fileOperations)
        }

    internal fun replaceFile(staging: File, destination: File, fileOperations: FileOperations) {
        val destinationExisted = destination.exists()
        val parent = requireNotNull(destination.absoluteFile.parentFile)
        // A backup path is reserved only when there is an existing destination to move aside.
        val backup = if (destinationExisted) {
            createStagingFile(parent, destination.name, ".backup", fileOperations)
        } else {
            null
        }
        var destinationChanged = false
        try {
            backup?.let {
                moveFile(destination, it, fileOperations)
                // This flag is set only after the move succeeds, so the catch block knows whether
                // the destination still holds the old file.
                destinationChanged = true
            }
            renameOrCopy(staging, destination, fileOperations)
            deleteFile(staging, fileOperations)
            backup?.let { deleteFile(it, fileOperations) }
        } catch (throwable: Throwable) {
            // Put the previous file back once it has been moved aside.
            if (destinationChanged) {
                backup?.let { previous ->
                    try {
                        restoreBackup(previous, destination, fileOperations)
                    } catch (restoreFailure: Throwable) {
                        throwable.addSuppressed(restoreFailure)
                    }
                }
            } else {
                // Nothing was moved aside here, so the reserved backup path is dropped, and a
                // destination that did not exist before loses any partial copy.
                deleteFile(backup, fileOperations, throwable)
                if (!destinationExisted) deleteFile(destination, fileOperations, throwable)
            }
            throw throwable
        }
    }

    /**
     * Does nothing for null or a missing file. Success is judged by whether the file still exists,
     * not by delete's return value, and a failure is thrown only when there is no primary failure
     * to attach it to.
     */
    internal fun deleteFile(
        file: File?,
        fileOperations: FileOperations,
        primaryFailure: Throwable? = null,
    ) {
        if (file == null || !file.exists()) return
        val failure = try {
            fileOperations.delete(file)
            if (file.exists()) IOException("Could not delete ${file.absolutePath}") else null
        } catch (throwable: Throwable) {
            IOException("Could not delete ${file.absolutePath}", throwable)
        }
        if (failure != null) {
            if (primaryFailure == null) throw failure else primaryFailure.addSuppressed(failure)
        }
    }

    internal fun moveFile(source: File, destination: File, fileOperations: FileOperations) {
        if (fileOperations.rename(source, destination)) return
        copyFile(source, destination, fileOperations)
        // If deleting the source fails, the exception propagates even though the destination
        // already holds the copy.
        deleteFile(source, fileOperations)
    }

    internal fun restoreBackup(backup: File, destination: File, fileOperations: FileOperations) {
        // Any partial destination is cleared first so the rename or copy starts from an empty
        // path.
        deleteFile(destination, fileOperations)
        if (fileOperations.rename(backup, destination)) return
        copyFile(backup, destination, fileOperations)
        deleteFile(backup, fileOperations)
    }

    internal fun renameOrCopy(source: File, destination: File, fileOperations: FileOperations) {
        if (fileOperations.rename(source, destination)) return
        copyFile(source, destination, fileOperations)
    }

    internal fun copyFile(source: File, destination: File, fileOperations: FileOperations) {
        // The destination is cleared before copying, and a failed copy is removed so no partial
        // file remains.
        deleteFile(destination, fileOperations)
        check(!destination.exists()) { "Copy destination is not empty: $destination" }
        try {
            fileOperations.copy(source, destination)
        } catch (throwable: Throwable) {
            deleteFile(destination, fileOperations, throwable)
            throw throwable
        }
    }

    internal fun verifyFontArchive(staging: File, entryName: String, rawMd5: String) {
        check(staging.length() > 0L) { "Font archive is empty" }
        ZipFile(staging).use { zip ->
            zip.setCharset(StandardCharsets.UTF_8)
            val headers = zip.getFileHeaders()
            // The archive must hold exactly one entry with the expected name, and any other entry
            // fails the check.
            check(headers.size == 1 && headers.single().getFileName() == entryName) {
                "Font archive must contain only $entryName"
            }
            val digest = MessageDigest.getInstance("MD5")
            zip.getInputStream(headers.single()).use { stream ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                // read returns -1 at end of stream, and zero-length reads are skipped.
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    if (read > 0) digest.update(buffer, 0, read)
                }
            }
            // The comparison ignores case, so an upper-case MD5 string matches the lower-case hex
            // output.
            check(digest.digest().toHex().equals(rawMd5, ignoreCase = true)) {
                "Font archive payload MD5 does not match $rawMd5"
            }
        }
    }

    /**
     * Masking with 0xff turns signed bytes into 0..255, so -1 becomes "ff" and 10 becomes "0a". An
     * MD5 digest therefore yields 32 hex characters.
     */
    internal fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }
}

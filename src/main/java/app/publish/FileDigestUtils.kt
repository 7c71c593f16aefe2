/*
 * Computes hex MD5 digests of files and uses them in two ways: to reuse an archive whose content
 * is unchanged, and to derive a stable key for a local media file. md5Hex is the shared step.
 * getOrCreateArchive pairs each archive with a checkpoint file that stores its digest.
 * computeMediaKey hashes the file digest together with its context strings.
 */
package app.publish

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * 文件摘要 / 压缩包准备工具。
 */
object FileDigestUtils {

    /** 计算文件的 MD5 */
    fun md5Hex(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().buffered().use { input ->
            val buf = ByteArray(64 * 1024)
            // The file is read in 64 KiB chunks, so large files are hashed without loading them
            // whole; read returns -1 at end of stream, which ends the loop.
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // The 16 digest bytes become 32 lowercase hex characters; masking with 0xff keeps negative
        // bytes positive, e.g. byte -1 becomes 255 and prints as ff.
        return digest.digest().joinToString("") { byteToHex(it) }
    }

    /** 字节转两位小写 hex */
    private fun byteToHex(b: Byte): CharSequence = "%02x".format(b.toInt() and 0xff)

    /** 字节转两位小写 hex */
    private fun byteToHexForKey(b: Byte): CharSequence = "%02x".format(b.toInt() and 0xff)

    /** 幂等打包：zip 已存在且校验一致则复用，否则执行 create() 后返回 zip 路径 */
    fun getOrCreateArchive(file: File, create: () -> Unit): String {
        // For a.zip the checkpoint is a.zip.upload-ready; the archive is reused only if it is
        // non-empty and its current MD5 equals the stored text.
        val checkpoint = File(file.path + ".upload-ready")
        if (file.isFile && file.length() > 0L && checkpoint.isFile) {
            val expected = checkpoint.readText()
            if (expected == md5Hex(file)) return file.path
        }
        // Both files are removed before create(), so a stale checkpoint can never vouch for a new
        // archive; if either delete fails, the method throws.
        if (checkpoint.exists() && !checkpoint.delete()) {
            throw IllegalStateException("Cannot reset archive checkpoint: $checkpoint")
        }
        if (file.exists() && !file.delete()) {
            throw IllegalStateException("Cannot rebuild archive: $file")
        }
        create()
        if (!(file.isFile && file.length() > 0L)) {
            throw IllegalStateException("Archive creation failed: $file")
        }
        // The checkpoint is written only after create() has produced a non-empty file, so an
        // interrupted build leaves no checkpoint and is rebuilt next time.
        checkpoint.writeText(md5Hex(file))
        return file.path
    }

    /**
     * 计算本地媒体文件的 key 摘要。
     * key = MD5("template-media-v1", templateId, publishDir 绝对路径, mediaType, MD5(file))，各部分以 NUL 字符连接
     */
    fun computeMediaKey(
        file: File,
        templateId: String?,
        publishDir: String,
        mediaType: String
    ): String {
        // A null templateId becomes an empty string and publishDir is made absolute, so relative
        // and absolute spellings of one directory give the same key; any change to the file's
        // content changes the key through its MD5.
        val input = listOf(
            "template-media-v1",
            templateId.orEmpty(),
            File(publishDir).absolutePath,
            mediaType,
            md5Hex(file)
        ).joinToString("\u0000")
        val digest = MessageDigest.getInstance("MD5")
        return digest.digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { byteToHexForKey(it) }
    }
}

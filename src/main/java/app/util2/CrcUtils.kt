/*
 * Whole-file checksums read the entire file into memory, then reuse the range method.
 */
package app.util2

import com.elrirel.utils.FileUtils
import java.util.zip.CRC32

/**
 * CRC-32 of data and files, as the signed Int the resource records keep.
 */
object CrcUtils {
    @JvmStatic
    fun computeCrc32(data: ByteArray): Int {
        return computeCrc32Range(data, 0, data.size)
    }

    @JvmStatic
    fun computeCrc32Range(data: ByteArray, offset: Int, len: Int): Int {
        val crc = CRC32()
        crc.update(data, offset, len)
        // CRC32.value holds an unsigned 32-bit result in a Long; toInt keeps only the low 32 bits,
        // so checksums above Int.MAX_VALUE become negative.
        return crc.value.toInt()
    }

    @JvmStatic
    fun computeFileCrc32(localPath: String): Int {
        val bs = FileUtils.readFileBytes(localPath)
        if (bs != null && bs.isNotEmpty()) {
            return computeCrc32(bs)
        }
        // A null or empty read gives 0, so such a file verifies as matching an expected value of
        // 0.
        return 0
    }

    @JvmStatic
    fun verifyFileCrc32(localPath: String, crc32: Int): Boolean {
        val c = computeFileCrc32(localPath)
        return c == crc32
    }
}

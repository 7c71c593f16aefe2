/*
 * Single-method contract: copy a file, check its MD5, return the result.
 */
package app.publish

import java.io.File

/**
 * 复制文件并按给定的 MD5 校验。
 */
fun interface ChecksumFileCopier {
    fun copyChecked(source: File, destination: File, rawMd5: String): File
}

/*
 * Compiles material definitions with Filament's MaterialBuilder and decides where the compiled
 * output lives. getCompiledPath hashes the given string with MD5 and returns '<md5>.eff' under a
 * 'compiledeff' subdirectory obtained from the root. buildMaterial reads the source text, deletes
 * any old output, converts the text to the output path, and throws if reading or conversion fails.
 * The remaining members are fixed index numbers and key strings.
 */
package app.filament

import app.util2.AppLogger
import app.util2.Md5Utils
import com.google.android.filament.filamat.MaterialBuilder
import com.elrirel.utils.FileUtils

object MaterialConfig {
    fun getMatPrefix(): String {
        return MAT_PREFIX
    }

    fun getCompiledPath(
        rawLocalFile: String,
        rootDir: String
    ): String {
        // The hash is taken over the given string, so identical strings always map to the same
        // output file name.
        val md5 = Md5Utils.md5OfString(rawLocalFile)
        val md5Bytes = FileUtils.joinFilePath(FileUtils.getOrCreateSubDir(rootDir, "compiledeff"), "$md5.eff")!!
        return md5Bytes
    }

    fun buildMaterial(
        name: String,
        localPath: String,
        outputFullPath: String,
    ) {
        AppLogger.error(FILTER_TAG, "start to build material :$localPath,name:$name")
        val raw = FileUtils.readUrlTextUtf8(localPath)
        if (raw == null) {
            throw IllegalAccessError("invalid raw mat")
        }
        // Removing the old file first means a failed conversion does not leave the previous
        // compiled output in place.
        FileUtils.deleteFile(outputFullPath)
        val result =
            MaterialBuilder.convertJsonText(if (name.isNotEmpty()) name else "unnamed", outputFullPath, raw)
        AppLogger.error(FILTER_TAG, "convert mat result:$result")
        if (!result) {
            throw IllegalStateException("output compiled file is invalid:$outputFullPath")
        }
    }

    val INDEX_NONE = -1
    val INDEX_0 = 0
    val INDEX_1 = 1
    val INDEX_2 = 2
    val INDEX_3 = 3
    val INDEX_4 = 4
    val INDEX_5 = 5
    val INDEX_6 = 6
    val INDEX_7 = 7
    val INDEX_8 = 8
    val INDEX_9 = 9
    val INDEX_10 = 10
    val INDEX_11 = 11
    val INDEX_12 = 12
    val INDEX_13 = 13
    val MAT_PREFIX = "mat_"
    private val FILTER_TAG = "Filter"
    private val FRAME_COUNT_INTERVAL_KEY = "frameCount_FrameInterval"

    fun getFrameCountKey(): String {
        return FRAME_COUNT_INTERVAL_KEY
    }
}

/*
 * Zips a data file and an optional preview into a ".ibl" archive, and unpacks such an archive back
 * into an AECommonResource. Unpacking extracts into a directory named by the archive's MD5, so the
 * same archive always lands in the same place. It then scans the extracted files for a "ktx" or
 * "hdr" data file and an image preview. Neither packIbl nor unpackIbl lets an exception escape:
 * each logs it and returns "" or null.
 */
@file:JvmName("IblPacker")

package app.ibl.picker

import android.text.TextUtils

import app.util2.AppLogger
import app.util2.Md5Utils

import com.elrirel.utils.FileUtils
import com.elrirel.utils.ZipUtils

import layout.ae.goods.data.AECommonResource

val RES_DIR: String get() = IBL_RES_DIR
val EXT_EIBL: String get() = EIBL_EXT

private val IBL_RES_DIR = "ibl res"
private val IBL_EXT = "ibl"
private val EIBL_EXT = "eibl"

/**
 * True when isIblExt accepts the extension that FileUtils reports, or when ".ibl." appears
 * anywhere in the path. For example, "sky.ibl.zip" passes through the second check.
 */
fun isIblPath(fullpath: String): Boolean {
    val ext = FileUtils.getFileExt(fullpath)
    if (isIblExt(ext)) {
        return true
    }
    if (fullpath.contains(".ibl.")) {
        return true
    }
    return false
}

/**
 * The comparison is an exact, case-sensitive string match against "ibl".
 */
fun isIblExt(ext: String): Boolean {
    return ext.equals(IBL_EXT)
}

/**
 * Zips the data file and, if readable, the preview into a unique ".ibl" file in dstdir. Returns ""
 * when the data file is unreadable, zipping fails or an exception is thrown.
 */
fun packIbl(item: AECommonResource, dstdir: String): String {
    AppLogger.error(IBL_RES_DIR, "start to pack local ibl:${item.dataUri},dstdir:${dstdir}")
    try {
        val paths = ArrayList<String>()
        val dataFileUri = item.dataUri
        // The data file is required, so nothing is written when it cannot be read.
        if (!FileUtils.isReadableFile(dataFileUri)) {
            return ""
        }
        paths.add(dataFileUri)

        val previewUri = item.previewUri
        // The preview is optional; without it the archive holds only the data file.
        if (!FileUtils.isReadableFile(previewUri)) {
            AppLogger.error(IBL_RES_DIR, "preview is empty or not exists")
        } else {
            paths.add(previewUri)
        }

        // An empty title falls back to the data file's base name, so the archive always gets a
        // name.
        var title = item.title
        if (TextUtils.isEmpty(title)) {
            title = FileUtils.getFileNameWithoutExtension(dataFileUri)
        }

        // For example, title "Sunset" asks FileUtils.uniqueFilePath for "Sunset.ibl" inside
        // dstdir.
        val dstIblFile = FileUtils.uniqueFilePath(dstdir, title + "." + IBL_EXT)
        AppLogger.error(IBL_RES_DIR, "dst ibl pack :${dstIblFile}")
        // The zip result is logged; the path is returned only when zipping succeeds.
        val ret = ZipUtils.zipFiles(paths, dstIblFile, false, "")
        AppLogger.error(IBL_RES_DIR, "zip ret:${ret}")
        if (ret == null) {
            return ""
        }

        return dstIblFile
    } catch (e: Exception) {
        AppLogger.error(IBL_RES_DIR, e)
    }
    return ""
}

fun unpackIbl(fullpath: String): AECommonResource? {
    AppLogger.error(IBL_RES_DIR, "start unpack local ibl:${fullpath}")
    try {
        // The MD5 of the archive names the extraction directory and later becomes the resource's
        // resId.
        val md5 = Md5Utils.fileMd5ForPath(fullpath, true)
        val resRootDir = FileUtils.getIblsDir()
        val dstDir = FileUtils.getOrCreateSubDir(resRootDir, md5)
        // The directory is cleared before unzipping so that files left by an earlier unpack of the
        // same archive are not picked up by the scan below.
        FileUtils.deleteDirPath(dstDir, false)
        AppLogger.error(IBL_RES_DIR, "start to unzip to dstdir:${dstDir}")
        ZipUtils.unzip(fullpath, dstDir, "")
        val topFiles = FileUtils.listFilePaths(dstDir)
        if (topFiles.size < 1) {
            AppLogger.error(IBL_RES_DIR, "top files is empty for unpack ibl")
            return null
        }
        var ktxPath = ""
        var previewPath = ""
        // If several files fall into one category, the last one in list order wins. Any other
        // extension is only logged.
        for (file in topFiles) {
            val ext = FileUtils.getFileExt(file)
            when (ext) {
                "ktx", "hdr" -> {
                    ktxPath = file
                }
                "png", "jpg", "jpeg", "webp" -> {
                    previewPath = file
                }
                else -> {
                    AppLogger.error(IBL_RES_DIR, "invalid file type found in ibl:${file}")
                }
            }
        }
        // Without a data file there is nothing usable, so the result is null; a missing preview
        // only logs and leaves previewUri as "".
        if (ktxPath.length < 1) {
            AppLogger.error(IBL_RES_DIR, "failed to find ktx in ibl pack")
            return null
        }

        if (previewPath.length < 1) {
            AppLogger.error(IBL_RES_DIR, "ibl preview is empty")
        }
        return AECommonResource().also { iblRes ->
            iblRes.resId = md5
            iblRes.dataUri = ktxPath
            iblRes.previewUri = previewPath
            // The title comes from the archive's own file name, not from the title used when
            // packing.
            val title = FileUtils.getFileNameWithoutExtension(fullpath)
            iblRes.title = title
        }
    } catch (e: Exception) {
        AppLogger.error(IBL_RES_DIR, e)
    }
    return null
}

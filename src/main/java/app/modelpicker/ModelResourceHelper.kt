/*
 * Turns a model source path into an AECommonResource. Extensions that ModelFilePicker recognizes
 * are handed to it. Anything else is treated as a zip archive, copied out of assets first when
 * needed, and unzipped into the image directory of the current activity. Each extracted file is
 * then moved flat into dstdir. Extracted images supply the preview and files with a model
 * extension supply the data, with sizes read from the moved files.
 */
package app.modelpicker

import app.config.MakerHub
import app.dialog3.SearchLauncher
import app.util2.AppLogger
import app.util2.Md5Utils
import com.elrirel.utils.FileUtils
import com.elrirel.utils.ZipUtils
import layout.ae.goods.data.AECommonResource
import layout.ui.resselector.ModelFilePicker

object ModelResourceHelper {
    private val label = "3DModel res"
    /**
     * Matched case-sensitively; importModel lowercases extensions before calling isModelExtension.
     */
    private val modelExtensions = listOf<String>("obj", "off", "stl", "wrl", "ply", "mesh","glb")

    fun getLabel(): String {
        return label
    }

    fun isModelExtension(ext: String): Boolean {
        return modelExtensions.contains(ext)
    }

    fun importModel(src: String, dstdir: String): AECommonResource {
        val ext = FileUtils.getFileExt(src)
        if (ModelFilePicker.getModelExtensions().contains(ext)) {
            return ModelFilePicker.toCommonResource(src)
        }
        var srcPath = src
        // For an asset URI, the MD5 and the unzip below run on a cache copy, while the title still
        // comes from the original src.
        if (FileUtils.isAssetsUri(src)) {
            srcPath = FileUtils.getRandomCacheFullPath(".hobj", MakerHub.getCurrentActivity())
            FileUtils.copyAssetToFile(src, srcPath)
        }
        val ret = AECommonResource()
        with(ret) {
            resType = SearchLauncher.model3dType
            // The id is the MD5 of the archive file itself, so the same archive yields the same
            // resId.
            resId = Md5Utils.fileMd5ForPath(srcPath, true)
            title = FileUtils.getFileNameWithoutExtension(src)
            val unzipDir = FileUtils.getLowerCaseImageDir(MakerHub.getCurrentActivity())
            val files = ZipUtils.unzip(srcPath, unzipDir, "")
            if (files.isNullOrEmpty() || files.size < 1) {
                throw IllegalStateException("failed to unzip ,zipfullpath:$srcPath")
            }
            val allFiles = FileUtils.listFilesRecursively(unzipDir)
            if (allFiles.size <= 0) {
                throw IllegalStateException("no files in unzip dir:$unzipDir")
            }
            if (!FileUtils.isDirectoryPath(dstdir)) {
                FileUtils.ensureDirectoryPath(dstdir)
            }
            var dataUri: String? = null
            var imageUri: String? = null
            allFiles.forEach {
                val filepath = it.absolutePath
                val filename = FileUtils.getFileNameFromPath(filepath)
                // Nested folders are flattened: only the file name is kept, so entries sharing a
                // name map to one destination path.
                val newpath = FileUtils.joinFilePath(dstdir, filename)
                val ext1 = FileUtils.getFileExt(filename)
                val ext2=ext1?.lowercase()
                FileUtils.moveFile(filepath, newpath)
                when {
                    ext2 == null -> {
                        AppLogger.error(label, "null ext for path:$newpath")
                    }

                    // If several images or models are present, the last one visited wins. An image
                    // is renamed with the Ae extension and that new path becomes the preview.
                    ext2 == "jpg" || ext2 == "jpeg" || ext2 == "png" || ext2 == "bmp" || ext2 == "webp" -> {
                        imageUri = FileUtils.renameWithAeExt(newpath)
                    }

                    isModelExtension(ext2) -> {
                        dataUri = newpath
                    }

                    else -> {
                    }
                }
            }
            // Throws when no extracted file had a model extension; a missing image only leaves the
            // preview fields unset.
            if (dataUri == null) {
                throw IllegalStateException("no model exists for src:$srcPath")
            }
            if (imageUri != null) {
                previewUri = imageUri
                previewFileSize =
                    FileUtils.getAvailableSize(imageUri).toInt()
            }
            this.dataUri = dataUri
            dataFileSize = FileUtils.getAvailableSize(dataUri).toInt()

        }
        return ret
    }
}

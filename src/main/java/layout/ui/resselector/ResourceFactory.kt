/*
 * Turns effect packages into AECommonResource entries. createFromZip hashes the archive, unpacks
 * it into an effects subdirectory named by that hash, and passes the directory to
 * createFromDirectory, which parses the filter definition and fills in the id, title, data path
 * and preview.
 */
package layout.ui.resselector

import app.cache.MatParser
import com.elrirel.utils.FileUtils
import com.elrirel.utils.ZipUtils
import layout.ae.goods.data.AECommonResource
import net.lingala.zip4j.exception.ZipException
import app.dialog3.SearchLauncher
import app.util2.Md5Utils

object ResourceFactory {
    fun createFromDirectory(dstdir: String, rsid: String, title: String): AECommonResource {
        val resource = AECommonResource()
        resource.resId = rsid
        resource.title = title
        resource.resType = SearchLauncher.effectType
        // An unparseable package fails with IllegalStateException instead of yielding a resource
        // without a filter.
        val item = MatParser().parseFilterItem(dstdir) ?: throw java.lang.IllegalStateException("invalid prop.toml")
        item.resId = rsid
        // preview.webp is used only when preview.png is not readable; if neither is readable,
        // previewUri is not set here.
        if (!FileUtils.isReadableFile(FileUtils.joinFilePath(dstdir, "preview.png"))) {
            val previewPng = FileUtils.joinFilePath(dstdir, "preview.webp")
            if (FileUtils.isReadableFile(previewPng)) {
                resource.previewUri = previewPng
            }
        }
        resource.dataUri = dstdir
        resource.setAEFilter(item)
        return resource
    }
    @Throws(ZipException::class)
    @JvmStatic
    fun createFromZip(fullpath: String): AECommonResource {
        //计算资源包的md5
        val md5 = Md5Utils.fileMd5ForPath(fullpath, true)
        //解压资源包
        val dstDir = FileUtils.getOrCreateSubDir(FileUtils.getEffectsDir(), md5)
        // The target directory is emptied first, so files left by an earlier unpack of the same
        // archive cannot mix with the new ones.
        FileUtils.deleteDirPath(dstDir, false);
        val unzipResult = ZipUtils.unzip(fullpath, dstDir, "")
        if (unzipResult == null) {
            throw IllegalStateException("failed to unzip to src:${fullpath} to dstdir:${dstDir}")
        }
        // The title is the archive's file name without its extension, for example "glow.zip" gives
        // "glow".
        val title = FileUtils.getFileNameWithoutExtension(fullpath)
        val resource = createFromDirectory(dstDir, md5, title)
        // The source archive is deleted only after parsing succeeds; if any earlier step throws,
        // the archive is kept.
        FileUtils.deleteFile(fullpath)
        return resource;
    }
    @JvmStatic
    fun isH1effExt(ext: String): Boolean {
        // The comparison is exact and case-sensitive.
        return ext == "h1eff"
    }
}

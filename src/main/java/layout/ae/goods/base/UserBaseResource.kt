/*
 * Models a user-published resource on top of TYBaseResourceWithStatus, holding price, sales and
 * preview data along with two download sources. The first source, resUris, pairs a subdirectory
 * name with a zip URL; the second, md5ToUrl, holds one UploadItem per distinct file md5. addMd5Url
 * fills md5ToUrl while files are still local. getDownloadUrlAndCheckLocalPath later turns both
 * lists into DownloadItem targets under the root, font or cache directory. resMustHave and
 * copyFileToRootIfNeed do nothing here and are left for subclasses to override.
 */
package layout.ae.goods.base

import android.content.Context
import android.text.TextUtils
import androidx.annotation.WorkerThread
import app.config.MakerHub
import com.elrirel.mode.CacheManager
import com.elrirel.mode.EmojiDataLayer
import com.elrirel.utils.FileUtils
import com.elrirel.utils.FontManager
import net.lingala.zip4j.exception.ZipException
import org.nustaq.serialization.annotations.Version

open class UserBaseResource : TYBaseResourceWithStatus() {
    @Version(61)
    var useHotValue: Long = 0
    val resUris = ArrayList<Pair<String, String>>()
    var promoteCommission = 0//推广佣金比率
    var previewUri: String = ""//动态或者静态图
    var previewFileSize: Int = 0
    var price: Int = 0
    var vipPrice: Int = 0
    var buyUserCount: Long = 0
    var totalRevenue: Long = 0
    val isMyItem: Boolean
        get() {
            val uid = EmojiDataLayer.getInstance().authToken
            // False when there is no auth token or no userInfo, since a non-null uid never equals
            // a null userId.
            return uid != null && uid == userInfo?.userId
        }

    open //本资源是否值得专门去下载
    fun resMustHave(ll: DownloadItem): Boolean {
        return false
    }

    @Throws(ZipException::class)
    open fun copyFileToRootIfNeed(
        rootdir: String,
        files: List<DownloadItem>,
        pwd: String,
        context: Context,
    ) {
    }

    data class DownloadItem(
        val localDest: String,
        val downloadUrl: String,
        val crc32: Int,
        val autoUnzip: Boolean,
    )

    /**
     * Used as the initial capacity in getDownloadUrlAndCheckLocalPath, which adds exactly one item
     * per resUris entry and one per md5ToUrl entry.
     */
    open fun getTotalDownloadCount(): Int {
        return resUris.size + md5ToUrl.size
    }

    val md5ToUrl = ArrayList<UploadItem>()
    fun addMd5Url(
        localpath: String,
        md5: String,
        zippedFileMd5: String,
        filename: String = "",
    ) {
        // Locks the list so the find-then-add check is atomic; a second call with an already
        // recorded md5 is ignored and the first path and name stay.
        synchronized(md5ToUrl) {
            val ll = md5ToUrl.find { it.fileMd5 == md5 }
            if (ll == null) {
                val item = UploadItem()
                item.fileMd5 = md5
                item.downloadUrl = localpath//上传前是本地路径
                // The size is read from the local file at the time of the call, not at download
                // time.
                item.fileSize = FileUtils.getAvailableSize(localpath)
                item.zippedInterFileMd5 = zippedFileMd5
                // An empty filename falls back to the name FileUtils.getFileName derives from
                // localpath.
                item.fileName = if (TextUtils.isEmpty(filename)) FileUtils.getFileName(localpath) else filename
                md5ToUrl.add(item)
            }
        }
    }

    /**
     * 获取有下载渠道的资源列表，并提前做好下载要存放的地址的准备工作
     */
    @WorkerThread
    open fun getDownloadUrlAndCheckLocalPath(rootdir: String): MutableList<DownloadItem> {
        //resUris做好准备
        val ret = ArrayList<DownloadItem>(getTotalDownloadCount())
        resUris.forEach { ll ->
            val unzipDir = FileUtils.getOrCreateSubDir(rootdir, ll.first)
            // Each pair becomes a zip download unpacked into rootdir/<first>, with crc32 left at
            // 0; the `!!` throws if the subdirectory cannot be created.
            ret.add(DownloadItem(unzipDir!!, ll.second,0,true))//zip文件，需要下载
        }
        //md5ToUrl做好准备
        if (md5ToUrl != null) {

            val fontsDir: String = FileUtils.getFontsDir(MakerHub.getApplication())
            val cacheDir: String = CacheManager.getCacheDir()
            md5ToUrl.forEach { up->
                val ext: String = FileUtils.getFileExt(up.fileName)
                //优先用压缩文件的md5作为本地文件名
                val fileMd5: String = if (up.zippedInterFileMd5.isNotEmpty()) up.zippedInterFileMd5 else up.fileMd5
                val dstFile: String = if (FontManager.isSupportedExtension(ext)) { //支持的字体类型
                    FileUtils.combinePath(fontsDir, "$fileMd5.$ext") //字体文件本地文件名不一样
                } else if (!TextUtils.isEmpty(ext)) {
                    FileUtils.combinePath(cacheDir, "$fileMd5.$ext")
                } else {
                    // With no extension, the file is stored under its bare md5 in the cache
                    // directory.
                    FileUtils.combinePath(cacheDir, "$fileMd5")
                }
                // Every md5ToUrl item is also marked autoUnzip = true with crc32 0, whatever its
                // type.
                ret.add(DownloadItem(dstFile, up.downloadUrl,0,true))
            }
        }
        return ret
    }
}

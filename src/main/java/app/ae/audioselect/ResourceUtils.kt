/*
 * Downloads remote assets behind a progress dialog and finds files already cached for a resource.
 * ensureDownloaded checks the resource's folder through listCachedFiles and calls downloadResource
 * only when nothing is there; both report completion through the HideListener. downloadUrl is a
 * separate path that stores a URL under an MD5-based name in a given directory and returns the
 * path through a ResultCallback. Each download shows a LoadingDialog that progress callbacks
 * update and that success or error dismisses; an error shows a toast and calls no callback.
 */
package app.ae.audioselect

import android.content.Context
import app.async.HideListener
import app.picker.LoadingDialog
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.CancelToken
import app.util2.Md5Utils
import app.util2.ThreadPools
import com.elrirel.mode.EmojiDataLayer
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils
import callback.ResultCallback
import java.io.File
import layout.ae.goods.data.AECommonResource

internal object ResourceUtils {
    /**
     * Download state codes, each also returned by the matching getter below.
     */
    const val STATE_NONE = 0

    const val STATE_DOWNLOADING = 1

    const val STATE_DOWNLOADED = 2

    const val STATE_FAILED = 3

    const val STATE_PAUSED = 4

    const val STATE_CANCELLED = 5
    fun getStateCancelled(): Int {
        return STATE_CANCELLED
    }

    fun getStateFailed(): Int {
        return STATE_FAILED
    }

    fun getStateDownloading(): Int {
        return STATE_DOWNLOADING
    }

    fun getStatePaused(): Int {
        return STATE_PAUSED
    }

    fun getStateDownloaded(): Int {
        return STATE_DOWNLOADED
    }

    fun getStateNone(): Int {
        return STATE_NONE
    }

    /**
     * 确保远程素材下载到本地
     */
    fun ensureDownloaded(context: Context, item: AECommonResource, onSucc: HideListener) {
        if (!HttpManage.isLocalFile(item.dataUri)) {
            onSucc.onHide()
            return
        }
        // Any non-hidden, non-directory, non-.txt file in the resource's folder counts as already
        // downloaded, so the listener fires without a network call.
        val files = listCachedFiles(item)
        if (files.size > 0) {
            onSucc.onHide()
            return
        }
        downloadResource(context, item, onSucc)
    }

    fun downloadResource(context: Context, item: AECommonResource, onSucc: HideListener) {
        // The dialog is dismissed in onSuccess and onError alike.
        val dialog = LoadingDialog.create(context)
        dialog.show()
        val dir = FileUtils.getOrCreateSubDir(
                FileUtils.getDownloadResDir(item.resType),
                item.resId)
        var dstFile = dir
        // The file keeps the name taken from the URI's path and sits in a folder per resType and
        // resId, which is the same folder listCachedFiles scans.
        dstFile = FileUtils.joinFilePath(dir, FileUtils.getFileNameFromPath(item.dataUri))
        val targetPath = dstFile
        EmojiDataLayer.getInstance().downloadWithListener(item.dataUri, CancelToken.DEFAULT, object : EmojiDataLayer.DownloadListener {
            override fun onProgress2(url: String, count: Long, total: Long) {
                // Percent of bytes received, e.g. 512 of 2048 gives 25; an unknown total leaves
                // the dialog as is.
                if (total <= 0) return
                val progress = (count * 100 / total).toInt()
                dialog.setProgressPercent(progress)
            }

            override fun onSuccess(url: String, localPath: String?, fileName: String?) {
                dialog.dismiss()
                // The downloader's file is copied into the resource folder before the listener
                // fires, so the caller finds the file present; on error the listener is not
                // called.
                FileUtils.copyFile(localPath!!, targetPath)
                onSucc.onHide()
            }

            override fun onError(type: HttpManage.eTYNetworkStatus, e: Exception?) {
                dialog.dismiss()
                ToastUtils.showShortToast(context, e?.message)
            }
        })
    }

    /**
     * @param url     下载地址
     */
    fun downloadUrl(context: Context, url: String, dstdir: String, onSucc: ResultCallback<String?, String>, force:Boolean = false) {
        val curExt = FileUtils.getFileExt(url)
        val filename = FileUtils.getFileNameFromPath(url)
        // The cached name is the MD5 of the whole URL plus the URL's extension, so the same URL
        // maps to the same file and URLs that differ only in their query strings get different
        // files.
        var dstPath: String? = FileUtils.joinFilePath(dstdir, Md5Utils.md5OfString(url)+"."+curExt)
        // Without force, an existing readable file is returned without downloading, and the result
        // is posted to the main thread rather than delivered inline.
        if (!force&&FileUtils.isReadableFile(dstPath)) {
            val dstPathCopy = dstPath
            ThreadPools.postOnMain{
                notifyResult(onSucc,dstPathCopy,filename)}
            return
        }
        val dialog = LoadingDialog.create(context)
        dialog.show()
        AppLogger.error("download", "start to download url:$url ,dstpath:$dstPath")
        EmojiDataLayer.getInstance().downloadWithListener(url, CancelToken.DEFAULT, object : EmojiDataLayer.DownloadListener {
            override fun onProgress2(url: String, count: Long, total: Long) {
                if (total <= 0) return
                val progress = (count * 100 / total).toInt()
                dialog.setProgressPercent(progress)
            }

            override fun onSuccess(url: String, localPath: String?, fileName: String?) {
                dialog.dismiss()
                var dstPathLocal = dstPath
                // When the URL has no extension but the server reports a file name, the extension
                // comes from that name, and the path is rebuilt and passed through addAeExt.
                if (curExt.length<1&&fileName!=null) {
                    val finalExt = FileUtils.getFileExt(fileName)
                    if (finalExt.length>0) {
                        dstPathLocal = FileUtils.joinFilePath(dstdir, Md5Utils.md5OfString(url)+"."+finalExt)
                        dstPathLocal = FileUtils.addAeExt(dstPathLocal)
                        AppLogger.error("download", "finish downloading url:$url ,change dstpath to $dstPathLocal")
                    }
                }
                FileUtils.copyFile(localPath!!, dstPathLocal)
                // The reported name prefers the downloader's fileName and falls back to the name
                // parsed from the URL.
                onSucc.onResult(dstPathLocal, fileName?: filename)
            }

            override fun onError(type: HttpManage.eTYNetworkStatus, error: Exception?) {
                dialog.dismiss()
                ToastUtils.showShortToast(context, error?.message)
            }
        })
    }

    private fun notifyResult(e: ResultCallback<String?, String>, dstPath: String?, filename: String) {
        e.onResult(dstPath,filename )
    }

    fun listCachedFiles(item: AECommonResource): List<String> {
        val dir: String = FileUtils.getOrCreateSubDir(
                FileUtils.getDownloadResDir(item.resType),
                item.resId)
        // listFiles returns null when the path is not a readable directory, which leaves the
        // result empty.
        val files = File(dir).listFiles()
        val result: MutableList<String> = ArrayList()
        if (files != null) {
            for (file in files) {
                if (!file.isHidden&&!file.isDirectory) {
                    if (FileUtils.getFileExt(file.absolutePath) != "txt") {
                        result.add(file.getAbsolutePath())
                    }
                }
            }
        }
        return result
    }

    fun firstCachedFile(item: AECommonResource): String? {
        val dir: String = FileUtils.getOrCreateSubDir(
                FileUtils.getDownloadResDir(item.resType),
                item.resId)
        val files = File(dir).listFiles()
        val result: MutableList<String?> = ArrayList()
        if (files != null) {
            for (file in files) {
                if (!file.isHidden&&!file.isDirectory) {
                    if (FileUtils.getFileExt(file.absolutePath) != "txt") {
                        result.add(file.getAbsolutePath())
                    }
                }
            }
        }
       // File.listFiles gives no guaranteed order, so the file returned first can vary; null means
       // nothing is cached.
       return result.firstOrNull()
    }
}

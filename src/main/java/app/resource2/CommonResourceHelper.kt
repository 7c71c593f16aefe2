/*
 * Gets common resources onto the device and opens their detail and purchase flows. showBuyDialog
 * logs the user in and asks GoodsManage whether a purchase is needed. It then hands off to
 * checkAndBuy, which uses the returned string as the archive password and calls downloadResource.
 * downloadResource skips the network when filelist.txt shows a complete copy; otherwise it
 * downloads, checks CRC32, and has downloadAndExtract unpack or copy into a per-resId folder and
 * write filelist.txt for the next check. DownloadProgressCallback drives a LoadingDialog from
 * download events, and recompressAsync rebuilds a local archive under a generated password off the
 * main thread.
 */
package app.resource2

import android.content.Context
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.ae.audioselect.ResourceUtils
import app.ibl.picker.EXT_EIBL
import app.async.HideListener
import app.apprentice.RegisterLoginLauncher
import app.apprentice.UserDataLayer
import app.callback.ActionCallback
import app.catalog.ResourcePurchase
import download.DownloadListener
import app.goods.GoodsManageLocator
import app.dialog3.SearchLauncher
import app.particle.ParticleSystemBuilder
import app.picker.LoadingDialog
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.CancelToken
import app.util2.CrcUtils.computeFileCrc32
import app.util2.CrcUtils.verifyFileCrc32
import app.util2.Md5Utils
import app.util2.ThreadPools
import com.elrirel.R
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYUserPublicInfo
import com.elrirel.mode.EmojiDataLayer
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils
import com.elrirel.utils.ZipUtils
import layout.ae.goods.data.AECommonResource
import layout.ae.ui.pure3d.fileExtension
import java.io.File

object CommonResourceHelper {
    private val logTag = "CommonBuypage"

    /**
     * Bridges download events to a LoadingDialog: begin shows it, error and finish dismiss it, and
     * progress sets the percentage. For an admin, finish also registers the cached files through
     * uploadSplitParts on a non-network thread.
     */
    class DownloadProgressCallback(
        private val dialog: LoadingDialog,
        private val isAdmin: Boolean,
        private val resource: AECommonResource,
        private val context: Context
    ) : DownloadListener {
        /**
         * The error text is both toasted and logged together with the resource's dataUri.
         */
        override fun onError(error: String) {
            dialog.dismiss()
            ToastUtils.showShortToast(context, error)
            AppLogger.error(
                getLogTag(),
                "failed to download uri:" + resource.dataUri + "," + error
            )
        }

        override fun onBegin() {
            dialog.show()
        }

        override fun onFinish() {
            dialog.dismiss()
            if (isAdmin) {
                // Runs off the calling thread, since uploadSplitParts computes an MD5 of every
                // cached file.
                ThreadPools.submitNonNetwork {
                    uploadSplitParts(resource)
                }
            }
        }

        override fun onProgress(curr: Long, total: Long) {
            // Integer percentage of the download, e.g. 512 of 2048 bytes gives (512*100)/2048 =
            // 25. Multiplying before dividing keeps it from truncating to 0; an unknown total (a
            // reply without a content length) sets no percentage.
            if (total > 0) {
                dialog.setProgressPercent(((curr * 100) / total).toInt())
            }
        }

        companion object {
            /**
             * Turns each path from ResourceUtils.listCachedFiles into its own AECommonResource of
             * the same resType, with that path as dataUri and the file's MD5 as resId, and adds it
             * to the list at that type's cache path; an empty listing adds nothing.
             */
            fun uploadSplitParts(resource: AECommonResource) {
                val cachedFiles = ResourceUtils.listCachedFiles(resource)
                val cachePath = GoodsManageLocator.getGoodsManage().getResCachePath(resource.resType)
                for (f in cachedFiles) {
                    val nr = AECommonResource()
                    nr.resType = resource.resType
                    nr.dataUri = f
                    nr.resId = Md5Utils.fileMd5ForPath(f, true)
                    GoodsManageLocator.getGoodsManage()
                        .addCommonResToList(cachePath, nr)
                }
            }
        }
    }

    fun showTemplateFragment(
        fragmentContainerId: Int,
        activity: FragmentActivity,
        template: AECommonResource,
        callAfterBuyOrToUse: HideListener?
    ): ResourceDetailFragment? {
        val fm = activity.getSupportFragmentManager()
        // The timestamp suffix gives each opened fragment a distinct tag and back-stack name, so
        // repeated opens do not collide.
        val stag: String = "aetemplate" + System.currentTimeMillis()
        val resourceDetailFragment = ResourceDetailFragment(
            fragmentContainerId,
            template,
            callAfterBuyOrToUse
        )
        // The fragment is added rather than replaced, so it overlays whatever is already in the
        // container, and the back-stack entry lets Back remove it.
        val tran = fm.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .add(fragmentContainerId, resourceDetailFragment, stag)
            .addToBackStack(stag)
        tran.commit()
        // commit is asynchronous, so the returned fragment may not be attached yet when the caller
        // receives it.
        return resourceDetailFragment
    }

    /**
     * Writes filelist.txt in rootdir with one line per file, each path made relative to rootdir;
     * isResListComplete later reads this to decide whether a download can be skipped. Example:
     * rootdir /r/abc and file /r/abc/img/a.png give the line /img/a.png.
     */
    fun writeResListText(rootdir: String, res: Array<File>) {
        AppLogger.error(getLogTag(), "write to reslisttext in :" + rootdir)
        val sb = StringBuilder()
        for (f in res) {
            val fullpath = f.absolutePath
            sb.append(fullpath.replace(rootdir, ""))
            sb.append("\n")
        }
        FileUtils.writeStringToFile(FileUtils.joinFilePath(rootdir, "filelist.txt"), sb.toString())
    }

    fun getLogTag(): String {
        return logTag
    }

    /**
     * @param fragmentContainerId 登录框动画所进入的控件id
     */
    fun showBuyDialog(
        fragmentContainerId: Int,
        context: Context, item: AECommonResource,
        fragmentManager: FragmentManager,
        onSuccees: ActionCallback<String>? = null
    ) {
        // Nothing below runs until the login flow calls back with the user; userPublicInfo is
        // dereferenced with !!, so a null user throws here.
        RegisterLoginLauncher.loginForUser(fragmentContainerId, fragmentManager, object : ActionCallback<TYUserPublicInfo> {
            override fun doAction(userPublicInfo: TYUserPublicInfo?) {
                val isMemberUser: Boolean = UserDataLayer.hasCachedMembership()
                val userId: String = userPublicInfo!!.userId
                val dlg: LoadingDialog = LoadingDialog(context)
                dlg.mode = LoadingDialog.MODE_SPINNER
                // isAdmin is passed as false here. The first lambda shows the spinner on the main
                // thread, and the second receives the result.
                GoodsManageLocator.getGoodsManage().downloadRes(item.resId, item.resType, false,
                    {
                        ThreadPools.postOnMain {
                            dlg.show()
                        }
                    },
                    object : ActionCallback<MyHttpReturnValue<String>> {
                        override fun doAction(t: MyHttpReturnValue<String>) {
                            if (dlg.isShowing()) {
                                dlg.dismiss()
                            }
                            // An OK result with an empty value goes through
                            // ResourcePurchase.startPurchase, and its Boolean result becomes
                            // checkAndBuy's isAdmin. A non-empty value goes to checkAndBuy
                            // directly with isAdmin false. A failed result is only toasted.
                            if (t.isOk()) {
                                if (TextUtils.isEmpty(t.value as CharSequence?)) {
                                    ResourcePurchase.startPurchase(
                                        userId, item, "",
                                        isMemberUser, context, fragmentContainerId, fragmentManager,
                                        object : ActionCallback<Boolean> {
                                            override fun doAction(isAdmin: Boolean?) {
                                                checkAndBuy(
                                                    item,
                                                    isAdmin!!,
                                                    context,
                                                    onSuccees = onSuccees
                                                )
                                            }
                                        })
                                } else {
                                    checkAndBuy(item, false, context, onSuccees = onSuccees)
                                }
                            } else {
                                ToastUtils.showShortToast(context, t.toString())
                            }
                        }
                    })
            }
        })
    }

    // Every path listed in filelist.txt must exist under dir
    fun isResListComplete(dir: String): Boolean {
        // Returns false when the list file is missing, when its text cannot be read, or when it
        // names any path that is not a readable file. Returns true only after every non-blank line
        // is found.
        val reslistfile = FileUtils.joinFilePath(dir, "filelist.txt")
        if (!FileUtils.isReadableFile(reslistfile)) {
            AppLogger.error(getLogTag(), "res file list text is not exist,$reslistfile")
            return false
        }
        var shouldDl = false
        val reslisttxttemp = FileUtils.readUrlTextUtf8(reslistfile)
        if (reslisttxttemp == null) {
            shouldDl = true
            AppLogger.error(getLogTag(), "failed to read texts from res file list,$reslistfile")
        }
        if (!shouldDl) {
            // TextUtils.split returns an empty array for empty text, so an empty filelist.txt
            // counts as incomplete; lines may end in \n or \r\n.
            val reslisttxtarr = TextUtils.split(reslisttxttemp, "\\r?\\n")
            if (reslisttxtarr.size < 1) {
                shouldDl = true
                AppLogger.error(
                    getLogTag(),
                    "all text lines count is 0 from res file list,$reslistfile"
                )
            }
            if (!shouldDl) {
                for (fn in reslisttxtarr) {
                    val trimmed = fn.trim()
                    // Blank entries are skipped, such as the trailing empty one after the last
                    // newline that writeResListText writes.
                    if (trimmed.length < 1) {
                        continue
                    }
                    val pathtemp = FileUtils.joinFilePath(dir, trimmed)
                    if (!FileUtils.isReadableFile(pathtemp)) {
                        AppLogger.error(getLogTag(), "reslist check, file not exists,$pathtemp")
                        return false
                    }
                }
            }
        }
        return !shouldDl
    }

    /**
     * @param forceDownload Force to download
     * @param onSuccess     callback for download success
     */
    fun downloadResource(
        item: AECommonResource,
        pwd: String,
        context: Context,
        forceDownload: Boolean,
        progress: DownloadListener?,
        onSuccess: ActionCallback<String>?
    ) {
        val dataurl = item.dataUri
        // This is the same folder downloadAndExtract fills and the value handed to onSuccess: the
        // type's download directory plus resId.
        val localDir = FileUtils.combineDir(
            FileUtils.getDownloadResDir(item.resType),
            item.resId
        )
        // Unless forced, a complete filelist.txt makes the call return at once with
        // onSuccess(localDir) and no network request; progress receives no events in that case.
        if (!forceDownload) {
            val existed = isResListComplete(localDir)
            if (existed) {
                AppLogger.error(
                    getLogTag(),
                    "resource :" + item.title + " alreayd exist at path:" + localDir
                )
                val cb = onSuccess
                if (cb != null) {
                    cb.doAction(localDir)
                    return
                }
                return
            }
        }
        // onBegin runs on the caller's thread before the request; later progress and finish events
        // are posted to the UI thread.
        progress?.onBegin()
        val emojidn = EmojiDataLayer.getInstance()
        emojidn.downloadWithListener(dataurl, CancelToken.DEFAULT, object : EmojiDataLayer.DownloadListener {
            private fun notifyError(progress: DownloadListener?, e: Exception?) {
                if (progress != null) {
                    progress.onError(e.toString())
                }
            }

            private fun notifyFinish(progress: DownloadListener) {
                progress.onFinish()
            }

            private fun notifyProgress(progress: DownloadListener, curr: Long, total: Long) {
                progress.onProgress(curr, total)
            }

            override fun onProgress2(url: String?, recieved: Long, total: Long) {
                val cb: DownloadListener? = progress
                if (cb != null) {
                    ThreadPools.runOnUiThread {
                        notifyProgress(
                            cb, recieved, total
                        )
                    }
                }
            }

            // The listener is told on the UI thread and gets the exception's toString, which is
            // the text null when ex is null. The toast and log run on the calling thread, and
            // onSuccess is not called from this path.
            override fun onError(status: HttpManage.eTYNetworkStatus?, ex: Exception?) {
                ThreadPools.runOnUiThread { notifyError(progress, ex) }
                ToastUtils.showShortToast(context, ex?.message)
                AppLogger.error(
                    getLogTag(), "failed to download uri:"
                            + dataurl + "," + ex
                )
            }

            // Finish is signalled to the listener before the CRC check and extraction, so the
            // dialog closes before the files are in place.
            override fun onSuccess(url: String?, localfullpath: String?, downloadFileName: String?) {
                val cb: DownloadListener? = progress
                if (cb != null) {
                    ThreadPools.runOnUiThread { notifyFinish(cb) }
                }
                try {
                    val ext = FileUtils.getFileExt(localfullpath)
                    // A dataCrc32 of 0, or an mp4 file, skips the CRC check. A mismatch deletes
                    // the downloaded file and returns without calling onSuccess, so the next call
                    // downloads again.
                    if (item.dataCrc32 == 0 || ext == "mp4") {
                        downloadAndExtract(item, localfullpath!!, pwd, context)
                    } else {
                        if (!verifyFileCrc32(localfullpath!!, item.dataCrc32)) {
                            FileUtils.deleteFile(localfullpath)
                            AppLogger.error(
                                getLogTag(),
                                "crc check failed ,redownload url:$dataurl,cur crc:${item.dataCrc32}"
                            )
                            ToastUtils.showShortToast(context, R.string.crccheckfailed)
                            return
                        }
                        downloadAndExtract(item, localfullpath, pwd, context)
                    }
                    if (progress != null) {
                        ToastUtils.showShortToast(context, R.string.succeed_download)
                    }
                    onSuccess?.doAction(localDir)
                } catch (e: Exception) {
                    ToastUtils.showShortToast(context, e.message)
                }
            }
        })
    }

    /**
     * Installs a downloaded file in a folder named by resId under the type's download directory.
     * Archive types are unzipped with pwd, and anything else is copied as a single file. In both
     * cases filelist.txt is written, listing what was placed.
     */
    fun downloadAndExtract(
        item: AECommonResource,
        localpath: String,
        pwd: String,
        context: Context
    ) {
        // The type is judged from the extension of item.dataUri, not from the downloaded
        // localpath.
        val ext = FileUtils.getFileExt(item.dataUri)
        val uncompressed =
            ext == "zip" || ext == "ehobj" || ext == fileExtension || ext == EXT_EIBL
        val resSubDirName = item.resId
        val destDir = FileUtils.getDownloadResDir(item.resType)
        val localdir = FileUtils.combineDir(destDir, resSubDirName)
        AppLogger.error(
            getLogTag(), "download res, uri:"
                    + item.dataUri + ", localdir:" + localdir
        )
        if (uncompressed) {
            val unzipped = ZipUtils.unzipToDir(localpath, localdir, pwd)
            // A null or empty unzip result throws, and downloadResource's catch turns that into a
            // toast.
            if (unzipped == null || unzipped.size < 1) {
                throw IllegalStateException("failed to unzip res from path:$localpath")
            }
            writeResListText(localdir, unzipped)
        } else {
            val filename = FileUtils.getFileNameFromPath(item.dataUri)
            val fulldestpath = FileUtils.joinFilePath(localdir, filename)
            FileUtils.copyFile(localpath, fulldestpath)
            val files = arrayOf(File(fulldestpath))
            writeResListText(localdir, files)
        }
    }

    /**
     * @param onFinish callback for recompress resource success or failed.
     */
    fun recompressAsync(
        cur: AECommonResource, rawPwd: String,
        onFinish: ActionCallback<AECommonResource>
    ) {
        // The background work runs on the object returned by cloneResource, and that object, not
        // cur, is what onFinish receives.
        val item = cur.cloneResource()
        ThreadPools.submitNonNetwork {
            recompressResource(item, rawPwd, onFinish)
        }
    }

    /**
     * @param onFinish callback in main thread for compress finished or failed.
     */
    private fun recompressResource(
        item: AECommonResource, rawPwd: String,
        onFinish: ActionCallback<AECommonResource>
    ) {
        // Every exit, on success or failure, posts onFinish with item on the main thread. Callers
        // tell the outcomes apart by whether decodePwd and dataUri changed.
        if (!TextUtils.isEmpty(item.decodePwd)) {
            AppLogger.error(getLogTag(), "has pwd,no need to recompress")
            ThreadPools.postOnMain {
                onFinish.doAction(item)
            }
            return
        }
        if (FileUtils.isHttpUrl(item.dataUri)) {
            AppLogger.error(getLogTag(), "http url,cannot be recompressed")
            ThreadPools.postOnMain {
                onFinish.doAction(item)
            }
            return
        }
        val destDir = FileUtils.getUploadResDir(SearchLauncher.audioEffectType)
        val localdir = FileUtils.combineDir(destDir, item.resId)
        // The working folder is cleared first so files left from an earlier run are not zipped
        // again.
        FileUtils.deleteDirPath(localdir, false)
        AppLogger.error(
            getLogTag(), "start to unzip dataurl:"
                    + item.dataUri
        )
        ZipUtils.unzip(item.dataUri, localdir, rawPwd)

        val unzipFiles = FileUtils.listChildPaths(localdir)
        AppLogger.error(
            getLogTag(), "unzip files or dirs:"
                    + unzipFiles.joinToString()
        )

        val hasFiles = unzipFiles.size >= 1
        if (!hasFiles) {
            AppLogger.error(
                getLogTag(),
                "all files is empty"
            )
            ThreadPools.postOnMain {
                onFinish.doAction(item)
            }
            return
        }
        // The new resId is the MD5 of the particle state file extracted from the archive, so the
        // same state file always yields the same id.
        val idPath = FileUtils.joinFilePath(
            localdir,
            ParticleSystemBuilder.getStateFileName()
        )
        AppLogger.error(getLogTag(), "recal resid,use path:$idPath")
        //重新计算资源id
        val newresid = Md5Utils.fileMd5ForPath(idPath, true)
        // resId is replaced before zipping, so the failure callback below also carries the new id.
        item.resId = newresid
        val destfullpathdir = FileUtils.uniqueFilePath(localdir, item.dataUri)

        AppLogger.error(
            getLogTag(),
            "dest zip fullpath:" + destfullpathdir + ",src:" + item.dataUri
        )
        //系统生成密码
        val pwd = Md5Utils.generateUuidMd5()
        // The files are zipped with a freshly generated password. decodePwd, dataUri and dataCrc32
        // are set only once zipFiles returns non-null.
        val result = ZipUtils.zipFiles(unzipFiles, destfullpathdir, false, pwd)
        if (result == null) {
            AppLogger.error(getLogTag(), "failed to zip files")
            ThreadPools.postOnMain {
                onFinish.doAction(item)
            }
            return
        }
        //只有重新压缩成功才设置解码密码
        item.decodePwd = pwd
        item.dataUri = destfullpathdir
        // Stores the new archive's CRC32, which downloadResource compares against after a later
        // download.
        item.dataCrc32 = computeFileCrc32(destfullpathdir)
        AppLogger.error(getLogTag(), "succeed recompress to $result")
        ThreadPools.postOnMain {
            onFinish.doAction(item)
        }
    }

    /**
     * Asks GoodsManage for the resource's access string and, on an OK result, passes it as the
     * archive password to downloadResource on the UI thread. useprogress takes the place of the
     * dialog-based listener; with showProgress false and no useprogress, no progress UI is shown.
     */
    fun checkAndBuy(
        item: AECommonResource, isAdmin: Boolean,
        context: Context, forceDownload: Boolean = false,
        onSuccees: ActionCallback<String>? = null,
        showProgress: Boolean = true,
        useprogress: DownloadListener? = null
    ) {
        val dialog = LoadingDialog.create(context)
        // Both callbacks capture this variable: the first lambda fills it and the result callback
        // reads it, so the dialog listener exists only if downloadRes invokes that lambda before
        // the result.
        var progressbak: DownloadListener? = useprogress

        GoodsManageLocator.getGoodsManage().downloadRes(item.resId, item.resType, isAdmin,
            {
                if (showProgress && progressbak == null) {
                    progressbak = DownloadProgressCallback(dialog, isAdmin, item, context)
                }
            },
            object : ActionCallback<MyHttpReturnValue<String>> {
                override fun doAction(t: MyHttpReturnValue<String>) {
                    // A non-OK result ends here with no message.
                    if (t.isOk()) {
                        val pwd = t.value as String?
                        if (pwd == null) {
                            AppLogger.error(getLogTag(), "pwd is null")
                            if (showProgress) {
                                ToastUtils.showShortToast(
                                    context,
                                    "pwd is null"
                                )
                            }
                            return
                        } else {
                            ThreadPools.runOnUiThread {
                                downloadResource(
                                    item,
                                    pwd,
                                    context,
                                    forceDownload,
                                    progressbak,
                                    onSuccees
                                )
                            }
                        }
                    }
                }
            })
    }
}

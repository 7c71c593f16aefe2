/*
 * Drives the use of a template: it records the use, obtains the template's password from the goods
 * manager, downloads missing resource files into a per-template directory while showing progress,
 * then opens the template screen. Control passes from useTemplate to prepareAndDownloadTemplate,
 * which shows a LoadingDialog and requests the share code. onPasswordFetched moves the work to a
 * background thread, and downloadResourcesAndCopy posts either success or an error back to the
 * main thread. The dialog's cancelled flag is checked before each stage, so a cancellation stops
 * the chain without calling the success callback.
 */
package app.publish

import ae.melvinor.ResourceRegistry
import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.analytics.CategoryTagBuilder
import app.callback.ActionCallback
import app.catalog.MediaDownloader
import app.catalog.ResourceFragmentFactory
import app.catalog.ResourceTabFragment
import app.config.MakerHub
import app.goods.GoodsManageLocator
import app.picker.LoadingDialog
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.ThreadPools
import com.elrirel.R
import com.elrirel.analytics.ProductAnalytics
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.utils.FileUtils
import com.elrirel.utils.FontManager
import layout.ae.goods.template.AETemplateItem

object TemplateUseHelper {

/**
 * Log tag used for all download messages below.
 */
val dataListTag = "AEDataList"

/**
 * 准备并下载模板到本地路径
 * @param item 要使用的AETemplateItem模板项
 * @param context 上下文对象
 * @param isadmin 是否管理员权限
 * @param actionOnSuc 成功回调，参数为本地模板路径
 */
fun prepareAndDownloadTemplate(
    item: AETemplateItem,
    context: Context,
    isadmin: Boolean,
    actionOnSuc: ActionCallback<String>
) {
    // The dialog shows a 0–100 percent bar and is shown before the network request, so it can be
    // cancelled while the password is still being fetched.
    val dialog = LoadingDialog(context)
    dialog.setMode(LoadingDialog.MODE_PROGRESS)
    dialog.setMaxProgress(100)
    val resId = item.resId
    val localPath = getTemplateLocalPath(item)
    dialog.show()
    // resId must be non-null; the password result arrives in the lambda, which forwards it
    // together with the dialog and target path.
    GoodsManageLocator.getGoodsManage().createShareCode(
        resId!!, isadmin
    ) { resultMessage ->
        onPasswordFetched(dialog, item, context, localPath, actionOnSuc, resultMessage)
    }
}

/**
 * 处理获取密码后的逻辑：成功则开始下载，失败则关闭 Dialog 并显示错误消息
 */
private fun onPasswordFetched(
    dialog: LoadingDialog,
    item: AETemplateItem,
    context: Context,
    localPath: String,
    actionOnSuc: ActionCallback<String>,
    resultMessage: MyHttpReturnValue<String>
) {
    // If the dialog was cancelled while the request was in flight, the result is dropped without a
    // toast.
    if (dialog.cancelled) return
    if (resultMessage.isOk()) {
        val pwd: String? = resultMessage.value
        if (!pwd.isNullOrBlank()) {
            // The password is stored on the item; the catch block in downloadResourcesAndCopy
            // clears it only while it still equals this attempt's value.
            item.decodePwd = pwd
            ThreadPools.submitNonNetwork {
                downloadResourcesAndCopy(dialog, localPath, item, context, pwd, actionOnSuc)
            }
            return
        }
        // A successful response with a null or blank password is treated as not purchased.
        dialog.dismiss()
        ToastUtils.showLongToast(context, R.string.makesureyoubuyit)
    } else {
        dialog.dismiss()
        ToastUtils.showShortToast(context, resultMessage.toString())
    }
}

/**
 * 下载模板资源文件并执行后续操作（在后台线程中执行）
 */
private fun downloadResourcesAndCopy(
    dialog: LoadingDialog,
    localPath: String,
    item: AETemplateItem,
    context: Context,
    pwd: String,
    actionOnSuc: ActionCallback<String>
) {
    try {
        // A cancellation that arrived before the background task started ends the work before any
        // files are touched.
        if (dialog.cancelled) return

        // Cached databases, work state and resource indexes are cleared before each download so
        // derived state is rebuilt from the fresh files.
        clearCachedFiles(localPath)

        val infos = item.getDownloadUrlAndCheckLocalPath(localPath)

        val downnum = infos.size
        // Each slot holds 0–100 progress for one file; files already on disk are set to 100 so
        // they count as complete in the polling loop below.
        val downprogress = IntArray(downnum)
        var needdown = false
        for ((i, info) in infos.withIndex()) {
            if (FileUtils.isReadableFile(info.localDest)) {
                downprogress[i] = 100
                AppLogger.error(dataListTag, "file already exists,path:" + info.localDest)
                continue
            }
            AppLogger.error(
                dataListTag,
                "file doesn't exists,so download it,path:" + info.localDest
            )
            needdown = true
            // The downloader receives the shared array and slot index i; the polling loop below
            // reads its progress from that slot.
            MediaDownloader.download(
                info.downloadUrl,
                info.localDest,
                info.crc32,
                info.autoUnzip,
                downprogress,
                i, 2
            )
        }

        if (needdown) {
            // Example: for 3 files with two done and one at 50, sum is 250 of total 300, so the
            // dialog shows 250*100/300 = 83.
            val total = infos.size * 100
            // The loop exits only when every slot reaches 100 or the dialog's pending tasks report
            // cancellation, polling once per second.
            while (!dialog.pendingTasks.checkCancelled()) {
                var sum = 0
                for (i in 0 until downnum) {
                    sum += downprogress[i]
                }
                dialog.setProgressPercent(sum * 100 / total)
                // The break comes after setProgressPercent, so the bar shows 100 before the loop
                // ends.
                if (sum == total) {
                    break
                }
                Thread.sleep(1000)
            }

            if (dialog.cancelled) return

            // Missing files for which resMustHave is false are only logged; a single missing
            // required file shows an error and stops before anything is copied.
            for (info in infos) {
                if (!FileUtils.isReadableFile(info.localDest)) {
                    AppLogger.error(
                        dataListTag, "file not exist:" + info.localDest + ",uri:" + info.downloadUrl
                    )
                    val mustHave = item.resMustHave(info)
                    if (mustHave) {
                        ThreadPools.postOnMain { showIncompleteFileError(dialog, context) }
                        return
                    }
                }
            }
        }

        // Fonts are reloaded only when the item maps font digests to URLs.
        if (item.md5ToUrl != null && item.md5ToUrl.size > 0) {
            FontManager.loadFontsFromDir(context, null)
        }

        item.copyFileToRootIfNeed(localPath, infos, pwd, context)

        // Success is posted to the main thread because the callback opens UI.
        ThreadPools.postOnMain { notifyDownloadDone(dialog, actionOnSuc, localPath) }
    } catch (e: Exception) {
        // On any exception the decode key is cleared, and state.zip and res.zip are deleted, so
        // the next attempt fetches a fresh password and downloads again.
        GoodsManageLocator.getGoodsManage().clearDecodeKey(item.resId)
        if (item.decodePwd == pwd) {
            item.decodePwd = ""
        }
        FileUtils.deleteFile(FileUtils.joinFilePath(localPath, "state.zip"))
        FileUtils.deleteFile(FileUtils.joinFilePath(localPath, "res.zip"))
        ThreadPools.postOnMain { showDownloadError(dialog, context, e) }
        AppLogger.error(dataListTag, e)
    }
}

/**
 * 显示文件不完整错误提示
 */
private fun showIncompleteFileError(dialog: LoadingDialog, context: Context) {
    // Ends the flow by dismissing the dialog before the incomplete-file toast.
    dialog.dismiss()
    ToastUtils.showShortToast(context, R.string.aetemplate_filenotcomplete)
}

/**
 * 下载完成后通知回调
 */
private fun notifyDownloadDone(
    dialog: LoadingDialog,
    actionOnSuc: ActionCallback<String>,
    localPath: String
) {
    // Checked again on the main thread, because the user may cancel between the post and its
    // execution.
    if (dialog.cancelled) return
    dialog.dismiss()
    actionOnSuc.doAction(localPath)
}

/**
 * 显示下载错误提示
 */
private fun showDownloadError(dialog: LoadingDialog, context: Context, e: Exception) {
    // The exception's message is shown as the toast text.
    dialog.dismiss()
    ToastUtils.showShortToast(context, e.message)
}

/**
 * 清理本地缓存的 filedbs、filedbs_modified、workstate、workstate_copy 目录和资源索引文件
 * @param rootdir 模板本地路径
 */
fun clearCachedFiles(rootdir: String) {
    // Only the contents of these directories are deleted; the directories remain, and the two
    // registry index files are removed.
    FileUtils.deleteDirContents(FileUtils.getOrCreateSubDir(rootdir, "filedbs"))
    FileUtils.deleteDirContents(FileUtils.getOrCreateSubDir(rootdir, "filedbs_modified"))
    FileUtils.deleteDirContents(FileUtils.getOrCreateSubDir(rootdir, "workstate"))
    FileUtils.deleteDirContents(FileUtils.getOrCreateSubDir(rootdir, "workstate_copy"))
    FileUtils.deleteFile(ResourceRegistry.getResourceFilePath(rootdir))
    FileUtils.deleteFile(ResourceRegistry.getModifiedResourceFilePath(rootdir))
}

/**
 * 在 Activity 中打开模板 Fragment
 * @param item 模板项
 * @param fragmentContainerId Fragment 容器 ID
 * @param isadmin 是否管理员
 */
private fun openTemplateInActivity(item: AETemplateItem, fragmentContainerId: Int, isadmin: Boolean) {
    // The fragment is opened in the currently active activity from MakerHub, not through the
    // Context passed earlier.
    val activity = MakerHub.getActiveActivity()
    AETemplateUseLauncher.openAETemplateFragmentForAdmin(
        fragmentContainerId,
        activity,
        item, isadmin
    )
}

/**
 * 获取模板在本地的下载路径
 * @param item 模板项
 * @return 本地路径字符串
 */
fun getTemplateLocalPath(item: AETemplateItem): String {
    // Each template gets its own subdirectory, named by resId, under the template download
    // directory.
    return FileUtils.getOrCreateSubDir(FileUtils.getAeTemplatesDownloadDir(), item.resId)
}


/**
 * 显示我的发布 Fragment
 * @param fragmentContainerId Fragment 容器 ID
 * @param activity FragmentActivity 实例
 * @param selectedTag 选中的标签
 * @return ResourceTabFragment 实例
 */
@JvmStatic
fun showMyPublishsFragment(fragmentContainerId: Int, activity: FragmentActivity, selectedTag: String): ResourceTabFragment? {
    // The timestamped tag keeps repeated openings from sharing one tag or back stack entry.
    val publishTag = "MyPublishsFragment" + System.currentTimeMillis()
    val myPublishsFragment = ResourceTabFragment(fragmentContainerId, selectedTag, ResourceFragmentFactory())
    activity.supportFragmentManager.beginTransaction()
        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        .add(fragmentContainerId, myPublishsFragment, publishTag)
        .addToBackStack(publishTag)
        .commit()
    return myPublishsFragment
}
/**
 * Produces one PubAETemplateData per item, in input order, with the list preallocated to the input
 * size.
 */
fun wrapTemplateItems(context: Context, items: List<AETemplateItem>): List<PubAETemplateData> {
    val result = ArrayList<PubAETemplateData>(items.size)
    for (item in items) {
        result.add(PubAETemplateData(item))
    }
    return result
}

// ============================================================
// 模块级函数：使用模板入口
// ============================================================

fun useTemplate(
    item: AETemplateItem,
    context: Context,
    fragmentContainerId: Int,
    isadmin: Boolean = false
) {
    // The use is recorded before the download, so it is tracked even if preparation later fails or
    // is cancelled.
    ProductAnalytics.trackTemplate(
        "template_use",
        item.resId,
        CategoryTagBuilder.buildCategoryTag(item.catagories)
    )
    // For an update project the useful fields are first copied into updateTemplate, and that
    // template is downloaded and opened; updateTemplate must be non-null after the copy.
    val useItem: AETemplateItem = if (item.isUpdateProj()) {
        item.copyUsefullInfoToUpdateTemplate()
        item.updateTemplate!!
    } else {
        item
    }
    // The template opens only after the download succeeds and only if the dialog was not
    // cancelled.
    prepareAndDownloadTemplate(useItem, context, isadmin) { path ->
        openTemplateAfterPrepare(useItem, fragmentContainerId, isadmin, path)
    }
}

/**
 * Called on the main thread from notifyDownloadDone once the files are in place.
 */
private fun openTemplateAfterPrepare(
    item: AETemplateItem,
    fragmentContainerId: Int,
    isadmin: Boolean,
    path: String
) {
    openTemplateInActivity(item, fragmentContainerId, isadmin)
}
}

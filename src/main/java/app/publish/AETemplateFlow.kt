/*
 * Opens store templates in a detail fragment or in the editor, and turns a downloaded template
 * into a saved work under a workspace directory named by the template's resId.
 * checkAndOpenTemplate loads the decode password first. openTemplateForUse then either reuses
 * files already in that directory or downloads the template again. A fresh template is loaded on
 * the non-network pool and copied and saved on the network pool, with the results handed back to
 * the main thread before the editor starts. Each main-thread step reads the loading dialog's
 * cancelled flag and checks whether the activity is finishing or destroyed, and it stops if either
 * is true. saveTemplateWorkspace runs a similar copy but ends by opening the work directory in the
 * works list instead of the editor.
 */
package app.publish

import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.callback.ActionCallback
import com.airbnb.lottie.LottieComposition
import com.elrirel.R
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.mode.EmojiDataLayer
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils
import app.config.MakerHub
import app.picker.DialogHelper
import app.picker.LoadingDialog
import app.goods.GoodsManageLocator
import java.util.GregorianCalendar
import layout.ae.goods.template.AETemplateItem
import layout.ae.persist.PersistFactory
import layout.ae.persist.WorkSpaceState
import layout.ae.persist.WorkspaceForTemplate
import layout.ae.ui.AEStartupData
import layout.ae.ui.EditorActivity
import layout.aftereffects.ui.works.WorkItem2
import layout.aftereffects.ui.works.WorkUtils
import layout.aftereffects.ui.works.WorksFragment
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.CancelToken
import app.util2.ThreadPools

/**
 * Stateless holder of the template flow; every member works only from its arguments and shared
 * helpers, so it can be called from Java and Kotlin alike.
 */
object AETemplateFlow {

// Handler for AETemplate goods in store.

private val TAG = "AETemplateBuyPage"

/**
 * Exposes the private log tag to the nested callbacks and to callers.
 */
val tag: String
    get() = TAG

/**
 * Shows the detail fragment for a template that is already loaded. It returns the new fragment at
 * once, before the queued transaction has actually run.
 */
@JvmStatic
fun openTemplate(
    fragmentContainerId: Int,
    activity: FragmentActivity,
    template: AETemplateItem,
    shareBy: String = "",
): TemplateDetailFragment? {
    val supportFragmentManager = activity.supportFragmentManager
    // Adding the current time in milliseconds gives each opening its own tag, so repeated openings
    // become separate back-stack entries instead of clashing under one name.
    val fragmentTag = "aetemplate" + System.currentTimeMillis()
    val buyPage = TemplateDetailFragment(fragmentContainerId, template, shareBy)
    // The existing fragment in the container is replaced and the swap is added to the back stack,
    // so Back returns to the previous screen. commitAllowingStateLoss lets the commit go ahead
    // after the activity state is saved instead of throwing, but the transaction may then be lost
    // on restore.
    supportFragmentManager.beginTransaction()
        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        .replace(fragmentContainerId, buyPage, fragmentTag)
        .addToBackStack(fragmentTag)
        .commitAllowingStateLoss()
    return buyPage
}

/**
 * Fetches template metadata by resId behind a spinner and then hands off to openTemplate.
 */
@JvmStatic
fun downloadAndOpenTemplate(
    fragmentContainerId: Int,
    activity: FragmentActivity,
    resId: String,
    shareBy: String = "",
) {
    val dialog = LoadingDialog(activity)
    dialog.setMode(LoadingDialog.MODE_SPINNER)
    dialog.show()
    // The callback reads cancelled before dismissing the dialog. The dialog is dismissed in every
    // outcome, and the result is dropped when the user cancelled or the activity is going away, so
    // no fragment transaction runs on a dead activity.
    GoodsManageLocator.getGoodsManage().loadTemplate(resId) { value ->
        val cancelled = dialog.cancelled
        dialog.dismiss()
        if (cancelled || activity.isFinishing || activity.isDestroyed) return@loadTemplate
        if (value.isOk()) {
            openTemplate(fragmentContainerId, activity, value.value, shareBy)
        } else {
            // On failure the result's own string form is shown to the user as the error text.
            ToastUtils.showShortToast(activity, value.toString())
        }
    }
}

/**
 * Check and open template.
 * template maybe already downloaded.
 */
fun checkAndOpenTemplate(
    templateItem: AETemplateItem,
    activity: FragmentActivity,
    isAdmin: Boolean,
) {
    // The dialog stays up while the decode password loads; isAdmin is passed through to the
    // loader.
    val dialog = LoadingDialog(activity)
    dialog.show()
    // Runs when the password load ends. It stops on cancel, on a dead activity, or on a failed
    // status, which is shown as a toast; only a successful result goes on to open the template.
    val callOnFinish = ActionCallback<TYJsonStatusRes> { res ->
        val cancelled = dialog.cancelled
        dialog.dismiss()
        val finished = activity.isFinishing || activity.isDestroyed
        if (cancelled || finished) return@ActionCallback
        if (!res.isOk()) {
            ToastUtils.showShortToast(activity, res.toString())
            return@ActionCallback
        }
        openTemplateForUse(templateItem, activity, isAdmin)
    }
    TemplatePasswordLoader.loadDecodePassword(
        templateItem, isAdmin,
        GoodsManageLocator.getGoodsManage(), callOnFinish,
    )
}

//下载并打开模板，如果模板已经存在就询问是否用旧的
private fun openTemplateForUse(
    aeTemplate: AETemplateItem, activity: FragmentActivity, isAdmin: Boolean,
) {
    // The directory is resId under the workspace root. getOrCreateSubDir creates it if needed, so
    // whether a copy exists is judged by hasFiles, not by whether the directory exists.
    val tempId = aeTemplate.resId
    val templateDir = FileUtils.getOrCreateSubDir(FileUtils.getWorkspaceRootDir(), tempId)
    AppLogger.e(TAG, "copy template to dir:$templateDir")
    val exist = FileUtils.hasFiles(templateDir)
    if (!exist) {
        // With no local copy, the template is downloaded and then loaded and saved as a new work.
        TemplateUseHelper.prepareAndDownloadTemplate(aeTemplate, activity, isAdmin) { dir ->
            openDownloadedTemplate(activity, aeTemplate, dir)
        }
    } else {
        // onConfirm reuses the existing workspace, loading it off the main thread. onCancel
        // downloads the template again and overwrites the same resId directory through the
        // load-and-save path.
        val callOnConfirm = object : DialogHelper.ConfirmCallback {
            override fun onConfirm() {
                ThreadPools.submitNonNetwork { openExistingWork(templateDir, activity, aeTemplate) }
            }

            override fun onCancel() {
                AppLogger.e(tag, "downloa from remote to current template dir")
                TemplateUseHelper.prepareAndDownloadTemplate(aeTemplate, activity, isAdmin) { dir ->
                    openRemoteTemplate(activity, aeTemplate, dir)
                }
            }
        }
        // The message asks whether to use the earlier project; the two labels are for reusing it
        // and for downloading it again.
        val msg = activity.getString(R.string.useprevioustemplateprojask)
        val first = activity.getString(R.string.useprevious)
        val second = activity.getString(R.string.redownload)
        DialogHelper.showConfirmDialog(
            activity, true, "", msg,
            first, second, callOnConfirm)
    }
}

private fun openRemoteTemplate(
    activity: FragmentActivity, aeTemplate: AETemplateItem, templateDir: String,
) {
    // Loading the composition reads files, so it is moved off the main thread.
    ThreadPools.submitNonNetwork { loadAndSave(activity, aeTemplate) }
}

/**
 * A null pair means the template is newer than this build or failed to load.
 * loadTemplateComposition has already posted the toast for that, so nothing else happens here.
 */
private fun loadAndSave(activity: FragmentActivity, aeTemplate: AETemplateItem) {
    val loadPair = loadTemplateComposition(activity, aeTemplate)
    if (loadPair != null) {
        ThreadPools.postOnMain { saveAndOpen(aeTemplate, activity, loadPair) }
    }
}

private fun saveAndOpen(
    aeTemplate: AETemplateItem,
    activity: FragmentActivity,
    loadPair: Pair<WorkspaceForTemplate?, LottieComposition?>,
) {
    // The nullable pair types come only from this signature; loadTemplateComposition returns both
    // parts non-null, so these !! hold for pairs it built.
    saveWorkspaceAsync(aeTemplate, activity, loadPair.first!!, loadPair.second!!) { workItem ->
        startEditorForTemplate(activity, aeTemplate, workItem)
    }
}

/**
 * Builds the editor launch data. updateItem is a fresh template copy holding resId, categories,
 * decode password and both prices, and it is stamped with this build's workspace version rather
 * than the template's own version.
 */
private fun startEditorForTemplate(
    activity: FragmentActivity,
    aeTemplate: AETemplateItem,
    workspaceItem: WorkItem2,
) {
    val sd = AEStartupData()
    val mode = AEStartupData.defaultMode()
    sd.mode = mode
    sd.workItem = workspaceItem
    sd.updateItem = AETemplateItem()
    val updateItem = sd.updateItem
    if (updateItem != null) {
        updateItem.resId = aeTemplate.resId
        updateItem.catagories = aeTemplate.catagories
        updateItem.decodePwd = aeTemplate.decodePwd
        updateItem.price = aeTemplate.price
        updateItem.vipPrice = aeTemplate.vipPrice
        updateItem.templateVersion = WorkSpaceState.kVersion
    }
    EditorActivity.start(activity, MakerHub.currentState, sd)
}

/**
 * Runs on the non-network pool. The work item loaded from disk may be null, and it is passed on to
 * the editor as is.
 */
private fun openExistingWork(
    templateDir: String, activity: FragmentActivity, aeTemplate: AETemplateItem
) {
    AppLogger.e(tag, "use old download template dir")
    val wi = WorkUtils.loadWorkItem(templateDir)
    ThreadPools.postOnMain { startEditorForWork(wi, activity, aeTemplate) }
}

/**
 * Same launch data as startEditorForTemplate, except that the work item may be null.
 */
private fun startEditorForWork(
    wi: WorkItem2?,
    activity: FragmentActivity,
    aeTemplate: AETemplateItem,
) {
    val sd = AEStartupData()
    val mode = AEStartupData.defaultMode()
    sd.mode = mode
    sd.workItem = wi
    sd.updateItem = AETemplateItem()
    val updateItem = sd.updateItem
    if (updateItem != null) {
        updateItem.resId = aeTemplate.resId
        updateItem.catagories = aeTemplate.catagories
        updateItem.decodePwd = aeTemplate.decodePwd
        updateItem.price = aeTemplate.price
        updateItem.vipPrice = aeTemplate.vipPrice
        updateItem.templateVersion = WorkSpaceState.kVersion
    }
    EditorActivity.start(activity, MakerHub.currentState, sd)
}

/**
 * Path for a freshly downloaded template; it does the same load, save and launch as
 * openRemoteTemplate.
 */
private fun openDownloadedTemplate(
    activity: FragmentActivity, aeTemplate: AETemplateItem, templateDir: String
) {
    ThreadPools.submitNonNetwork {
        loadTemplateForEdit(activity, aeTemplate)
    }
}

private fun loadTemplateForEdit(activity: FragmentActivity, aeTemplate: AETemplateItem) {
    val loadPair = loadTemplateComposition(activity, aeTemplate)
    if (loadPair != null) {
        ThreadPools.postOnMain { startEditingComposition(aeTemplate, activity, loadPair) }
    }
}

/**
 * Public entry for callers that already hold a loaded pair. Both parts must be non-null, or !!
 * throws before anything is saved.
 */
fun startEditingComposition(
    aeTemplate: AETemplateItem,
    activity: FragmentActivity,
    loadPair: Pair<WorkspaceForTemplate?, LottieComposition?>
) {
    saveWorkspaceAsync(aeTemplate, activity, loadPair.first!!, loadPair.second!!) { workItem ->
        launchAeEditor(activity, aeTemplate, workItem)
    }
}

private fun launchAeEditor(
    activity: FragmentActivity,
    aeTemplate: AETemplateItem,
    it: WorkItem2
) {
    val sd = AEStartupData()
    val mode = AEStartupData.defaultMode()
    sd.mode = mode
    sd.workItem = it
    sd.updateItem = AETemplateItem()
    val updateItem = sd.updateItem
    if (updateItem != null) {
        updateItem.resId = aeTemplate.resId
        updateItem.catagories = aeTemplate.catagories
        updateItem.decodePwd = aeTemplate.decodePwd
        updateItem.price = aeTemplate.price
        updateItem.vipPrice = aeTemplate.vipPrice
        updateItem.templateVersion = WorkSpaceState.kVersion
    }
    EditorActivity.start(activity, MakerHub.currentState, sd)
}

/**
 * The dialog is created and shown on the calling thread, so this must be called from the main
 * thread. The copy runs on the network pool and callOnFinish is called back on main.
 */
fun saveWorkspaceAsync(
    aeTemplate: AETemplateItem,
    activity: FragmentActivity,
    workspaceForTemplate: WorkspaceForTemplate,
    composition: LottieComposition,
    callOnFinish: ActionCallback<WorkItem2>,
) {
    val tempId = aeTemplate.resId
    val dialog = LoadingDialog.create(activity)
    dialog.show()
    ThreadPools.executeOnNetworkPool {
        copyTemplateToWorkDir(
            tempId, workspaceForTemplate, composition,
            aeTemplate, dialog, activity, callOnFinish)
    }
}

private fun copyTemplateToWorkDir(
    workId: String, workspaceForTemplate: WorkspaceForTemplate,
    composition: LottieComposition, aeTemplate: AETemplateItem,
    dialog: LoadingDialog, activity: FragmentActivity, callOnFinish: ActionCallback<WorkItem2>
) {
    // Target directory is resId under the workspace root, the same directory openTemplateForUse
    // checks for an existing copy.
    val dstdir = FileUtils.getOrCreateSubDir(FileUtils.getWorkspaceRootDir(), workId)
    // Throws IllegalStateException if the template was loaded from the same directory it would be
    // copied into, so files are never copied onto their own source.
    check(workspaceForTemplate.tempDir != dstdir) { "tempdir == dstdir:$dstdir" }
    AppLogger.e(tag, "start to copy res file to dstdir:$dstdir")
    // Order matters: resources are copied, the workspace is written through the persist object,
    // and models are copied before the composition is released. Only then does saveAndExit finish
    // the persist.
    val resourceMgr = composition.getResourceManager()
    resourceMgr.copyToDirectory(dstdir, false)
    AppLogger.e(tag, "start to save composition")
    val perist = PersistFactory.createPerist(true, dstdir)
    workspaceForTemplate.saveByFast(perist)
    composition.copyModelsTo(dstdir)
    composition.release()
    perist.saveAndExit(true)

    // A preview bundled with the local template is copied when it is readable; otherwise the work
    // starts with no preview file until the download below finishes.
    val previewFromFile = FileUtils.joinFilePath(
        TemplateUseHelper.getTemplateLocalPath(aeTemplate), "preview"
    )
    val previewFileToFile = FileUtils.joinFilePath(dstdir, "preview")
    if (FileUtils.isReadableFile(previewFromFile)) {
        AppLogger.e(tag, "start to copy preview from $previewFromFile to $previewFileToFile")
        FileUtils.copyFile(previewFromFile, previewFileToFile)
    }
    // workId equals resId, so the work record and its directory share the same key; the work is
    // marked as saved and as coming from a template.
    val workItem = WorkItem2()
    workItem.createdTime = GregorianCalendar()
    workItem.orginal_work_dir = dstdir
    workItem.work_dir = dstdir
    workItem.title = aeTemplate.title
    workItem.workId = workId
    workItem.owner = aeTemplate.userInfo
    workItem.isSaveFromTemplate = true
    workItem.saveFormat = 2
    workItem.isSaved = true
    // The duration in milliseconds is taken from the composition's end time.
    workItem.work_duration_ms = composition.getEndTime().toLong()
    // The work is saved before the preview download starts; PreviewSaveCallback saves it again
    // once the preview path is known.
    WorkUtils.saveWork(workItem)
    //load preview localpath
    EmojiDataLayer.getInstance().downloadWithListener(
        aeTemplate.previewUri, CancelToken.DEFAULT, PreviewSaveCallback(previewFileToFile, workItem)
    )
    // The result is handed back to the main thread for the dialog and lifecycle checks.
    ThreadPools.postOnMain { onWorkspaceSaved(dialog, activity, callOnFinish, workItem) }
}

/**
 * The files are already written at this point; a cancel or a dead activity only skips
 * callOnFinish, it does not undo the save.
 */
private fun onWorkspaceSaved(
    dialog: LoadingDialog, activity: FragmentActivity,
    callOnFinish: ActionCallback<WorkItem2>, workItem: WorkItem2
) {
    val cancelled = dialog.cancelled
    dialog.dismiss()
    if (activity.isFinishing || activity.isDestroyed || cancelled) return
    callOnFinish.doAction(workItem)
}

/**
 * Called on a worker thread, with toasts posted to main. The version check runs before the load
 * result is checked, so a template whose workspace version is above kVersion (for example 5
 * against 4) returns null with the upgrade toast even if it loaded.
 */
fun loadTemplateComposition(
    context: Context, aeTemplate: AETemplateItem
): Pair<WorkspaceForTemplate, LottieComposition>? {
    val templateDir: String = TemplateUseHelper.getTemplateLocalPath(aeTemplate)
    val template1 = WorkspaceForTemplate(context, templateDir)
    val ok = template1.load()
    if (template1.workspaceInfo != null) {
        val tempver = template1.workspaceInfo!!.version
        if (tempver > WorkSpaceState.kVersion) {
            ThreadPools.postOnMain { showNeedUpgradeToast(context) }
            return null
        }
    }
    if (ok) {
        // The composition is built from the template directory using the workspace's composition
        // mode, with preview caching turned off.
        val composition1 = LottieComposition(context, true, templateDir, template1.compositionMode)
        composition1.load()
        composition1.setPreviewCacheEnabled(false)
        return Pair(template1, composition1)
    }
    AppLogger.e(tag, "failed to load composition")
    ThreadPools.postOnMain { showInvalidTemplateToast(context) }
    return null
}

private fun showNeedUpgradeToast(context: Context) =
    ToastUtils.showShortToast(context, R.string.needupgradetousetemplate)

private fun showInvalidTemplateToast(context: Context)
    = ToastUtils.showShortToast(context, R.string.aetemplate_invalid_template)

/**
 * Like saveWorkspaceAsync, but the composition may be null. The target directory is created on the
 * calling thread, and the flow ends by opening the work directory.
 */
fun saveTemplateWorkspace(
    aeTemplate: AETemplateItem, activity: FragmentActivity,
    workspaceForTemplate: WorkspaceForTemplate,
    composition: LottieComposition?,
) {
    val workId = aeTemplate.resId
    val dstdir = FileUtils.getOrCreateSubDir(FileUtils.getWorkspaceRootDir(), workId)
    val dialog2 = LoadingDialog.create(activity)
    dialog2.show()
    ThreadPools.executeOnNetworkPool {
        saveWorkspaceInBackground(
            composition, dstdir, workspaceForTemplate,
            aeTemplate, workId, dialog2, activity,
        )
    }
}

private fun saveWorkspaceInBackground(
    composition: LottieComposition?, dstdir: String,
    workspaceForTemplate: WorkspaceForTemplate,
    aeTemplate: AETemplateItem, workId: String,
    dialog2: LoadingDialog, activity: FragmentActivity,
) {
    // A null composition writes nothing and is reported later as an invalid template.
    val saved = composition != null
    if (composition != null) {
        AppLogger.e(tag, "start to copy res file to dstdir:$dstdir")
        val resourceMgr = composition.getResourceManager()
        resourceMgr.copyToDirectory(dstdir, false)
        AppLogger.e(tag, "start to save composition")
        val perist = PersistFactory.createPerist(true, dstdir)
        workspaceForTemplate.saveByFast(perist)
        composition.copyModelsTo(dstdir)
        composition.release()
        perist.saveAndExit(true)
        val previewFromFile = FileUtils.joinFilePath(
            TemplateUseHelper.getTemplateLocalPath(aeTemplate),
            "preview"
        )
        val previewFileToFile = FileUtils.joinFilePath(dstdir, "preview")
        if (FileUtils.isReadableFile(previewFromFile)) {
            AppLogger.e(
                tag,
                "start to copy preview from $previewFromFile to $previewFileToFile"
            )
            FileUtils.copyFile(previewFromFile, previewFileToFile)
        }
        val workItem = WorkItem2()
        workItem.createdTime = GregorianCalendar()
        workItem.orginal_work_dir = dstdir
        workItem.work_dir = dstdir
        workItem.title = aeTemplate.title
        workItem.workId = workId
        workItem.owner = aeTemplate.userInfo
        workItem.isSaveFromTemplate = true
        workItem.saveFormat = 2
        workItem.isSaved = true
        workItem.work_duration_ms = composition.getEndTime().toLong()
        WorkUtils.saveWork(workItem)
        //load preview localpath
        EmojiDataLayer.getInstance().downloadWithListener(
            aeTemplate.previewUri, CancelToken.DEFAULT,
            PreviewSaveCallback2(previewFileToFile, workItem)
        )
    }
    val saved2 = saved
    ThreadPools.postOnMain { openSavedWorkspace(dialog2, activity, saved2, dstdir) }
}

/**
 * A dead activity stops everything. A successful save opens the work directory only if not
 * cancelled, while a failed save shows the invalid-template toast even when cancelled.
 */
private fun openSavedWorkspace(
    dialog2: LoadingDialog, activity: FragmentActivity, saved2: Boolean, dstdir: String
) {
    val cancelled2 = dialog2.cancelled
    dialog2.dismiss()
    val finished2 = activity.isFinishing || activity.isDestroyed
    if (finished2) return
    if (saved2) {
        if (!cancelled2) {
            WorksFragment.openWorkDir(dstdir, activity)
        }
    } else {
        ToastUtils.showShortToast(
            activity, R.string.aetemplate_invalid_template
        )
    }
}

/**
 * Download listener for copyTemplateToWorkDir. On success it copies the downloaded file over the
 * work's preview, records that path and saves the work again; errors and progress are ignored,
 * leaving any earlier preview in place.
 */
class PreviewSaveCallback(
    destPath: String,
    workItem: WorkItem2,
) : EmojiDataLayer.DownloadListener {
    private val destPath: String
    private val workItem: WorkItem2
    init {
        this.destPath = destPath
        this.workItem = workItem
    }

    override fun onError(
        code: HttpManage.eTYNetworkStatus?,
        description: Exception?,
    ) {
    }
    override fun onSuccess(
        url: String?,
        localfullpath: String,
        downloadFileName: String?,
    ) {
        FileUtils.copyFile(localfullpath, destPath)
        workItem.previewimagepath = destPath
        WorkUtils.saveWork(workItem)
    }

    override fun onProgress2(
        url: String?,
        total: Long,
        received: Long,
    ) {
    }
}

/**
 * Same behaviour as PreviewSaveCallback, used by saveWorkspaceInBackground.
 */
class PreviewSaveCallback2(
    destPath2: String,
    workItem2: WorkItem2,
) : EmojiDataLayer.DownloadListener {
    private val destPath: String
    private val workItem: WorkItem2
    init {
        this.destPath = destPath2
        this.workItem = workItem2
    }

    override fun onError(
        code: HttpManage.eTYNetworkStatus?,
        description: Exception?,
    ) {
    }
    override fun onSuccess(
        url: String?,
        localfullpath: String,
        downloadFileName: String?,
    ) {
        FileUtils.copyFile(localfullpath, destPath)
        workItem.previewimagepath = destPath
        WorkUtils.saveWork(workItem)
    }

    override fun onProgress2(
        url: String?,
        total: Long,
        received: Long,
    ) {
    }
}
}

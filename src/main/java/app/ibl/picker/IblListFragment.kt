/*
 * Builds the pages of a resource picker list whose source depends on the category the fragment was
 * created with: a locally cached list, the downloaded cache, purchased items, a server list by
 * type, or built-in asset entries. fetchPage loads raw AECommonResource lists, pages them, turns
 * them into CommonResourceItem2 rows through wrapItems, marks selection and hands the rows to
 * onFinish on the main thread. Selection is shared through lastSelectPath: onItemSelected writes
 * it, and the callback registered in onCreateView copies changes into selectedResId, whose setter
 * flips the flag on the old and new rows. A tap either selects directly, opens a buy dialog, or
 * fetches a decode password and downloads before selecting. Rows of the downloaded list get a
 * popup that deletes, packs for upload, or shares.
 */
package app.ibl.picker

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.airbnb.lottie.model.ObservableProperty
import com.elrirel.R
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.data.TYResourceIdentity
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils
import com.elrirel.utils.ZipUtils

import app.animation.timeline.defaultIblName
import app.login.ResListUtils
import app.login.ActionDispatcher

import app.config.MakerHub

import app.callback.ActionCallback
import callback.ResultCallback

import app.publish.PublishInfoUtils

import java.io.File

import layout.ae.goods.data.AECommonResource

import app.apprentice.UserDataLayer

import app.dialog3.SearchLauncher

import app.util2.CrcUtils
import app.util2.Md5Utils
import app.util2.ThreadPools
import app.util2.AppLogger

import app.ae.audioselect.ResourceUtils
import app.ae.audioselect.CommonResourceItem
import app.ae.audioselect.CommonResourceItem2
import app.ae.audioselect.AbstractRecordListFragment

import app.resource2.CommonResourceHelper
import app.resource2.CommonResUploadTask as ResourceUploadTask
import app.resource2.ResourceTabFactory
import app.resource2.ResourceItemBase

import app.ui.ToastUtils
import app.ui.DebouncedClickListener
import app.async.HideListener
import app.resource2.IListOperation
import com.elrirel.data.CatagoryItem

import app.goods.GoodsManageLocator

import popup.PopupUtils

import share.FileProviderUtils

import download.DownloadListener

/**
 * lastSelectPath carries the resId of the chosen resource and is both read and written here;
 * onSelect receives each resource the user ends up choosing.
 */
class IblListFragment(cata: Int,
                      fragContainerId: Int,
                      var lastSelectPath: ObservableProperty<String>,
                      onSelect: ActionCallback<AECommonResource>) :

    AbstractRecordListFragment(fragContainerId, cata, onSelect) {
    // Popup with delete, upload and share actions for the items of the downloaded list
    val binder: ResultCallback<View, ResourceItemBase<AECommonResource>> =
        object : ResultCallback<View, ResourceItemBase<AECommonResource>> {
        // wrapItems only attaches this binder to rows of the downloaded category, and those rows
        // are always CommonResourceItem2, so the cast below holds for them.
        override fun onResult(anchor: View, rid: ResourceItemBase<AECommonResource>) {
            PopupUtils.showPopup(anchor, R.layout.delete_upload_popview) { window, layout ->
                val deleteView = layout!!.findViewById<TextView>(R.id.textView147)
                val item = rid as CommonResourceItem2
                deleteView.setOnClickListener {
                    window.dismiss()
                    // Delete removes the entry from the list stored under the downloaded cache key
                    // and drops the row only in the completion callback, while the download folder
                    // named by resId is deleted right away without waiting for that callback.
                    val cachekey = GoodsManageLocator.getGoodsManage().getResCachePath(SearchLauncher.iblType)
                    GoodsManageLocator.getGoodsManage().removeFromCommonResList(cachekey,
                        item.item.resource.resId){
                        refreshItem(item)
                    }
                    //删除本地下载的资源
                    val theRes = item.item.resource as TYResourceIdentity
                    val downloadFile = FileUtils.getSubDir(FileUtils.getDownloadDir(),theRes.resId)
                    //删除所有下载好的文件
                    FileUtils.deleteDirectory(downloadFile,true)
                }
                layout.findViewById<TextView>(R.id.textView276).setOnClickListener(DebouncedClickListener {
                    window.dismiss()
                    // Upload and share are posted to the main thread after the popup closes; each
                    // button uses DebouncedClickListener.
                    ThreadPools.postOnMain {
                        uploadAction(this@IblListFragment,item)
                    }
                })
                layout.findViewById<TextView>(R.id.textView277).setOnClickListener(DebouncedClickListener {
                    window.dismiss()
                    ThreadPools.postOnMain {
                        shareAction(this@IblListFragment,item)
                    }
                })
            }
        }
    }

    /**
     * itemListener is set to this fragment in wrapItems, so the row is removed from this list;
     * with a null listener nothing happens.
     */
    private fun refreshItem(rid: CommonResourceItem2){
        val jobAdapter = rid.itemListener
        jobAdapter?.removeItem(rid)
    }
    /**
     * Thin forwarders so the popup handlers can reach requestUpload and shareItemFile on the given
     * fragment.
     */
    private fun uploadAction(context : IblListFragment,rid: CommonResourceItem2){
        val theRes : AECommonResource = rid.item.resource
        context.requestUpload(theRes)
    }

    private fun shareAction(context : IblListFragment,rid: CommonResourceItem2){
        val theRes : AECommonResource = rid.item.resource
        context.shareItemFile(theRes)
    }
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // The hint flashes only when the tab becomes selected and its category is the downloaded
        // or the none state.
        if(selected && (category ==  ResourceUtils.getStateDownloaded() || category == ResourceUtils.getStateNone())) {
            flashHint()
        }
    }

    fun updateSelection(rid: CommonResourceItem2) {
        val theRes : AECommonResource = rid.item.resource
        // The row's flag is set to whether its resId equals the value returned by
        // lastSelectPath.w(); every branch of fetchPage calls this so new pages match the current
        // selection.
        if(theRes.resId == lastSelectPath.w()) {
            rid.setSelected5(true)
        } else {
            rid.setSelected5(false)
        }
    }

    /**
     * Cache for the built-in list; once filled, buildResourceList returns it unchanged, so the
     * asset scan runs only the first time.
     */
    val defaultResources = ArrayList<AECommonResource>()

    /**
     * Entries with a null resId are skipped silently. An entry is kept when its dataUri is a local
     * file per HttpManage, an asset path, or an existing file; any other entry is also removed
     * from the stored list under cachekey, so this filter changes persisted data and not just the
     * returned page.
     */
    fun filterExistingResources(items : List<AECommonResource>, cachekey:String): List<AECommonResource> {
        val result = ArrayList<AECommonResource>(items.size)
        items.forEach {
            it.resId ?: return@forEach
            if (HttpManage.isLocalFile(it.dataUri) ||
                FileUtils.isAssetPath(it.dataUri) ||
                FileUtils.fileExists(it.dataUri)) {
                result.add(it)
            } else {
                GoodsManageLocator.getGoodsManage()
                    .removeFromCommonResList(cachekey,it.resId)
                AppLogger.error(
                        RES_DIR, "file not exist:" + it.dataUri + ",so remove it from cache:" +
                    cachekey
                )
            }
        }
        return result
    }

    /**
     * Groups asset files under "ibls" by their name without extension and fills one resource per
     * name: ktx sets dataUri, jpg, png or webp sets previewUri. Example: ibls/a.ktx and ibls/a.png
     * give one resource "a"; a lone ibls/b.ktx has no preview and is dropped in the final loop.
     * When both a.jpg and a.png exist, whichever comes later in the listing sets the preview.
     */
    fun scanIblFiles(): ArrayList<AECommonResource> {
        val iblPaths = ArrayList<String>()
        FileUtils.listAssetFiles("ibls", context, iblPaths)
        val arrayList = ArrayList<AECommonResource>()
        if (iblPaths.size > 0) {
            //按前缀名去查找，相同名字的在一起
            val pathMap = HashMap<String, AECommonResource>()
            iblPaths.forEach {
                try {
                    val ext = FileUtils.getExtension(it)
                    val prefixName = FileUtils.getNameWithoutExt(it)
                    var itemFiles: AECommonResource? = pathMap[prefixName]
                    if (itemFiles == null) {
                        itemFiles = AECommonResource()
                        itemFiles.title = prefixName!!
                        itemFiles.resId = prefixName
                        pathMap[prefixName] = itemFiles
                    }

                    when (ext) {
                        "jpg" -> itemFiles.previewUri = FileUtils.addAssetPrefix(it)
                        "ktx" -> itemFiles.dataUri = FileUtils.addAssetPrefix(it)!!
                        "png" -> itemFiles.previewUri = FileUtils.addAssetPrefix(it)
                        "webp" -> itemFiles.previewUri = FileUtils.addAssetPrefix(it)
                        else -> AppLogger.error(RES_DIR, "invalid ibl ext:$ext,ret:$it")
                    }
                } catch (e: Exception) {
                    // A path that throws while parsing is logged and skipped, so one bad file does
                    // not stop the scan.
                    AppLogger.error(RES_DIR, "failed to parse model assert:$it")
                }
            }
            pathMap.values.forEach {
                if (!TextUtils.isEmpty(it.dataUri) && !TextUtils.isEmpty(it.previewUri)) {
                    arrayList.add(it)
                }
            }
        }
        return arrayList
    }

    /**
     * Returns the dp_100 dimension in pixels, truncated to an int.
     */
    override fun getExtraFlag(): Int {
        val theRes = this.getResources()
        return theRes.getDimension(R.dimen.dp_100).toInt()
    }

    override fun getItemLayout(): Int {
        return R.layout.res_editor_common_imageitem
    }

    /**
     * Only the five listed categories produce a page; each branch pages, wraps, marks selection
     * and delivers rows on the main thread. The none and downloaded branches load the whole stored
     * list (0 to Int.MAX_VALUE), then filter and page it locally with from and requestCount, while
     * the purchased and type branches let the manager page and report failures through onError.
     */
    override fun fetchPage(forcerefresh:Boolean, from: Int, requestCount: Int, onFinish: ActionCallback<List<ResourceItemBase<AECommonResource>>>, onError: ActionCallback<TYJsonStatusRes>) {
        if (category == ResourceUtils.getStateNone()) {
            val resourceUuid = GoodsManageLocator.getGoodsManage().getResTypeName(SearchLauncher.iblType)
            GoodsManageLocator.getGoodsManage().loadCommonResByKey(resourceUuid,0,Int.MAX_VALUE) {
                // Wrapping and filtering run on a non-network worker; only the onFinish call is
                // posted back to the main thread.
                ThreadPools.submitNonNetwork{
                    val resourceList = wrapItems(ResListUtils.subList(filterExistingResources(it!!,resourceUuid), from, requestCount))
                    resourceList.forEach {
                        it.item.finish()
                        it.setPreviewOnly(true)
                        updateSelection(it)
                    }
                    ThreadPools.postOnMain {
                        onFinish.doAction(resourceList)
                    }
                }
            }
        } else if (category == ResourceUtils.getStateDownloaded()) {
            val resourceUuid = GoodsManageLocator.getGoodsManage().getResCachePath(SearchLauncher.iblType)
            GoodsManageLocator.getGoodsManage().loadCommonResByKey(resourceUuid,0,Int.MAX_VALUE) {
                // This branch checks attachment before the worker starts, because wrapItems calls
                // requireContext, which throws once the fragment has no context.
                if (context != null && !isDetached) {
                    ThreadPools.submitNonNetwork{
                        val resourceList = wrapItems(ResListUtils.subList(filterExistingResources(it!!,resourceUuid), from, requestCount))
                        resourceList.forEach {
                            it.item.finish()
                            // Downloaded rows are the only ones not set to preview only; finish()
                            // marks them ready, while purchased and server rows are reset().
                            it.setPreviewOnly(false)
                            updateSelection(it)
                        }

                        ThreadPools.postOnMain {
                            onFinish.doAction(resourceList)
                        }
                    }
                }
            }
        } else if (category == ResourceUtils.getStatePaused()) {
            GoodsManageLocator.getGoodsManage().loadPurchasedRes(
                forcerefresh,SearchLauncher.iblType,from, requestCount,  {
                ThreadPools.submitNonNetwork{
                    val resourceList = wrapItems(it!!)
                    resourceList.forEach {
                        it.item.reset()
                        it.setPreviewOnly(true)
                        updateSelection(it)
                    }
                    ThreadPools.postOnMain {
                        onFinish.doAction(resourceList)
                    }
                }
            },onError)
        } else if (category == ResourceUtils.getStateFailed()){
            GoodsManageLocator.getGoodsManage().loadResListByType(SearchLauncher.iblType,
                forcerefresh,from,requestCount, {
                    ThreadPools.submitNonNetwork{
                        val resourceList = wrapItems(it!!)
                        resourceList.forEach {
                            it.item.reset()
                            it.setPreviewOnly(true)
                            updateSelection(it)
                        }
                        ThreadPools.postOnMain {
                            onFinish.doAction(resourceList)
                        }
                    }
                },onError)
        } else if(category == ResourceUtils.getStateDownloading()) {
            //默认环境
            val resourceList = buildResourceList()
            // The built-in branch runs synchronously on the calling thread and only defers the
            // onFinish call.
            val newList = ResListUtils.subList(resourceList, from, requestCount)
            val wrapList = wrapItems(newList)
            wrapList.forEach {
                it.item.finish()
                it.setPreviewOnly(true)
                updateSelection(it)
            }
            ThreadPools.postOnMain {
                onFinish.doAction(wrapList)
            }
        }
    }

    /**
     * The first entry is the default environment from the bundled asset, followed by the scanned
     * imports. context!! means this must run while the fragment is attached.
     */
    fun buildResourceList(): List<AECommonResource> {
        if(defaultResources.size > 0) {
            return defaultResources
        }
        val theRes1 = AECommonResource()
        theRes1.resType = SearchLauncher.iblType
        theRes1.resId = defaultIblName
        theRes1.dataUri = FileUtils.addAssetPrefix("envs/default_env/default_env_ibl.ktx")

        theRes1.title = context!!.getString(R.string.default_env)
        defaultResources.add(theRes1)

        //扫描导入的环境资源文件
        val scanIbls = scanIblFiles()
        defaultResources.addAll(scanIbls)
        return defaultResources
    }

    /**
     * The resId is passed to lastSelectPath.A before branching. Downloaded and built-in rows
     * select at once; otherwise, when HttpManage.isLocalFile reports the dataUri, a row that is
     * neither purchased nor the user's own opens a buy dialog, and any other row first requests
     * its decode password; all remaining rows select directly.
     */
    fun onItemSelected(theRes: CommonResourceItem2) {
        val ibl = theRes.item.resource.dataUri
        lastSelectPath.A(theRes.item.resource.resId)
        //对于下载的和试用的，直接返回本地下载了的
        if (category == ResourceUtils.getStateDownloaded() ||
            category == ResourceUtils.getStateDownloading()) {
            theRes.setSelected5(true)
            onSelect?.doAction(theRes.item.resource)
        } else if (HttpManage.isLocalFile(ibl)) {
            if (!theRes.isPurchased() && !theRes.item.resource.isMyItem) {
                CommonResourceHelper.showBuyDialog(fragContainerId,
                    requireContext(), theRes.item.resource,
                    requireActivity().supportFragmentManager) {
                    onDownloadFinished(this, theRes,it)
                }
            } else {
                // The empty first callback ignores that result; only the second one continues into
                // onDecodePasswordResult.
                GoodsManageLocator.getGoodsManage().downloadRes(theRes.item.resource.resId,
                    theRes.item.resource.resType, false, {
                   },{
                        onDecodePasswordResult(this, theRes,it)
                   })
            }
        } else {
            onSelect?.doAction(theRes.item.resource)
        }
    }


    fun onDecodePasswordResult(theRes: IblListFragment,item: CommonResourceItem2, value: MyHttpReturnValue<String>) {
        // The password result comes back asynchronously; a fragment without a context would make
        // requireContext throw.
        if (theRes.isDetached || theRes.context == null) {
            return
        }

        // An ok result with a non-empty value is treated as the password for the encrypted
        // package; the download reports progress on this row and ends in onDecodeFinished.
        if (value.isOk && !TextUtils.isEmpty(value.value as CharSequence?)) {
            val decodePwd = value.value as String
            val activity = theRes.requireContext()
            CommonResourceHelper.downloadResource(item.item.resource,
                decodePwd, activity, false, DownloadProgressListener(item),{
                    onDecodeFinished(theRes,item,it)
                })
        } else {
            // On failure the raw result is logged and its text shown as a toast.
            AppLogger.error(RES_DIR, "failed to find decode pwd:" + value)
            ToastUtils.showShortToast(theRes.requireContext(), value.toString())
        }
    }

    /**
     * Both completion handlers ignore the path argument and hand the resource itself to onSelect.
     */
    fun onDecodeFinished(theRes: IblListFragment, item: CommonResourceItem2, iblFilepath: String?) {
        //选择这个文件数据
        theRes.onSelect?.doAction(item.item.resource)
    }

    fun onDownloadFinished(theRes: IblListFragment, item: CommonResourceItem2, downloadTemp: String?) {
        theRes.onSelect?.doAction(item.item.resource)
    }

    /**
     * Registers the upload task with the goods manager first, then opens the My Works tab for the
     * same resource type.
     */
    fun onUploadConfirmed(task: ResourceUploadTask, theRes: IblListFragment) {
        GoodsManageLocator.getGoodsManage().addLocalRes(task)
        ResourceTabFactory.createMyWorksTab(theRes.fragContainerId, theRes.requireActivity(),SearchLauncher.iblType)

    }

    fun requestUpload(old: AECommonResource) {
        // A missing membership status counts as 0 valid days, so users with 0 days or no status
        // get the VIP toast and nothing is packed.
        if ((UserDataLayer.getMembershipStatus()?.validDays ?: 0L) <= 0L) {
            ToastUtils.showShortToast(context, R.string.featherneedvip)
            return
        }
        ThreadPools.submitNonNetwork { packResourceAsync(old, this) }
    }

    /**
     * Field changes below are made on the object returned by cloneResource(), not on the argument.
     * Only ktx and hdr data files are accepted; any other extension reports an upload failure on
     * the main thread.
     */
    fun packResourceAsync(tempRes: AECommonResource, theRes: IblListFragment) {
        try {
            val tempTheRes = tempRes.cloneResource()
            val currExt = FileUtils.getExtension(tempTheRes.dataUri)
            if (currExt != "ktx" && currExt != "hdr") {
                AppLogger.error( RES_DIR, "invalid local ibl type:" + tempTheRes.dataUri + ",ext:" + currExt)
                ThreadPools.postOnMain({ showUploadFailed(theRes) })
                return
            }

            //save to temp file
            val uploadCachePath = FileUtils.getUploadCacheDir(SearchLauncher.iblType)
            val uploadCacheModelDir = FileUtils.getSubDir(uploadCachePath, tempTheRes.resId)

            //先清空目录
            FileUtils.deleteDirectory(uploadCacheModelDir, false)

            val zipFilepath = FileUtils.joinFilePath(uploadCacheModelDir, "data." + EXT_EIBL)
            // A new random password is generated for every pack and kept in decodePwd on the
            // resource, so it travels with the upload task.
            tempTheRes.decodePwd = Md5Utils.GenerateRandomId()
            val ret = ZipUtils.zipWithPassword(tempTheRes.dataUri, zipFilepath, tempTheRes.decodePwd)
            // An empty return from zipWithPassword is the failure signal.
            if (TextUtils.isEmpty(ret)) {
                AppLogger.error(RES_DIR, "zip file failed,src:" + tempTheRes.dataUri + ",dst:" + zipFilepath)
                ThreadPools.postOnMain({ showZipFailed(theRes) })
                return
            }

            tempTheRes.dataUri = zipFilepath!!
            // The CRC is computed on the zip, since dataUri now points at it rather than at the
            // source file.
            tempTheRes.dataCrc32 = CrcUtils.computeFileCrc32(zipFilepath)
            val task = ResourceUploadTask(MakerHub.getActiveActivity(), tempTheRes, uploadCachePath!!)
            AppLogger.error( RES_DIR, "item:" + tempTheRes.dataUri + " crc2:" + tempTheRes.dataCrc32)
            ThreadPools.postOnMain({ showUploadDialog(theRes, task) })
        } catch (ex: java.lang.Exception) {
            ToastUtils.showShortToast(theRes.context, ex.message)
        }
    }

    /**
     * Both failure paths show the same failtoupload message.
     */
    fun showUploadFailed(theRes: IblListFragment) {
        ToastUtils.showShortToast(theRes.context, R.string.failtoupload)
    }

    fun showZipFailed(theRes: IblListFragment) {
        ToastUtils.showShortToast(theRes.context, R.string.failtoupload)
    }

    /**
     * ActionLauncher supplies the category tree for the publish dialog; confirming it leads to
     * onUploadConfirmed.
     */
    fun showUploadDialog(theRes: IblListFragment, task: ResourceUploadTask) {
        PublishInfoUtils.showPublishInfoWithFetch(theRes.fragContainerId, theRes.requireActivity(),
            0.8f,task, {  }, ActionLauncher(), {
                onUploadConfirmed(task, theRes)
            })
    }




    private fun onItemClick(theRes: IblListFragment,item: CommonResourceItem2) {
        theRes.onItemSelected(item)
    }

    /**
     * Removes the entry from the list stored under the type-name key, the same key the none
     * category loads from, and drops the row once removal completes.
     */
    fun onRemoteDeleteRequested(tempRes: AECommonResource, rid: CommonResourceItem2) {
        val cachekey = GoodsManageLocator.getGoodsManage().getResTypeName(SearchLauncher.iblType)
        GoodsManageLocator.getGoodsManage().removeFromCommonResList(cachekey, tempRes.resId){
                refreshItem(rid)
        }
    }

    /**
     * Changing the id clears the flag on rows matching the old id and sets it on rows matching the
     * new one. Example: "a" to "b" calls setSelected5(false) on rows with resId a and
     * setSelected5(true) on rows with resId b; setting the same value again does nothing.
     */
    var selectedResId: String? = null
        set(value) {
            if (value != field) {
                val oldPid: String? = field
                field = value
                if (oldPid != null) {
                    applyFilter { item1 ->
                        if (item1.item.resource.resId == oldPid && item1 is CommonResourceItem2) {
                            item1.setSelected5(false)
                            return@applyFilter true
                        } else {
                            return@applyFilter false
                        }
                    }
                }
                if (value != null) {
                    applyFilter { item1 ->
                        if (item1.item.resource.resId == value && item1 is CommonResourceItem2) {
                            item1.setSelected5(true)
                            return@applyFilter true
                        } else {
                            return@applyFilter false
                        }
                    }
                }
            }
        }

    fun shareItemFile(item: AECommonResource) {
        // The resource is packed into the external share folder; if no file results, the error is
        // logged and a toast shown instead of sharing.
        val filepath = packIbl(item, FileUtils.getExternalShareDir())
        if (!FileUtils.fileExists(filepath)) {
            AppLogger.error(RES_DIR, "ibl filepath:$filepath not exist")
            ToastUtils.showShortToast(context, R.string.file_not_exist)
            return
        }
        //分享
        FileProviderUtils.shareFile(getContext(), File(filepath), "*/*", "")
    }

    // Wraps resources into list items and wires their click and category specific actions
    fun wrapItems(items: List<AECommonResource>): List<CommonResourceItem2> {
        val size = items.size
        val result = ArrayList<CommonResourceItem2>(size)
        for (resource in items) {
            // A missing resId is replaced by an md5 of dataUri because selection, deletion and the
            // cache lists all key on resId; a missing type defaults to the ibl type.
            if (TextUtils.isEmpty(resource.resId)) {
                resource.resId = Md5Utils.md5(resource.dataUri, true)
            }
            if (TextUtils.isEmpty(resource.resType)) {
                resource.resType = SearchLauncher.iblType
            }
            val model = CommonResourceItem(resource)
            // requireContext throws when detached, which is why callers on other threads check
            // attachment first.
            val item = CommonResourceItem2(requireContext(), model)
            item.setOnTapAction { onItemClick(this, it!!) }
            // The cast makes this fragment the row's list operation target, which refreshItem
            // later uses to remove the row.
            item.itemListener = this as IListOperation<ResourceItemBase<AECommonResource>>
            // Rows in the none category get a delete action, downloaded rows get the popup binder,
            // and rows of other categories get neither.
            if (ResourceUtils.getStateNone() == category) {
                item.actionListener = HideListener { onRemoteDeleteRequested(resource, item) }
            } else if (ResourceUtils.getStateDownloaded() == category) {
                item.pressListener = binder
            }
            result.add(item)
        }
        return result
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View? = super.onCreateView(inflater, container, savedInstanceState)
        // selectedResId starts from lastSelectPath.w(); the callback passed to lastSelectPath.a
        // copies its second argument into selectedResId whenever it runs, which drives the
        // setter's row updates.
        selectedResId = lastSelectPath.w()
        lastSelectPath.a(object : ResultCallback<String, String> {
            override fun onResult(old: String?, value2: String?) {
                selectedResId = value2
            }
        })

        return rootView
    }
    override fun onResume() {
        super.onResume()
    }

    /**
     * Shows the row's progress bar while a download runs and hides it on finish or error.
     */
    class DownloadProgressListener(private val item: CommonResourceItem2) : DownloadListener {
        override fun onError(error: String?) {
            item.setProgressVisible(false)
        }

        override fun onBegin() {
            item.setProgressVisible(true)
        }

        override fun onFinish() {
            item.setProgressVisible(false)
        }

        override fun onProgress(curr: Long, total: Long) {
            // The percentage is computed in Long before toInt, multiplying first so integer
            // division keeps precision: 512 of 2048 gives 100 * 512 / 2048 = 25.
            item.setProgress((100 * curr / total).toInt())
        }
    }

    /**
     * Supplies the publish dialog with the category tree for the ibl type, passing the given
     * action straight to the loader.
     */
    class ActionLauncher : ActionDispatcher<List<CatagoryItem>> {
        override fun dispatch(action: ActionCallback<List<CatagoryItem>>) {
            GoodsManageLocator.getGoodsManage().loadCategoryTree(SearchLauncher.iblType, action)
        }
    }
}

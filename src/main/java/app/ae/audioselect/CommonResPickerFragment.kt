/*
 * Shows one category of sticker-type common resources as a selectable list, and turns a tap into a
 * selection, a download, or a purchase or package view. fetchPage picks a loader by category. Each
 * loader's result goes to a dispatch helper, which wraps the items through wrapItems inside
 * ThreadPools.submitNonNetwork and then hands the list to the caller's callback through
 * ThreadPools.postOnMain. Selection is shared through lastSelectPath. Every path that selects a
 * resource writes its resId there. The callback registered in onCreateView feeds each change into
 * setSelectedResId, which updates the highlighted items.
 */
package app.ae.audioselect

import app.async.HideListener
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.dialog3.SearchLauncher
import app.goods.GoodsManageLocator
import app.resource2.CommonResourceHelper
import app.resource2.IListOperation
import app.resource2.ResourceItemBase as ItemUIBase
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.Md5Utils
import app.util2.ThreadPools
import app.callback.ActionCallback
import callback.ResultCallback
import com.airbnb.lottie.model.ObservableProperty
import com.elrirel.R
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils
import download.DownloadListener
import java.util.ArrayList
import layout.ae.goods.aeeditor.CommonResPackageUI
import layout.ae.goods.data.AECommonResource
import ui.viewstack.ViewStack

/**
 * category chooses the loader in fetchPage and the tap behaviour. viewStack hosts the package view
 * opened by showPackageUi, and onSelected receives every chosen resource.
 */
class CommonResPickerFragment(category: Int, fragContainerId: Int, private val viewStack: ViewStack,
                      var lastSelectPath:ObservableProperty<String>,
                              onSelected: ActionCallback<AECommonResource>
) : AbstractRecordListFragment(
    fragContainerId, category, onSelected) {
    /**
     * Holds the id last applied to the items, so that setSelectedResId can clear the old match
     * before marking the new one.
     */
    private var selectedResId: String? = null
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // The hint is flashed only when the fragment becomes selected in the STATE_NONE category.
        if (selected && category == ResourceUtils.STATE_NONE) {
            flashHint()
        }
    }

    /**
     * Does nothing when the id is unchanged. Going from "a" to "b" clears items with resId "a",
     * then marks items with resId "b". Going from null to "b" skips the clearing step, and going
     * from "b" to null only clears.
     */
    fun setSelectedResId(sel: String?){
        if (sel != this.selectedResId) {
            val o = this.selectedResId
            this.selectedResId = sel
            if (null != o) {
                applyFilter { item: ItemUIBase<AECommonResource> ->
                    clearMatchingSelection(o, item)
                }
            }
            if (null != this.selectedResId) {
                applyFilter { item: ItemUIBase<AECommonResource> ->
                    selectMatchingItem(sel!!, item)
                }
            }
        }
    }

    /**
     * Compares the item's resId with lastSelectPath.w(). The prepare helpers call this on each
     * newly wrapped item, so a fresh page shows the current selection.
     */
    fun updateItemSelection(item: CommonResourceItem2) {
        if ((item.item.resource as AECommonResource).resId == this.lastSelectPath.w()) {
            item.setSelected5(true)
        } else {
            item.setSelected5(false)
        }
    }
    /**
     * Converts dp_70 to pixels and truncates the result. A context must be attached, or the !!
     * throws.
     */
    override fun getExtraFlag(): Int {
        return this.context!!.resources.getDimension(R.dimen.dp_70).toInt()
    }

    override fun getItemLayout(): Int {
        return R.layout.res_editor_common_imageitem
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val ret= super.onCreateView(inflater, container, savedInstanceState)
        // The current value is applied first, so the items match it before any change arrives
        // through the callback.
        setSelectedResId(lastSelectPath.w())
        lastSelectPath.a(object: ResultCallback<String,String>{
            override fun onResult(oldValue: String?, newValue: String?) {
                setSelectedResId(newValue)
            }
        })
        return ret

    }

    /**
     * The `from` and `request` values go unchanged to the loader. The loader's result passes
     * through the matching dispatch helper before `finly` is called.
     */
    override fun fetchPage(
        forcerefresh: Boolean,
        from: Int,
        request: Int,
        finly: ActionCallback<List<ItemUIBase<AECommonResource>>>,
        errHandler: ActionCallback<TYJsonStatusRes>
    ) {
        // 当前只有StickerType这一种资源
        val resType= SearchLauncher.stickerType
        when (category) {
            // Lists downloaded resources by the type's cache path.
            ResourceUtils.STATE_DOWNLOADED-> {
                // Downloaded resources are the local list kept under the type's cache path.
                GoodsManageLocator.getGoodsManage().loadCommonResByKey(
                    GoodsManageLocator.getGoodsManage().getResCachePath(resType),
                    from, request
                ) { dispatchDownloadedItems(this,finly,it) }
            }
            // Only this branch passes forcerefresh and sends load errors to errHandler.
            ResourceUtils.STATE_FAILED -> {
                GoodsManageLocator.getGoodsManage().loadResListByType(resType,forcerefresh,from,request,
                    { dispatchUploadedItems(this,finly,it) },errHandler)
            }
            ResourceUtils.STATE_DOWNLOADING -> {
            }
            // The type name is also the key that addCommonResToList and removeFromCommonResList
            // use below, so edits made there show up in later loads of this list.
            ResourceUtils.STATE_NONE -> {
                GoodsManageLocator.getGoodsManage().loadCommonResByKey(
                    GoodsManageLocator.getGoodsManage().getResTypeName(resType),
                    from, request
                ) { dispatchLoadedItems(this,finly,it) }
            }
        }
    }

    /**
     * The category is checked first, so downloaded and downloading items are selected at once,
     * whatever their path. In other categories, a path that HttpManage.isLocalFile rejects is
     * selected directly. A local path goes through ensureDownloaded only in STATE_NONE, and
     * otherwise does nothing.
     */
    fun handleItemTap(item: CommonResourceItem2) {
        val path=item.item.resource.dataUri
        if( category==ResourceUtils.STATE_DOWNLOADED
            || category==ResourceUtils.STATE_DOWNLOADING
            ){
            item.setSelected5(true)
            lastSelectPath.A(item.item.resource.resId)
            onSelect?.doAction(item.item.resource)
            return
        }
        if(!HttpManage.isLocalFile(path)){
            lastSelectPath.A(item.item.resource.resId)
            onSelect?.doAction(item.item.resource)
            return
        }
        if(category==ResourceUtils.STATE_NONE){
            ResourceUtils.ensureDownloaded(this.context!!,item.item.resource){
                downloadAndSelectResource(this,item)
            }
        }
    }

    /**
     * A resource that is neither purchased nor the user's own opens the buy dialog, and confirming
     * it shows the package view. Otherwise downloadRes runs, and its result goes to
     * onDecodePasswordResult.
     */
    open fun openItemOrPurchase(item: CommonResourceItem2){
        if(!item.isPurchased() && !(item.item.resource as AECommonResource).isMyItem){
            CommonResourceHelper.showBuyDialog(fragContainerId,this.context!!,item.item.resource,
                this.activity!!.supportFragmentManager){password-> onDecryptedPreview(this,item,password)}
        }else{
            GoodsManageLocator.getGoodsManage()
                .downloadRes((item.item.resource).resId,(item.item.resource).resType,false,
                    { noOp()},{ onDecodePasswordResult(this,item,it) })
        }
    }
    /**
     * The folder is the resId subdirectory of the type's download directory. getOrCreateSubDir is
     * expected to return non-null here. The current selection is passed to the view, or an empty
     * string when none is set. Picks made in that view go to onCustomResourceSelected.
     */
    open fun showPackageUi(item: CommonResourceItem2){
        val decodedFold=FileUtils.getOrCreateSubDir(
            FileUtils.getDownloadResDir((item.item.resource).resType),
            (item.item.resource).resId
        )
        val v =CommonResPackageUI(this.context!!,(item.item.resource).title,
            decodedFold!!
            ,lastSelectPath.w()?:"",
            viewStack, ResultCallback<String, String> { id, data ->
                onCustomResourceSelected(this,id, data)
            })
        viewStack.push(v)
    }

    /**
     * Changes its input: a missing resId becomes the MD5 of the file at dataUri, and a missing
     * resType becomes the sticker type. This happens before wrapping, so the selection matching
     * always compares real ids.
     */
    fun wrapItems(items: List<AECommonResource>): List<CommonResourceItem2> {
        val ret: MutableList<CommonResourceItem2> = ArrayList(items.size)
        for (cres in items) {
            if (TextUtils.isEmpty(cres.resId)) {
                cres.resId= Md5Utils.fileMd5ForPath(cres.dataUri, true)
            }
            if(TextUtils.isEmpty(cres.resType)){
                cres.resType= SearchLauncher.stickerType
            }
            val data = CommonResourceItem(cres)
            val item=CommonResourceItem2(context!!,data)
            if (ResourceUtils.STATE_NONE == category) {
                // Only STATE_NONE items get this action, which drops the entry from the stored
                // list and from the view.
                item.actionListener = HideListener {
                    downloadResourceInBackground(cres, item)
                }
            }
            item.setOnTapAction { item2 -> onItemClickHandler(this,item2) }
            // The cast requires this fragment to implement IListOperation. notifyItemUpdated later
            // removes items through this listener.
            item.itemListener = this as IListOperation<ItemUIBase<AECommonResource>>
            ret.add(item)
        }
        return ret
    }

    /**
     * Shows the item's progress bar while a download runs, and hides it on finish or error.
     */
    private class DownloadProgressListener(private val item: CommonResourceItem2) : DownloadListener {
        override fun onError(errMsg: String) {
            item.setProgressVisible(false)
        }

        override fun onBegin() {
            item.setProgressVisible(true)
        }

        override fun onFinish() {
            item.setProgressVisible(false)
        }

        override fun onProgress(current: Long, max: Long) {
            // The product is computed in Long, so large byte counts do not overflow. For example,
            // 512 of 2048 gives 51200 / 2048 = 25.
            item.setProgress((current * 100 / max).toInt())
        }
    }
    /**
     * These helpers take the fragment as a parameter instead of capturing it.
     */
    companion object {
        /**
         * Returns true on a match. Items that are not CommonResourceItem2 are never changed.
         */
        private fun clearMatchingSelection(resourceId: String, item: ItemUIBase<AECommonResource>): Boolean {
            if ((item.item.resource as AECommonResource).resId == resourceId && item is CommonResourceItem2) {
                item.setSelected5(false)
                return true
            }
            return false
        }

        private fun selectMatchingItem(resourceId: String, item: ItemUIBase<AECommonResource>): Boolean {
            if ((item.item.resource as AECommonResource).resId == resourceId && item is CommonResourceItem2) {
                item.setSelected5(true)
                return true
            }
            return false
        }

        /**
         * Wrapping can hash files, so it runs through submitNonNetwork and not on the loader's
         * callback thread.
         */
        private fun dispatchLoadedItems(
            uiManager: CommonResPickerFragment,
            itemsListener: ActionCallback<List<ItemUIBase<AECommonResource>>>,
            rawItems: List<AECommonResource>
        ) {
            ThreadPools.submitNonNetwork {
                prepareLoadedItems(uiManager, rawItems, itemsListener)
            }
        }

        /**
         * Each item gets finish() and its selection state before the whole list is posted to the
         * main thread in a single callback.
         */
        private fun prepareLoadedItems(
            uiManager: CommonResPickerFragment,
            rawItems: List<AECommonResource>,
            itemsListener: ActionCallback<List<ItemUIBase<AECommonResource>>>
        ) {
            val items = uiManager.wrapItems(rawItems)
            for (currentItem in items) {
                currentItem.item.finish()
                uiManager.updateItemSelection(currentItem)
            }
            ThreadPools.postOnMain {
                notifyLoadResult(itemsListener,items)
            }
        }

        private fun notifyLoadResult(
            itemsListener: ActionCallback<List<ItemUIBase<AECommonResource>>>,
            items:List<CommonResourceItem2>
        ) {
            itemsListener.doAction(items)
        }

        private fun dispatchDownloadedItems(
            uiManager: CommonResPickerFragment,
            itemsListener: ActionCallback<List<ItemUIBase<AECommonResource>>>,
            rawItems: List<AECommonResource>) {
            ThreadPools.submitNonNetwork {
                prepareDownloadedItems(
                    uiManager,
                    rawItems,
                    itemsListener
                )
            }
        }

        /**
         * Same as prepareLoadedItems, except that primary mode is on and the primary action opens
         * the item or the purchase flow.
         */
        private fun prepareDownloadedItems(
            uiManager: CommonResPickerFragment,
            rawItems: List<AECommonResource>,
            itemsListener: ActionCallback<List<ItemUIBase<AECommonResource>>>
        ) {
            val items = uiManager.wrapItems(rawItems)
            for (currentItem in items) {
                currentItem.item.finish()
                currentItem.setPrimaryMode(true)
                currentItem.setOnPrimaryAction { item ->
                    onDownloadItemClicked(
                        uiManager,
                        item
                    )
                }
                uiManager.updateItemSelection(currentItem)
            }
            ThreadPools.postOnMain {
                notifyDownloadResult(
                    itemsListener,
                    items)
            }
        }

        private fun onDownloadItemClicked(
            uiManager: CommonResPickerFragment,
            item: CommonResourceItem2
        ) {
            uiManager.openItemOrPurchase(item)
        }

        private fun notifyDownloadResult(
            itemsListener: ActionCallback<List<ItemUIBase<AECommonResource>>>,
            items:List<CommonResourceItem2>
        ) {
            itemsListener.doAction(items)
        }

        private fun dispatchUploadedItems(
            mainActivity: CommonResPickerFragment,
            taskFinishedListener: ActionCallback<List<ItemUIBase<AECommonResource>>>,
            songs: List<AECommonResource>
        ) {
            ThreadPools.submitNonNetwork { prepareUploadedItems(mainActivity, songs, taskFinishedListener) }
        }

        /**
         * Uses reset() where the other prepare helpers use finish(). Otherwise it matches
         * prepareDownloadedItems.
         */
        private fun prepareUploadedItems(
            mainActivity: CommonResPickerFragment,
            songs: List<AECommonResource>,
            taskFinishedListener: ActionCallback<List<ItemUIBase<AECommonResource>>>
        ) {
            val items=mainActivity.wrapItems(songs)
            for (item in items) {
                item.item.reset()
                item.setPrimaryMode(true)
                item.setOnPrimaryAction { item2 -> onUploadItemClicked(mainActivity,item2) }
                mainActivity.updateItemSelection(item)
            }
            ThreadPools.postOnMain { notifyUploadResult(taskFinishedListener,items) }
        }

        private fun onUploadItemClicked(
            mainActivity: CommonResPickerFragment,
            item: CommonResourceItem2
        ) {
            mainActivity.openItemOrPurchase(item)
        }

        private fun notifyUploadResult(
            taskFinishedListener: ActionCallback<List<ItemUIBase<AECommonResource>>>,
            items: List<CommonResourceItem2>
        ) {
            taskFinishedListener.doAction(items)
        }

        private fun onItemClickHandler(mainActivity: CommonResPickerFragment, item: CommonResourceItem2) {
            mainActivity.handleItemTap(item)
        }

        /**
         * The selection is written before the path is rewritten. A remote dataUri ending in
         * "a.png" becomes the file "a.png" inside the resId subdirectory of the type's download
         * directory. The changed resource is then stored again under the type-name key, so the
         * next STATE_NONE load returns the local path.
         */
        private fun downloadAndSelectResource(mainActivity: CommonResPickerFragment, item: CommonResourceItem2) {
            mainActivity.lastSelectPath.A(item.item.resource.resId)
            val localPath= FileUtils.joinFilePath(
                FileUtils.getOrCreateSubDir(FileUtils.getDownloadResDir(item.item.resource.resType),
                    item.item.resource.resId),
                FileUtils.getFileNameFromPath(item.item.resource.dataUri)
            )
            // 用本地文件路径
            item.item.resource.dataUri=localPath!!
            // 更新数据文件中的显示路径
            GoodsManageLocator.getGoodsManage().addCommonResToList(
                GoodsManageLocator.getGoodsManage().getResTypeName(SearchLauncher.stickerType),
                item.item.resource, null
            )
            mainActivity.onSelect?.doAction(item.item.resource)
        }


        /**
         * The result can arrive after the fragment has left its activity, so the method returns
         * early when there is no usable context.
         */
        private fun onDecodePasswordResult(
            mainActivity: CommonResPickerFragment,
            item: CommonResourceItem2,
            password: MyHttpReturnValue<String>
        ) {
            if (mainActivity.isDetached || !mainActivity.isAdded || mainActivity.context == null) {
                return
            }
            // Only an OK result with a non-empty value counts as a password. Any other result is
            // logged and its text shown in a toast.
            if (password.isOk && !TextUtils.isEmpty(password.value as CharSequence?)) {
                // 下载资源
                CommonResourceHelper.downloadResource(
                    item.item.resource,
                    password.value as String,
                    mainActivity.context!!,false,
                    DownloadProgressListener(item)
                ) { password2-> onDecryptedSelected(mainActivity,item,password2) }
            }else {
                AppLogger.error(StickerFragmentTag.getTag(),"failed to find decode pwd:$password")
                ToastUtils.showShortToast(mainActivity.context!!,password.toString())
            }
        }

        private fun onDecryptedSelected(
            mainActivity: CommonResPickerFragment,
            item: CommonResourceItem2,
            password: String
        ) {
            mainActivity.showPackageUi(item)
        }

        private fun onDecryptedPreview(
            mainActivity: CommonResPickerFragment,
            item: CommonResourceItem2,
            password: String
        ) {
            mainActivity.showPackageUi(item)
        }

        /**
         * Builds a new resource in which both data and preview point at the picked file. This lets
         * the caller handle a file chosen inside a package like any other selection.
         */
        private fun onCustomResourceSelected(
            mainActivity: CommonResPickerFragment,
            resId: String,
            dataPath: String
        ) {
            val res=AECommonResource()
            res.dataUri=dataPath
            res.resType=SearchLauncher.stickerType
            res.previewUri=dataPath
            res.resId=resId
            mainActivity.lastSelectPath.A(resId)
            mainActivity.onSelect?.doAction(res)
        }

        /**
         * Removes the resId from the list stored under the sticker type name. Only after that
         * completes is the item removed from the displayed list.
         */
        private fun downloadResourceInBackground(
            resource: AECommonResource,
            item:CommonResourceItem2
        ) {
            GoodsManageLocator.getGoodsManage().removeFromCommonResList(GoodsManageLocator.getGoodsManage().getResTypeName(
                SearchLauncher.stickerType),
                resource.resId){
                notifyItemUpdated(item)
            }

        }

        /**
         * Nothing happens when the item has no listener.
         */
        private fun notifyItemUpdated(item: CommonResourceItem2) {
            val listener=item.itemListener
            listener?.removeItem(item)
        }

        /**
         * Passed as the first handler to downloadRes. The outcome is handled by
         * onDecodePasswordResult.
         */
        private fun noOp(){
        }
    }
}

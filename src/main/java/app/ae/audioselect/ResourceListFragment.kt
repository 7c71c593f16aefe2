/*
 * Shows one category of shape-mask resources as a paged list and reports the one the user picks.
 * fetchPage picks a source by category (store lists, the download cache, purchased or typed remote
 * lists, or bundled assets) and builds each page on a ThreadPools.submitNonNetwork task.
 * createItems turns resources into CommonResourceItem2 views, and updateSelectionState marks the
 * one whose id equals lastSelectedPath.w(); onFinish then runs through ThreadPools.postOnMain. A
 * tap passes the resource id to lastSelectedPath.A and to onSelect, and the listener set up in
 * onCreateView routes later values into setCurrentSelection. The companion helpers take the
 * fragment as an argument, so their callbacks go through it explicitly.
 */
package app.ae.audioselect

import app.async.HideListener
import analytics.AppSetting
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.dialog3.SearchLauncher
import app.goods.GoodsManageLocator
import app.login.ResListUtils
import app.resource2.CommonResourceHelper
import app.resource2.IListOperation
import app.resource2.ResourceItemBase as ItemUIBase
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.Md5Utils
import app.util2.ThreadPools
import app.callback.ActionCallback
import callback.BiActionCallback
import callback.ResultCallback
import com.airbnb.lottie.model.ObservableProperty
import com.elrirel.R
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils
import download.DownloadListener
import java.io.File
import java.util.Collections
import layout.ae.goods.aeeditor.CommonResPackageUI
import layout.ae.goods.data.AECommonResource
import layout.ui.resselector.ResourceSelectorFragment
import layout.ui.resselector.SvgFilePicker
import ui.viewstack.ViewStack

/**
 * The category must be one of the ResourceUtils states tested in fetchPage; it decides the data
 * source, the swipe action in createItems and whether setSelected flashes the hint.
 */
class ResourceListFragment(
    category: Int,
    fragContainerId: Int,
    @JvmField val viewStack: ViewStack,
    @JvmField var lastSelectedPath: ObservableProperty<String>,
    onSelect: ActionCallback<AECommonResource>
) : AbstractRecordListFragment(fragContainerId, category, onSelect) {


    /**
     * Holds the resource id whose item is highlighted, so setCurrentSelection knows which item to
     * clear on the next change.
     */
    @JvmField
    var currentSelection: String? = null

    /**
     * Two equal values, both null included, return at once. Otherwise the old id is cleared before
     * the new one is set. Example: going from "a" to "b" first deselects the item whose resId is
     * "a", then selects the item whose resId is "b". A null on either side skips that half.
     */
    fun setCurrentSelection(curr: String?) {
        if (curr == currentSelection) {
            return
        }
        val old = currentSelection
        currentSelection = curr
        if (old != null) {
            applyFilter { item -> deselectMatching(old, item) }
        }
        if (curr != null) {
            applyFilter { item -> selectMatching(curr, item) }
        }
    }

    /**
     * The resource is cast to AECommonResource before the type check, and only CommonResourceItem2
     * items are changed. True means a match was found.
     */
    private fun deselectMatching(old: String, item: ItemUIBase<*>): Boolean {
        val r = item.item.resource as AECommonResource
        if (r.resId == old && item is CommonResourceItem2) {
            item.setSelected5(false)
            return true
        }
        return false
    }

    /**
     * Same matching as deselectMatching, but it turns the highlight on.
     */
    private fun selectMatching(curr: String, item: ItemUIBase<*>): Boolean {
        val r = item.item.resource as AECommonResource
        if (r.resId == curr && item is CommonResourceItem2) {
            item.setSelected5(true)
            return true
        }
        return false
    }

    /**
     * Shows a download on one item: the progress bar appears on begin and hides on finish or
     * error.
     */
    class ResourceDownloadListener(private val item: CommonResourceItem2) : DownloadListener {

        override fun onError(err: String) {
            item.setProgressVisible(false)
        }

        override fun onBegin() {
            item.setProgressVisible(true)
        }

        override fun onFinish() {
            item.setProgressVisible(false)
        }

        override fun onProgress(curr: Long, total: Long) {
            // Multiplying before dividing keeps whole percents in Long arithmetic. Example: 50 of
            // 200 gives 5000 / 200 = 25, where 50 / 200 first would give 0.
            item.setProgress((100 * curr / total).toInt())
        }
    }


    /**
     * For categories other than STATE_DOWNLOADED and STATE_DOWNLOADING, the item is not
     * highlighted here. Its highlight then comes only through setCurrentSelection. Both branches
     * report the resource id to lastSelectedPath.A and the resource to onSelect.
     */
    fun selectItem(item: CommonResourceItem2) {
        val path = item.item.resource.dataUri
        if (category != ResourceUtils.STATE_DOWNLOADED && category != ResourceUtils.STATE_DOWNLOADING) {
            //网络资源不直接选中
            if (HttpManage.isNetworkUrl(path)) {
                return
            }
            lastSelectedPath.A(item.item.resource.resId)
            onSelect?.doAction(item.item.resource)
        } else {
            item.setSelected5(true)
            lastSelectedPath.A(item.item.resource.resId)
            onSelect?.doAction(item.item.resource)
        }
    }


    /**
     * Owned or purchased resources are downloaded with their key, and handleDecodeResult receives
     * it. Others go to the buy dialog, whose result reaches onPackageDialogDone. A successful
     * download and a finished dialog both end in showPackageEditor.
     */
    fun showItemOptions(item: CommonResourceItem2) {
        if (item.isPurchased() || item.item.resource.isMyItem) {
            //下载并弹框
            GoodsManageLocator.getGoodsManage().downloadRes(item.item.resource.resId, item.item.resource.resType, false, {}, {
                handleDecodeResult(this, item, it)
            })
        } else {
            CommonResourceHelper.showBuyDialog(
                fragContainerId, context!!, item.item.resource,
                activity!!.supportFragmentManager
            ) {
                onPackageDialogDone(this, item, it)
            }
        }
    }


    /**
     * The package folder is a subfolder named by resId under the download folder for the resource
     * type. A null lastSelectedPath.w() is passed as an empty string. What the user picks in the
     * editor goes to onCustomResourceChosen.
     */
    fun showPackageEditor(item: CommonResourceItem2) {
        val resource = item.item.resource
        val dir = FileUtils.getOrCreateSubDir(FileUtils.getDownloadResDir(resource.resType), resource.resId)
        viewStack.push(
            CommonResPackageUI(
                context!!, resource.title, dir!!, lastSelectedPath.w() ?: "", viewStack
            ) { rid, path ->
                onCustomResourceChosen(this, rid, path)
            }
        )
    }


    /**
     * The hint flashes only when the page becomes selected and the category is STATE_DOWNLOADED or
     * STATE_NONE.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        if (selected && (category == ResourceUtils.STATE_DOWNLOADED || category == ResourceUtils.STATE_NONE)) {
            flashHint()
        }
    }

    override fun getExtraFlag(): Int {
        // Returns the dp_70 dimension in pixels, truncated to an int.
        return context!!.resources.getDimension(R.dimen.dp_70).toInt()
    }

    /**
     * A null lastSelectedPath.w() matches no item that has an id, so every item is cleared.
     */
    fun updateSelectionState(item: CommonResourceItem2) {
        if (item.item.resource.resId == lastSelectedPath.w()) {
            item.setSelected5(true)
        } else {
            item.setSelected5(false)
        }
    }


    fun openResourcePicker() {
        // The picked files are passed to onFilesPicked.
        SvgFilePicker.showSvgSelector(false, fragContainerId, activity!!, {
            onFilesPicked(this, it)
        }, 1)
    }

    /**
     * Changes the given resources in place. A missing resId becomes the MD5 of the file at
     * dataUri, and a missing resType becomes shapeMaskType. Any URI that is not a network URL is
     * marked as a local file. The swipe action depends on the category: STATE_NONE only removes
     * the store entry, STATE_DOWNLOADED also deletes the file, and other categories set no action.
     */
    fun createItems(res: List<AECommonResource>): MutableList<CommonResourceItem2> {
        val result = ArrayList<CommonResourceItem2>(res.size)
        for (r in res) {
            if (TextUtils.isEmpty(r.resId)) {
                r.resId = Md5Utils.fileMd5ForPath(r.dataUri, true)
            }
            if (TextUtils.isEmpty((r.resType))) {
                r.resType = SearchLauncher.shapeMaskType
            }
            val ci = CommonResourceItem(r)
            val item = CommonResourceItem2(context!!, ci)
            if (!HttpManage.isNetworkUrl(r.dataUri)) {
                item.setLocalFile(true)
            }
            item.setOnTapAction {
                onItemClickInList(this, it)
            }
            // The unchecked cast makes this fragment the list owner that refreshItemState and
            // refreshItemAfterRemove call removeItem on.
            item.itemListener = this as IListOperation<ItemUIBase<AECommonResource>>
            if (ResourceUtils.STATE_NONE == category) {
                item.actionListener = HideListener {
                    removeItemFromStore(r, item)
                }
            } else if (ResourceUtils.STATE_DOWNLOADED == category) {
                item.actionListener = HideListener {
                    deleteItemAndRemove(r, item)
                }
            }
            result.add(item)
        }
        return result
    }

    override fun getItemLayout(): Int {
        return R.layout.res_editor_common_imageitem
    }

    /**
     * Keeps asset URIs, network URLs and readable files, and skips any null resId. An empty id is
     * still kept. Each missing file is removed from the store named by store, so loading a page
     * also prunes that store.
     */
    fun filterValidResources(
        resources: List<AECommonResource>, store: String
    ): MutableList<AECommonResource> {
        val validResources = ArrayList<AECommonResource>(resources.size)
        for (s in resources) {
            if (s.resId == null) {
                continue
            }
            if (FileUtils.isAssetsUri(s.dataUri) || HttpManage.isNetworkUrl(s.dataUri) || FileUtils.isReadableFile(
                    s.dataUri
                )
            ) {
                //如果是网络文件，添加到列表中
                //assets开头的文件
                validResources.add(s)
            } else {
                //如果文件不存在，那么删除缓存
                GoodsManageLocator.getGoodsManage().removeFromCommonResList(store, s.resId)
                AppLogger.error(SvgFragmentTag.svgFragmentTag, "file not exist:${s.dataUri},so remove it from cache:$store")
            }
        }
        return validResources
    }

    /**
     * Stores the asset list for the STATE_DOWNLOADING category. Once it is non-empty, fetchPage
     * pages from it rather than listing assets again.
     */
    @JvmField
    val cachedResources = ArrayList<AECommonResource>()

    private fun pageCachedItems(
        from: Int,
        count: Int,
        onFinish: ActionCallback<List<ItemUIBase<AECommonResource>>>
    ) {
        // Slices by from and count, so the caller's paging is applied to the full cached list.
        val pageItems = ResListUtils.subList(cachedResources, from, count)
        val result = createItems(pageItems)
        for (item in result) {
            item.item.finish()
            updateSelectionState(item)
        }
        // Items are built on the background task, but onFinish is always called on the main
        // thread.
        ThreadPools.postOnMain {
            deliverCachedPage(onFinish, result)
        }
    }

    private fun deliverCachedPage(
        onFinish: ActionCallback<List<ItemUIBase<AECommonResource>>>,
        result: MutableList<CommonResourceItem2>
    ) {
        onFinish.doAction(result)
    }

    /**
     * Lists the "svgs" asset folder recursively, and also "shapes" when AppSetting.isGooglePlay()
     * returns true. Each id is the prefixed asset URI, so ids stay the same across loads and still
     * match lastSelectedPath.
     */
    fun listAssetResources(): MutableList<AECommonResource> {
        val assetPaths = ArrayList<String>()
        FileUtils.listAssetFilesRecursively("svgs", context, assetPaths)
        if (AppSetting.isGooglePlay()) {
            FileUtils.listAssetFilesRecursively("shapes", context, assetPaths)
        }
        val assetResource = ArrayList<AECommonResource>(assetPaths.size)
        if (assetPaths.size > 0) {
            assetPaths.forEach {
                val assetPath = it
                val shape = AECommonResource()
                shape.resType = SearchLauncher.shapeMaskType
                shape.dataUri = FileUtils.addAssetPrefix(assetPath)
                shape.resId = shape.dataUri
                assetResource.add(shape)
            }
        }
        return assetResource
    }

    /**
     * The asset files are listed on the calling background thread, and paging moves to the main
     * thread.
     */
    private fun loadAssetResources(
        from: Int,
        count: Int,
        onFinish: ActionCallback<List<ItemUIBase<AECommonResource>>>
    ) {
        val allFiles = listAssetResources()
        ThreadPools.postOnMain {
            pageAssetItems(allFiles, from, count, onFinish)
        }
    }

    private fun pageAssetItems(
        allFiles: MutableList<AECommonResource>,
        from: Int,
        count: Int,
        onFinish: ActionCallback<List<ItemUIBase<AECommonResource>>>
    ) {
        // The cache is filled only while it is empty. After that the cached list, not allFiles, is
        // sliced.
        if (cachedResources.size <= 0) {
            cachedResources.addAll(allFiles)
        }
        val pageList = ResListUtils.subList(cachedResources, from, count)
        val result = createItems(pageList)
        for (item in result) {
            item.item.finish()
            item.setLocalFile(true)
            updateSelectionState(item)
        }
        // Posting again defers delivery to a later turn of the main thread's loop after the items
        // are built.
        ThreadPools.postOnMain {
            deliverAssetPage(onFinish, result)
        }
    }

    private fun deliverAssetPage(
        onFinish: ActionCallback<List<ItemUIBase<AECommonResource>>>,
        result: MutableList<CommonResourceItem2>
    ) {
        onFinish.doAction(result)
    }

    /**
     * STATE_NONE and STATE_DOWNLOADED load the whole store, from 0 up to Integer.MAX_VALUE, and
     * page it locally with from and count. STATE_PAUSED and STATE_FAILED pass from and count to
     * the loader instead. Only those two report errors through onError. For any other category
     * neither callback is called.
     */
    override fun fetchPage(
        forcerefresh: Boolean,
        from: Int,
        count: Int,
        onFinish: ActionCallback<List<ItemUIBase<AECommonResource>>>,
        onError: ActionCallback<TYJsonStatusRes>
    ) {

        val resType = SearchLauncher.shapeMaskType
        if (category == ResourceUtils.STATE_NONE) {
            val key = GoodsManageLocator.getGoodsManage().getResTypeName(resType)
            GoodsManageLocator.getGoodsManage().loadCommonResByKey(key, 0, Integer.MAX_VALUE) {
                onCachedListLoaded(this, key, from, count, onFinish, it)
            }
        } else if (category == ResourceUtils.STATE_DOWNLOADED) {
            //显示已下载到本地的数据
            val key = GoodsManageLocator.getGoodsManage().getResCachePath(resType)
            GoodsManageLocator.getGoodsManage().loadCommonResByKey(key, 0, Integer.MAX_VALUE) {
                onLocalListLoaded(this, key, from, count, onFinish, it)
            }
        } else if (category == ResourceUtils.STATE_PAUSED) {
            GoodsManageLocator.getGoodsManage().loadPurchasedRes(
                forcerefresh,
                resType, from, count,
                {
                    onRemoteListLoaded(this, onFinish, it)
                },
                onError
            )
        } else if (category == ResourceUtils.STATE_FAILED) {
            GoodsManageLocator.getGoodsManage().loadResListByType(resType, forcerefresh, from, count, {
                onPagedListLoaded(this, onFinish, it)
            }, onError)
        } else if (category == ResourceUtils.STATE_DOWNLOADING) {
            //assets目录的资源
            if (cachedResources.size > 0) {
                ThreadPools.submitNonNetwork {
                    pageCachedItems(from, count, onFinish)
                }
            } else {
                ThreadPools.submitNonNetwork {
                    loadAssetResources(from, count, onFinish)
                }
            }

        }
    }
    /**
     * Files in the svgs folder are sorted newest first, because f2 is compared to f1. Each path is
     * used as both dataUri and resId.
     */
    fun listLocalResources(): MutableList<AECommonResource> {
        val svgs = FileUtils.listFilePaths(FileUtils.getSvgsDir())
        if (svgs.size > 0) {
            Collections.sort(svgs, Comparator { o1, o2 ->
                val f1 = File(o1)
                val f2 = File(o2)
                return@Comparator f2.lastModified().compareTo(f1.lastModified())
            })
        }
        val localResources = ArrayList<AECommonResource>(svgs.size)
        svgs.forEach {
            val path = it
            val shape = AECommonResource()
            shape.resType = SearchLauncher.shapeMaskType
            shape.dataUri = path
            shape.resId = path
            localResources.add(shape)
        }
        return localResources
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The current value is applied before the listener is added, so the highlight is right
        // even if no change follows.
        setCurrentSelection(lastSelectedPath.w())
        lastSelectedPath.a(object : ResultCallback<String, String> {
            override fun onResult(old: String, value: String) {
                this@ResourceListFragment.setCurrentSelection(value)
            }
        })
        return view
    }


    companion object {
        /**
         * Only a successful result with a non-empty value is used as the download key. After the
         * download, onDecodeFinished opens the package editor. A failure logs the result and shows
         * its text in a toast.
         */
        private fun handleDecodeResult(
            fragment: ResourceListFragment,
            item: CommonResourceItem2, value: MyHttpReturnValue<String>
        ) {
            // The download result can arrive after the fragment has left. Once detached or without
            // a context, nothing is done.
            if (fragment.isDetached || fragment.context == null) return
            if (value.isOk && !TextUtils.isEmpty(value.value)) {
                CommonResourceHelper.downloadResource(
                    item.item.resource, value.value,
                    fragment.context!!, false, ResourceDownloadListener(item)
                ) {
                    onDecodeFinished(fragment, item, it)
                }
            } else {
                AppLogger.error(SvgFragmentTag.svgFragmentTag, "failed to find decode pwd:$value")
                ToastUtils.showShortToast(fragment.context!!, value.toString())
            }
        }

        private fun onCustomResourceChosen(
            fragment: ResourceListFragment, rid: String, path: String
        ) {
            // The chosen path is both the data and the preview URI, and rid becomes the id that is
            // reported and selected.
            val resource = AECommonResource()
            resource.dataUri = path
            resource.resType = SearchLauncher.shapeMaskType
            resource.previewUri = path
            resource.resId = rid
            fragment.lastSelectedPath.A(rid)
            fragment.onSelect?.doAction(resource)
        }

        private fun onDecodeFinished(
            fragment: ResourceListFragment, item: CommonResourceItem2,
            path: String
        ) {
            // The path is not used; the editor is opened again on the item's package folder.
            fragment.showPackageEditor(item)
        }

        private fun onPackageDialogDone(
            fragment: ResourceListFragment, item: CommonResourceItem2,
            id: String
        ) {
            // The id from the dialog is not used; the editor opens for the same item.
            fragment.showPackageEditor(item)
        }

        private fun refreshItemState(item: CommonResourceItem2) {
            // The list drops the item after its store entry is removed.
            item.itemListener?.removeItem(item)
        }

        private fun deleteItemAndRemove(
            resource: AECommonResource,
            item: CommonResourceItem2
        ) {
            // The file is deleted on a background task while the store entry is removed at the
            // same time. The item leaves the list only from the removal callback, whatever the
            // order in which the two finish.
            val dataUri = resource.dataUri
            if (FileUtils.isReadableFile(dataUri)) {
                ThreadPools.submitNonNetwork {
                    FileUtils.deleteFile(dataUri)
                }
            }
            val store = GoodsManageLocator.getGoodsManage().getResCachePath(SearchLauncher.shapeMaskType)
            GoodsManageLocator.getGoodsManage().removeFromCommonResList(store, resource.resId) {
                refreshItemAfterRemove(item)
            }
        }

        private fun refreshItemAfterRemove(item: CommonResourceItem2) {
            item.itemListener?.removeItem(item)
        }

        /**
         * Uses the same getResTypeName key that fetchPage uses for STATE_NONE. Only the entry is
         * removed, not any file.
         */
        private fun removeItemFromStore(
            resource: AECommonResource,
            item: CommonResourceItem2
        ) {
            val store = GoodsManageLocator.getGoodsManage().getResTypeName(SearchLauncher.shapeMaskType)
            GoodsManageLocator.getGoodsManage().removeFromCommonResList(store, resource.resId) {
                refreshItemState(item)
            }

        }

        private fun onFilesPicked(fragment: ResourceListFragment, it: List<*>) {
            // An empty pick does nothing, and only the first file is used. Its id is the MD5 of
            // the file, so picking the same file again gives the same id. It is added to the
            // cache-path store, the same key used for STATE_DOWNLOADED.
            if (it.size >= 1) {
                val file = it.first() as ResourceSelectorFragment.BaseUIType
                val shape = AECommonResource()
                shape.resType = SearchLauncher.shapeMaskType
                shape.resId = Md5Utils.fileMd5ForPath(file.path, true)
                shape.dataUri = file.path
                GoodsManageLocator.getGoodsManage().addCommonResToList(
                    GoodsManageLocator.getGoodsManage().getResCachePath(
                        SearchLauncher.shapeMaskType
                    ), shape
                ) {
                    reloadList(fragment)
                }
                // Selection and onSelect happen at once, without waiting for the add to finish;
                // the list reloads when it does.
                fragment.lastSelectedPath.A(shape.resId)
                fragment.onSelect?.doAction(shape)
            }
        }

        private fun reloadList(fragment: ResourceListFragment) {
            fragment.reload()
        }

        private fun onCachedListLoaded(
            fragment: ResourceListFragment, key: String, from: Int,
            count: Int, onFinish: ActionCallback<List<ItemUIBase<AECommonResource>>>,
            svgs: List<AECommonResource>
        ) {
            // Filtering checks each file, so it runs on a background task and not in the load
            // callback.
            ThreadPools.submitNonNetwork {
                buildPageItems(fragment, svgs, key, from, count, onFinish)
            }
        }

        private fun buildPageItems(
            fragment: ResourceListFragment, svgs: List<AECommonResource>,
            key: String, from: Int, count: Int,
            onFinish: ActionCallback<List<ItemUIBase<AECommonResource>>>
        ) {
            // Filtering comes before slicing, so from and count index the valid entries. Example:
            // 10 stored, 2 missing, from 0 and count 5 give the first 5 of the 8 left.
            val validResources = fragment.filterValidResources(svgs, key)
            val pageItems = ResListUtils.subList(validResources, from, count)
            val result = fragment.createItems(pageItems)
            for (item in result) {
                item.item.finish()
                fragment.updateSelectionState(item)
            }
            ThreadPools.postOnMain {
                deliverItems(onFinish, result)
            }
        }

        private fun deliverItems(
            onFinish: ActionCallback<List<ItemUIBase<AECommonResource>>>,
            result: MutableList<CommonResourceItem2>
        ) {
            onFinish.doAction(result)
        }

        private fun onLocalListLoaded(
            fragment: ResourceListFragment, key: String, from: Int,
            count: Int, onFinish: ActionCallback<List<ItemUIBase<AECommonResource>>>,
            svgs: List<AECommonResource>
        ) {
            // The context is null once the fragment is no longer attached, and isDetached covers a
            // detached fragment.
            val context = fragment.context
            // In this case onFinish is never called for this page.
            if (context == null || fragment.isDetached) {
                AppLogger.error(SvgFragmentTag.svgFragmentTag, "context is null for load local svgs")
            } else {
                ThreadPools.submitNonNetwork {
                    buildLocalPage(fragment, svgs, key, from, count, onFinish)
                }
            }
        }

        private fun buildLocalPage(
            fragment: ResourceListFragment, svgs: List<AECommonResource>,
            key: String, from: Int, count: Int,
            onFinish: ActionCallback<List<ItemUIBase<AECommonResource>>>
        ) {
            val validResources = fragment.filterValidResources(svgs, key)
            val pageItems = ResListUtils.subList(validResources, from, count)
            // Only the first page gets the svg folder files, ahead of the store page, so page 0
            // can hold more than count items.
            if (from == 0) {
                val local = fragment.listLocalResources()
                pageItems.addAll(0, local)
            }
            val result = fragment.createItems(pageItems)
            for (item in result) {
                item.item.finish()
                item.setLocalFile(true)
                fragment.updateSelectionState(item)
            }
            ThreadPools.postOnMain {
                addDefaultItemAndDeliver(from, fragment, result, onFinish)
            }
        }

        private fun addDefaultItemAndDeliver(
            from: Int,
            fragment: ResourceListFragment,
            result: MutableList<CommonResourceItem2>,
            onFinish: ActionCallback<List<ItemUIBase<AECommonResource>>>
        ) {
            // On the first page an import item with an empty resource goes in front. Page 0 then
            // reads: import item, folder files, store page. requireContext is called on the main
            // thread after the background work.
            if (from == 0) {
                val shape = AECommonResource()
                val ci = CommonResourceItem(shape)
                ci.resource.resType = SearchLauncher.shapeMaskType
                val importItem = CommonResourceItem2(fragment.requireContext(), ci)
                importItem.setImportPending(true)
                // Tapping the import item opens the file picker, whose pick is stored and reloads
                // the list.
                importItem.setOnImportAction {
                    onOpenPickerRequested(fragment)
                }
                result.add(0, importItem)
            }
            onFinish.doAction(result)
        }

        private fun onOpenPickerRequested(fragment: ResourceListFragment) {
            fragment.openResourcePicker()
        }

        private fun onRemoteListLoaded(
            fragment: ResourceListFragment, onFinish: ActionCallback<List<ItemUIBase<AECommonResource>>>,
            items: List<AECommonResource>
        ) {
            ThreadPools.submitNonNetwork {
                buildRemoteItems(fragment, items, onFinish)
            }
        }

        private fun buildRemoteItems(
            fragment: ResourceListFragment, items: List<AECommonResource>,
            onFinish: ActionCallback<List<ItemUIBase<AECommonResource>>>
        ) {
            val result = fragment.createItems(items)
            for (item in result) {
                // Remote items are reset rather than finished and shown in primary mode, with the
                // primary action leading to showItemOptions.
                item.item.reset()
                item.setPrimaryMode(true)
                item.setOnPrimaryAction {
                    onItemMenuRequested(fragment, it)
                }
                fragment.updateSelectionState(item)
            }
            ThreadPools.postOnMain {
                deliverRemoteItems(onFinish, result)
            }
        }

        private fun onItemMenuRequested(fragment: ResourceListFragment, it: CommonResourceItem2) {
            fragment.showItemOptions(it)
        }

        private fun deliverRemoteItems(
            onFinish: ActionCallback<List<ItemUIBase<AECommonResource>>>,
            result: MutableList<CommonResourceItem2>
        ) {
            onFinish.doAction(result)
        }

        private fun onPagedListLoaded(
            fragment: ResourceListFragment, onFinish: ActionCallback<List<ItemUIBase<AECommonResource>>>,
            items: List<AECommonResource>
        ) {
            ThreadPools.submitNonNetwork {
                buildLocalItems(fragment, items, onFinish)
            }
        }

        private fun buildLocalItems(
            fragment: ResourceListFragment, items: List<AECommonResource>,
            onFinish: ActionCallback<List<ItemUIBase<AECommonResource>>>
        ) {
            val result = fragment.createItems(items)
            for (item in result) {
                // Same setup as buildRemoteItems, for the STATE_FAILED list.
                item.item.reset()
                item.setPrimaryMode(true)
                item.setOnPrimaryAction {
                    onLocalItemMenuRequested(fragment, it)
                }
                fragment.updateSelectionState(item)
            }
            ThreadPools.postOnMain {
                deliverLocalItems(onFinish, result)
            }
        }

        private fun onLocalItemMenuRequested(fragment: ResourceListFragment, it: CommonResourceItem2) {
            fragment.showItemOptions(it)
        }

        private fun deliverLocalItems(
            onFinish: ActionCallback<List<ItemUIBase<AECommonResource>>>,
            result: MutableList<CommonResourceItem2>
        ) {
            onFinish.doAction(result)
        }

        private fun onItemClickInList(fragment: ResourceListFragment, it: CommonResourceItem2) {
            // A tap on any item built by createItems ends here.
            fragment.selectItem(it)
        }
    }
}

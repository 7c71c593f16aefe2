/*
 * Lists particle resources in one fragment, taking them from a source chosen by its category: the
 * local type list, the download cache, purchased items, a server list by type, or particle files
 * bundled in assets. fetchPage loads from that source and filters and wraps the rows through
 * filterExistingResources and wrapItems, mostly on a worker thread, then passes the rows to
 * onFinish on the main thread. A tap goes through onItemAction, which either hands the resource to
 * onSelect at once or first runs a password fetch and download, or a buy dialog. Selection is
 * shared through lastSelectModelPath: onCreateView gives it a callback that writes selectedPath,
 * whose setter re-marks rows, and applySelectionState marks each newly built row against it.
 */
package particles

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import app.ae.audioselect.AbstractRecordListFragment
import app.ae.audioselect.CommonResourceItem
import app.ae.audioselect.CommonResourceItem2
import app.ae.audioselect.ResourceUtils
import app.config.MakerHub
import app.dialog3.SearchLauncher
import app.goods.GoodsManageLocator
import app.login.ActionDispatcher
import app.login.ResListUtils
import app.particle.ParticleSystemBuilder
import app.publish.PublishInfoUtils
import app.resource2.CommonResourceHelper
import app.resource2.ResourceItemBase
import app.resource2.ResourceTabFactory
import app.resource2.CommonResUploadTask as ResourceUploadTask
import app.ui.DebouncedClickListener
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.ListUtils
import app.util2.Md5Utils
import app.util2.ThreadPools
import app.async.HideListener
import com.elrirel.data.CatagoryItem
import app.callback.ActionCallback
import callback.ResultCallback
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.persist.kParticleMinV
import com.elrirel.R
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.natives.RustNatives
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils
import download.DownloadListener
import java.io.File
import layout.ae.goods.data.AECommonResource
import popup.PopupUtils
import share.FileProviderUtils

/**
 * lastSelectModelPath is compared with each row's resId and is given the resId of each tapped row;
 * onSelect goes to the base class and receives the chosen resource.
 */
class ParticleResFragment(
    cata: Int,
    fragContainerId: Int,
    var lastSelectModelPath: ObservableProperty<String>,
    onSelect: ActionCallback<AECommonResource>
) : AbstractRecordListFragment(
    fragContainerId,
    cata,
    onSelect
) {
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // Only the local-list and downloaded categories call flashHint when the tab becomes
        // selected.
        if (selected && (category == ResourceUtils.getStateDownloaded() || category == ResourceUtils.getStateNone())) {
            flashHint()
        }
    }

    /**
     * Resource id of the highlighted row. The setter does nothing when the value is unchanged.
     * Otherwise it unmarks the row matching the old id and marks the row matching the new one. For
     * example, going from "a" to "b" unmarks a and marks b, and setting null only unmarks the old
     * row.
     */
    var selectedPath: String? = null
        set(value) {
            if (value != field) {
                val old = field
                field = value
                if (old != null) {
                    // Only CommonResourceItem2 rows are touched, since setSelected5 is called
                    // through that type.
                    applyFilter { ri: ResourceItemBase<AECommonResource> ->
                        if (ri.item.item.resId == old && ri is CommonResourceItem2) {
                            (ri as CommonResourceItem2).setSelected5(false)
                            return@applyFilter true
                        }
                        false
                    }
                }
                if (value != null) {
                    applyFilter { ri: ResourceItemBase<AECommonResource> ->
                        if (ri.item.item.resId == value && ri is CommonResourceItem2) {
                            (ri as CommonResourceItem2).setSelected5(true)
                            return@applyFilter true
                        }
                        false
                    }
                }
            }
        }

    override fun getExtraFlag(): Int {
        // The value is the dp_100 dimension converted to pixels and truncated to an Int, so it
        // changes with screen density.
        return requireContext().getResources().getDimension(R.dimen.dp_100).toInt()
    }

    /**
     * Keeps a resource only if it has a resId and its dataUri passes at least one of three checks:
     * local file, assets URI or readable file. An entry that fails all three is removed from the
     * list stored under cachekey and logged, so later loads no longer return it. Entries with a
     * null resId are dropped from the result without being removed from the stored list. fetchPage
     * calls this on a worker thread because it touches the file system.
     */
    fun filterExistingResources(items: List<AECommonResource>, cachekey: String): List<AECommonResource> {
        // remove entries whose file no longer exists
        val aliveList: MutableList<AECommonResource> = ArrayList(items.size)
        for (resource in items) {
            if (resource.resId == null) {
                continue
            }
            if (!HttpManage.isLocalFile(resource.dataUri) && !FileUtils.isAssetsUri(resource.dataUri) && !FileUtils.isReadableFile(
                    resource.dataUri
                )
            ) {
                GoodsManageLocator.getGoodsManage().removeFromCommonResList(cachekey, resource.resId)
                AppLogger.error(
                    ParticleLog.tag(),
                    "file not exist:" + resource.dataUri + ",so remove it from cache:" + cachekey
                )
            } else {
                aliveList.add(resource)
            }
        }
        return aliveList
    }

    val cachedResources: ArrayList<AECommonResource> = ArrayList<AECommonResource>()

    // find the files under the "particles" assets folder and parse each one
    fun scanParticleFiles(): ArrayList<AECommonResource> {
        val particleFiles = ArrayList<String>()
        FileUtils.listAssetFilesRecursively(
            "particles",
            getContext(), particleFiles
        )
        val cachedList = ArrayList<AECommonResource>(particleFiles.size)
        if (particleFiles.size > 0) {
            for (file in particleFiles) {
                try {
                    val uri = FileUtils.toAssetUri(file)
                    // uri!! throws when toAssetUri gives null, and the catch below turns that into
                    // a logged skip.
                    val m = ParticleSystemBuilder.unpackToResource(uri!!)
                    if (m != null) {
                        cachedList.add(m)
                    }
                } catch (e: Exception) {
                    AppLogger.error(ParticleLog.tag(), "failed to parse model assert:" + file)
                }
            }
        }
        return cachedList
    }

    override fun getItemLayout(): Int {
        return R.layout.res_editor_common_imageitem
    }

    /**
     * Wraps each resource in a CommonResourceItem2 and fills missing fields on the resource
     * itself. An empty resId becomes the MD5 of the file at dataUri, and an empty resType becomes
     * the particle type. Every row's tap goes to onItemAction. The extra listener depends on
     * category: the local list gets a hide action that deletes the entry, the downloaded list gets
     * itemBinder as its press listener, and other categories get neither.
     */
    fun wrapItems(items: List<AECommonResource>): MutableList<CommonResourceItem2> {
        val itemsInList = ArrayList<CommonResourceItem2>(items.size)
        for (resource in items) {
            if (TextUtils.isEmpty(resource.resId)) {
                // The id is written into the resource object, so resources held in cachedResources
                // keep it on later pages.
                val md5Str = Md5Utils.fileMd5ForPath(resource.dataUri, true)
                resource.resId = md5Str
                // fallback res id derived from the data uri
            }
            if (TextUtils.isEmpty(resource.resType)) {
                resource.resType = SearchLauncher.particleType
            }
            val itemInList = CommonResourceItem2(
                requireContext(), CommonResourceItem(resource)
            )
            itemInList.setOnTapAction(
                ActionCallback { resourceItemBase -> onItemAction(resourceItemBase!!) })

            // The delete paths remove a row by calling removeItem on this itemListener.
            itemInList.itemListener = this
            if (ResourceUtils.getStateNone() == category) {
                itemInList.actionListener = HideListener {
                    deleteLocalResource(
                        resource,
                        itemInList
                    )
                }
            } else if (ResourceUtils.getStateDownloaded() == category) {
                itemInList.pressListener = itemBinder
            }

            itemsInList.add(itemInList)
        }


        return itemsInList
    }

    /**
     * Press handler for downloaded rows, which shows the delete, import and share popup. The cast
     * below needs a CommonResourceItem2, and wrapItems installs this handler only on such rows.
     */
    val itemBinder: ResultCallback<View, ResourceItemBase<AECommonResource>> =
        object : ResultCallback<View, ResourceItemBase<AECommonResource>> {
            override fun onResult(view: View, objects: ResourceItemBase<AECommonResource>) {
                val item = objects

                PopupUtils.showPopupWindow(
                    view,
                    R.layout.delete_upload_popview
                ) { popupWindow: PopupWindow?, layout: View ->
                    val deleteTV = layout.findViewById<TextView>(R.id.textView147)
                    val citem = item as CommonResourceItem2

                    // Deleting first removes the entry from the download cache list, with a
                    // callback that removes the row. The file on disk is then deleted, but only if
                    // it is readable.
                    deleteTV.setOnClickListener { v: View? ->
                        popupWindow!!.dismiss()

                        val cachekey = GoodsManageLocator.getGoodsManage().getResCachePath(
                            SearchLauncher.particleType
                        )
                        GoodsManageLocator.getGoodsManage()
                            .removeFromCommonResList(
                                cachekey, citem.item.item.resId
                            ) { citem.itemListener?.removeItem(citem) }

                        var res = item.item.item
                        if (FileUtils.isReadableFile(res.dataUri)) {
                            // a state file inside the particle dir: delete its whole folder
                            if (FileUtils.getFileNameFromPath(res.dataUri) == ParticleSystemBuilder.getStateFileName()
                                && res.dataUri.contains(FileUtils.getParticleDir())
                            ) {
                                // For a state file at particleDir/x/stateFile, the folder
                                // particleDir/x is deleted along with everything inside it.
                                val particleRootDir = FileUtils.getParentDirPath(res.dataUri)
                                AppLogger.error(
                                    ParticleLog.tag(),
                                    "delete particle dir:" + particleRootDir
                                )
                                FileUtils.deleteDirPath(particleRootDir, true)
                            } else {
                                // Any other readable file is deleted on its own, and its folder is
                                // kept.
                                FileUtils.deleteFile(res.dataUri)
                                AppLogger.error(
                                    ParticleLog.tag(),
                                    "delete particle file:" + res.dataUri
                                )
                            }
                        }
                    }

                    // Import recompresses the resource and then opens the publish flow, through
                    // shareOrImport.
                    layout.findViewById<TextView>(R.id.textView276)
                        .setOnClickListener(DebouncedClickListener { v1: View? ->
                            popupWindow!!.dismiss()
                            ThreadPools.postOnMain(Runnable {
                                shareOrImport(
                                    (item).item.item
                                )
                            })
                        })

                    // Share packs the particle and passes the packed file to the system share
                    // sheet, through shareParticle.
                    layout.findViewById<TextView>(R.id.textView277)
                        .setOnClickListener(DebouncedClickListener { v1: View? ->
                            popupWindow!!.dismiss()
                            ThreadPools.postOnMain(Runnable {
                                this@ParticleResFragment.shareParticle(
                                    (item).item.item
                                )
                            })
                        })
                }
            }
        }

    /**
     * Loads one page, set by from and requestCount, from the source the category picks. onFinish
     * is always called on the main thread, and onError is passed only to the two server-backed
     * branches. A category that matches no branch returns without calling either callback.
     */
    override fun fetchPage(
        forcerefresh: Boolean,
        from: Int,
        requestCount: Int,
        onFinish: ActionCallback<List<ResourceItemBase<AECommonResource>>>,
        onError: ActionCallback<TYJsonStatusRes>
    ) {
        // Local list: reads the whole stored list under the type name (0 to Int.MAX_VALUE), prunes
        // missing files, and then pages the result here. Each row's item has finish() called and
        // is set to preview-only.
        if (category === ResourceUtils.getStateNone()) {
            val cachekey =
                GoodsManageLocator.getGoodsManage()
                    .getResTypeName(SearchLauncher.particleType)
            GoodsManageLocator.getGoodsManage()
                .loadCommonResByKey(cachekey, 0, Int.MAX_VALUE) { items: List<AECommonResource>? ->
                ThreadPools.submitNonNetwork(
                    Runnable {
                        // The loader must deliver a non-null list, because a null here throws on
                        // the worker thread.
                        val aliveList = filterExistingResources(items!!, cachekey)

                        // Paging runs after filtering, so from indexes the surviving list and not
                        // the stored one.
                        val result =
                            wrapItems(
                                ResListUtils.subList(
                                    aliveList,
                                    from,
                                    requestCount
                                )
                            )
                        for (citem in result) {
                            citem.item.finish()
                            citem.setPreviewOnly(true)
                            applySelectionState(citem)
                        }

                        ThreadPools.postOnMain(Runnable {
                            onFinish.doAction(
                                result
                            )
                        })
                    })
            }
        } else if (category === ResourceUtils.getStateDownloaded()) {
            // Downloaded list: same flow as the local list but keyed by the cache path. Rows here
            // are not preview-only, and the callback stops early once the fragment has no context
            // or is detached.
            val cachekey =
                GoodsManageLocator.getGoodsManage()
                    .getResCachePath(SearchLauncher.particleType)
            GoodsManageLocator.getGoodsManage()
                .loadCommonResByKey(cachekey, 0, Int.MAX_VALUE) BiConsumer@{ items: List<AECommonResource>? ->
                    if (getContext() == null || this.isDetached()) {
                        return@BiConsumer
                    }
                ThreadPools.submitNonNetwork(
                    Runnable {
                        val aliveList: List<AECommonResource> = filterExistingResources(
                            items!!,
                            cachekey
                        )

                        val result =
                            wrapItems(
                                ResListUtils.subList(
                                    aliveList,
                                    from,
                                    requestCount
                                )
                            )
                        for (citem in result) {
                            citem.item.finish()
                            citem.setPreviewOnly(false)
                            applySelectionState(citem)
                        }

                        ThreadPools.postOnMain(Runnable {
                            onFinish.doAction(
                                result
                            )
                        })
                    })
            }
        } else if (category === ResourceUtils.getStatePaused()) {
            // Purchased items come from the server one page at a time, so the whole reply is
            // wrapped with no local paging. Each row's item is reset rather than finished.
            GoodsManageLocator.getGoodsManage()
                .loadPurchasedRes(
                    forcerefresh,
                    SearchLauncher.particleType,
                    from,
                    requestCount,
                    { items: List<AECommonResource>? ->
                        ThreadPools.submitNonNetwork(
                            Runnable {
                                val result: MutableList<CommonResourceItem2> =
                                    wrapItems(items!!)
                                for (citem in result) {
                                    citem.item.reset()
                                    citem.setPreviewOnly(true)
                                    applySelectionState(citem)
                                }
                                ThreadPools.postOnMain(Runnable {
                                    onFinish.doAction(
                                        result
                                    )
                                })
                            })
                    }, onError
                )
        } else if (category === ResourceUtils.getStateFailed()) {
            // Server list by type, handled the same way as the purchased branch.
            GoodsManageLocator.getGoodsManage()
                .loadResListByType(
                    SearchLauncher.particleType,
                    forcerefresh,
                    from,
                    requestCount,
                    { items: List<AECommonResource>? ->
                        ThreadPools.submitNonNetwork(
                            Runnable {
                                val result =
                                    wrapItems(items!!)
                                for (citem in result) {
                                    citem.item.reset()
                                    citem.setPreviewOnly(true)
                                    applySelectionState(citem)
                                }

                                ThreadPools.postOnMain(Runnable {
                                    onFinish.doAction(
                                        result
                                    )
                                })
                            })
                    }, onError
                )
        } else if (category === ResourceUtils.getStateDownloading()) {
            // first load: scan the bundled particle files off the main thread, then cache them
            if (cachedResources.size < 1) {
                ThreadPools.submitNonNetwork(Runnable {
                    val cachedList =
                        scanParticleFiles()

                    ThreadPools.postOnMain(Runnable {
                        // The cache is cleared before it is refilled, so if two first loads
                        // overlap, the last scan to finish replaces the earlier one instead of
                        // adding duplicate entries.
                        this.cachedResources.clear()
                        cachedResources.addAll(cachedList)

                        // On the first load, wrapping and marking run on the main thread inside
                        // this posted block.
                        if (this.cachedResources.size > 0) {
                            val result =
                                wrapItems(
                                    ResListUtils.subList(
                                        this.cachedResources, from,
                                        requestCount
                                    )
                                )
                            for (citem in result) {
                                citem.item.finish()
                                citem.setPreviewOnly(true)
                                applySelectionState(citem)
                            }

                            ThreadPools.postOnMain(Runnable {
                                onFinish.doAction(
                                    result
                                )
                            })
                        } else {
                            // When no asset parses, an empty scratch list is still delivered so
                            // the caller gets its finish call.
                            ThreadPools.postOnMain(Runnable {
                                onFinish.doAction(
                                    ListUtils.getScratchList()
                                )
                            }
                            )
                        }
                    })
                })
            } else if (cachedResources.size > 0) {
                // Later pages read from the cached list on the calling thread and post only the
                // onFinish call.
                val list =
                    wrapItems(
                        ResListUtils.subList(
                            this.cachedResources, from,
                            requestCount
                        )
                    )
                for (item in list) {
                    item.item.finish()
                    item.setPreviewOnly(true)
                    applySelectionState(item)
                }
                ThreadPools.postOnMain(Runnable { onFinish.doAction(list) })
            }
        }
    }

    /**
     * Marks the row when its resId equals lastSelectModelPath.w() and unmarks it in every other
     * case, so a row never keeps an earlier mark.
     */
    fun applySelectionState(item: CommonResourceItem2) {
        if (item.item.item.resId == lastSelectModelPath.w()) {
            item.setSelected5(true)
        } else {
            item.setSelected5(false)
        }
    }

    /**
     * The resId is passed to lastSelectModelPath.A before any branch runs. Downloaded and bundled
     * rows are marked and sent to onSelect at once. Rows whose dataUri passes
     * HttpManage.isLocalFile go through the download or buy path, and all other rows go straight
     * to onSelect.
     */
    fun onItemAction(item: CommonResourceItem2) {
        val path = item.item.item.dataUri

        lastSelectModelPath.A(item.item.item.resId)

        if (this.category === ResourceUtils.getStateDownloaded()
            || this.category === ResourceUtils.getStateDownloading()
        ) {
            item.setSelected5(true)
            if (onSelect != null) {
                onSelect?.doAction(item.item.item)
            }
        } else if (HttpManage.isLocalFile(path)) {
            // The upgrade toast is only a warning, and the flow continues whatever minVersion is.
            if (item.item.item.minVersion < kParticleMinV) {
                ToastUtils.showShortToast(context, R.string.need_to_upgrade_app)
            }

            // Items that are purchased or the user's own request a decode password and are then
            // downloaded. All other items open the buy dialog.
            if (item.isPurchased() || item.item.item.isMyItem) {
                // The first callback is empty. The second receives the password reply and passes
                // it to handleDecodePassword.
                GoodsManageLocator.getGoodsManage()
                    .downloadRes(
                        item.item.item.resId,
                        item.item.item.resType,
                        false,
                        { },
                        ActionCallback { obj: MyHttpReturnValue<String> ->
                            this.handleDecodePassword(item, obj)
                        })
            } else {
                // When the buy dialog's callback runs, onCopyDone passes the resource to onSelect.
                CommonResourceHelper.showBuyDialog(
                    this.fragContainerId, requireContext(),
                    item.item.item, requireActivity().getSupportFragmentManager()
                ) { v: String -> this.onCopyDone(item, v) }
            }
        } else {
            if (onSelect != null) {
                onSelect?.doAction(item.item.item)
            }
        }
    }

    /**
     * Does nothing once the fragment is detached or has no context. A failed or empty password
     * reply is logged and shown as a toast, and no download starts.
     */
    private fun handleDecodePassword(item: CommonResourceItem2, json: MyHttpReturnValue<String>) {
        if (this.isDetached() || this.context == null) {
            return
        }
        if (!json.isOk || TextUtils.isEmpty(json.value)) {
            AppLogger.error(ParticleLog.tag(), "failed to find decode pwd:" + json)
            ToastUtils.showShortToast(this.requireContext(), json.toString())
            return
        }

        // The password in json.value is passed to the download. DownloadProgressCallback updates
        // the row's progress bar, and onDecodeDone passes the resource to onSelect in the final
        // callback.
        CommonResourceHelper.downloadResource(
            item.item.item, json.value,
            requireContext(), false, DownloadProgressCallback(item)
        ) { v: String -> this.onDecodeDone(item, v) }
    }

    /**
     * v is ignored, and only the resource goes to onSelect.
     */
    private fun onDecodeDone(item: CommonResourceItem2, v: String) {
        if (onSelect != null) {
            onSelect?.doAction(item.item.item)
        }
    }

    protected fun onCopyDone(item: CommonResourceItem2, v: String) {
        if (onSelect != null) {
            onSelect?.doAction(item.item.item)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // selectedPath starts from lastSelectModelPath.w() once the base view exists. The callback
        // given to lastSelectModelPath.a then writes its second argument into selectedPath, whose
        // setter re-marks the rows.
        val view = super.onCreateView(inflater, container, savedInstanceState)
        selectedPath = lastSelectModelPath.w()
        lastSelectModelPath.a(object : ResultCallback<String?, String?> {
            override fun onResult(old: String?, v: String?) {
                selectedPath = v
            }
        })
        return view
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Recompresses the resource using the password from RustNatives.getZipPassword. The resource
     * passed to onPassReady then goes to downloadAndImport.
     */
    fun shareOrImport(old: AECommonResource) {
        val onPassReady: ActionCallback<AECommonResource> =
            ActionCallback { p: AECommonResource ->
                downloadAndImport(p)
            }
        CommonResourceHelper.recompressAsync(
            old,
            RustNatives.getZipPassword(), onPassReady
        )
    }

    /**
     * Builds an upload task in the particle upload folder and opens the publish info sheet, which
     * gets its categories from ActionRegistrar. The first HideListener does nothing. The second
     * adds the task to the local resources and opens the my-works tab for particles.
     */
    private fun downloadAndImport(p: AECommonResource) {
        // set min version before
        p.minVersion = kParticleMinV
        val dir = FileUtils.getUploadResDir(SearchLauncher.particleType)
        val task = ResourceUploadTask(MakerHub.getActiveActivity(), p, dir)
        AppLogger.error(ParticleLog.tag(), "item:" + p.dataUri + " crc2:" + p.dataCrc32)

        PublishInfoUtils.showPublishInfoWithFetch(
            this.fragContainerId,
            requireActivity(), 0.8f,
            task,
            HideListener {
            },
            ActionRegistrar(),
            HideListener {
                GoodsManageLocator.getGoodsManage().addLocalRes(task)
                // to my items
                ResourceTabFactory.createMyWorksTab(
                    this.fragContainerId,
                    requireActivity(), SearchLauncher.particleType
                )
            }
        )
    }


    /**
     * Removes the resource from the local type list and removes its row in the callback. The file
     * on disk is left in place.
     */
    private fun deleteLocalResource(
        resource: AECommonResource,
        itemInList: CommonResourceItem2
    ) {
        GoodsManageLocator.getGoodsManage()
            .removeFromCommonResList(
                GoodsManageLocator.getGoodsManage()
                    .getResTypeName(SearchLauncher.particleType), resource.resId
            ) { itemInList.itemListener?.removeItem(itemInList) }
    }

    /**
     * When dispatched, loads the category tree for the particle type and passes it to the given
     * action.
     */
    private class ActionRegistrar : ActionDispatcher<List<CatagoryItem>> {
        override fun dispatch(action: ActionCallback<List<CatagoryItem>>) {
            GoodsManageLocator.getGoodsManage()
                .loadCategoryTree(SearchLauncher.particleType, action)
        }
    }

    /**
     * Maps download events onto the row. The progress bar shows on begin and hides on finish or
     * error.
     */
    private class DownloadProgressCallback(private val item: CommonResourceItem2) : DownloadListener {
        override fun onError(s: String) {
            item.setProgressVisible(false)
        }

        override fun onBegin() {
            item.setProgressVisible(true)
        }

        override fun onFinish() {
            item.setProgressVisible(false)
        }

        override fun onProgress(curr: Long, total: Long) {
            // 100 * curr is computed in Long before the division, so large files do not overflow.
            // Integer division rounds down: 512 of 2048 gives 25, and 2047 of 2048 gives 99.
            item.setProgress(((100 * curr) / total).toInt())
        }
    }


    /**
     * A missing file is logged, shown as a not-found toast, and ends the call. Otherwise packToUrl
     * builds a shareable file. A null or empty result is logged and shown with the same not-found
     * toast.
     */
    fun shareParticle(item: AECommonResource) {
        val path = item.dataUri
        if (!FileUtils.isReadableFile(path)) {
            AppLogger.error(ParticleLog.tag(), "particle filepath:" + path + " not exist")
            ToastUtils.showShortToast(getContext(), R.string.file_not_exist)
            return
        }
        val shareDZPath = ParticleSystemBuilder.packToUrl(item)
        if (shareDZPath != null && shareDZPath.length >= 1) {
            // The file goes to FileProviderUtils with the wildcard MIME type and an empty last
            // argument.
            FileProviderUtils.shareFile(context, File(shareDZPath), "*/*", "")
        } else {
            AppLogger.error(ParticleLog.tag(), "Failed to compress to share,$path")
            ToastUtils.showShortToast(getContext(), R.string.file_not_exist)
        }
    }
}

/*
 * Shows a pageable list of 3D model rows for one picker category and keeps one row marked as the
 * current selection. fetchPage wraps the callbacks, and loadPage picks a source by category: a
 * stored resource list read by key, that list plus a scan of the model folder, the store's
 * purchased or per-type lists, or the bundled assets. Rows are built on a worker thread by
 * createModelItems and then delivered on the main thread. The selection lives in an observable
 * shared with the caller. onCreateView subscribes to it and setSelectedPath moves the mark, while
 * updateSelection marks new rows as they are built. onDestroyView releases the subscription and
 * any back-stack listener opened by the add button.
 */
package app.modelpicker

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import app.async.HideListener
import app.callback.ActionCallback
import callback.ResultCallback
import com.airbnb.lottie.model.SubscriptionHandle
import com.airbnb.lottie.model.ObservableProperty
import com.elrirel.R
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils
import app.util2.AppLogger
import app.util2.Md5Utils
import app.util2.ThreadPools
import app.resource2.CommonResourceHelper
import app.resource2.IListOperation
import app.resource2.ResourceItemBase
import download.DownloadListener as DownloadListenerBase
import app.goods.GoodsManageLocator
import java.io.File
import layout.ae.goods.data.AECommonResource
import layout.ui.resselector.ModelFilePicker
import app.model3d.addModelFragment
import app.model3d.Model3DUtils
import app.login.ResListUtils
import app.ae.audioselect.AbstractRecordListFragment
import app.ae.audioselect.CommonResourceItem
import app.ae.audioselect.CommonResourceItem2
import app.ae.audioselect.ResourceUtils
import app.dialog3.SearchLauncher
import analytics.AppSetting
import app.ui.ToastUtils

/**
 * cata goes to the base as the category that every branch below compares against.
 * lastSelectModelPath is the selection holder: click handling writes to it, and the subscription
 * made in onCreateView reacts to it.
 */
class ModelPickerFragment(cata: Int, fragContainerId: Int, lastSelectModelPath: ObservableProperty<String>, onSelect: ActionCallback<AECommonResource>) :
    AbstractRecordListFragment(fragContainerId, cata, onSelect) {
    /**
     * The add button is wired only for the getStateCancelled category and only when
     * Model3DUtils.isNotGPlay accepts the store flag; in every other case the button keeps its
     * layout visibility.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        if (category == ResourceUtils.getStateCancelled() && Model3DUtils.isNotGPlay(AppSetting.isGooglePlay())) {
            with(binding) {
                addButton.visibility = View.VISIBLE
                addButton.setOnClickListener { onClickWICard(it) }
            }
        }
        // This stores the current value in selectedPath before any rows exist, so the first change
        // event has an old path to unmark.
        setSelectedPath(lastSelectedPath.w())
        // The handle is kept so that onDestroyView can release it; a re-created view subscribes
        // again instead of stacking callbacks.
        prefSubscription = lastSelectedPath.a(object: ResultCallback<String, String> {
            override fun onResult(key: String?, data: String) {
                setSelectedPath(data)
            }
        })
        return view
    }

    override fun getItemLayout(): Int = R.layout.res_editor_common_imageitem

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var prefSubscription: SubscriptionHandle?=null
    /**
     * Non-null while an add-model fragment opened by onClickWICard is being watched. Invoking it
     * unregisters the back-stack listener, and while it is set a second fragment cannot be opened.
     */
    private var dismissCallback: (()->Unit)? = null
    /**
     * Holds the selection last applied to the rows; setSelectedPath uses it to skip repeated
     * values and to find the row to unmark.
     */
    private var selectedPath: String? = null
    private var lastSelectedPath: ObservableProperty<String> = lastSelectModelPath

    /**
     * Holds the bundled models after the first load for the getStateDownloading category, so later
     * pages slice this list instead of reading the assets again; it is only written on the main
     * thread.
     */
    private val assetModels = ArrayList<AECommonResource>()

    /**
     * Used both as scratch space for the disk scan and as its lock; callers receive a copy, so the
     * next clear does not affect lists already returned.
     */
    private val diskModels = ArrayList<AECommonResource>()

    /**
     * Changes the resources in place: a missing resId is filled from the data file and a missing
     * type becomes model3dType, so the resId matching in selection and removal has a key. The hide
     * action chosen per category removes the entry from the same stored list that loadPage reads
     * for that category. Categories without a branch get no hide action.
     */
    fun createModelItems(ctx: Context, resList: List<AECommonResource>): MutableList<CommonResourceItem2> {
        val retList = ArrayList<CommonResourceItem2>(resList.size)
        for(res in resList) {
            if (TextUtils.isEmpty(res.resId)) {
                res.resId = Md5Utils.fileMd5ForPath(res.dataUri, true)
            }
            if (TextUtils.isEmpty(res.resType)) {
                res.resType = SearchLauncher.model3dType
            }
            val resItem = CommonResourceItem(res)
            val item2 = CommonResourceItem2(ctx, resItem)
            item2.setOnTapAction {
                    item ->
                onItemClick(item!!)
            }
            // The cast assumes the base fragment implements IListOperation; removeItem is only
            // called after the store has finished removing the entry.
            item2.itemListener = this as IListOperation<ResourceItemBase<AECommonResource>>
            if (ResourceUtils.getStateNone() == category) {
                // getStateNone removes from the list named by getResTypeName. The row disappears
                // only in the store's completion callback, not at once.
                item2.actionListener = HideListener {
                    val key = GoodsManageLocator.getGoodsManage().getResTypeName(SearchLauncher.model3dType)
                    GoodsManageLocator.getGoodsManage().removeFromCommonResList(key, res.resId,  {
                        val cb = item2.itemListener
                        cb?.removeItem(item2)
                    })
                }
            } else if (ResourceUtils.getStateDownloaded() == category) {
                // getStateDownloaded also deletes the local file on a worker thread when it
                // exists. The deletion and the list removal run independently, and the row goes
                // away when the list removal completes.
                item2.actionListener = HideListener {
                    val dataUri = res.dataUri
                    if (FileUtils.exists(dataUri)) {
                        ThreadPools.postOnWorker {
                            FileUtils.deleteFile(dataUri)
                        }
                    }
                    val key = GoodsManageLocator.getGoodsManage().getResCachePath(SearchLauncher.model3dType)
                    GoodsManageLocator.getGoodsManage().removeFromCommonResList(key, res.resId, {
                        val cb = item2.itemListener
                        cb?.removeItem(item2)
                    })
                }
            } else if (ResourceUtils.getStateCancelled() == category) {
                // getStateCancelled uses commonResListName, the same key loadPage reads for this
                // category.
                item2.actionListener = HideListener {
                    val key = Model3DUtils.commonResListName()
                    GoodsManageLocator.getGoodsManage().removeFromCommonResList(key, res.resId,  {
                        val cb = item2.itemListener
                        cb?.removeItem(item2)
                    })
                }
            }
            retList.add(item2)
        }
        return retList
    }

    /**
     * Returns the dp_100 dimension converted to pixels, with the fraction truncated.
     */
    override fun getExtraFlag(): Int {
        return requireContext().resources.getDimension(R.dimen.dp_100).toInt()
    }

    /**
     * The hint flashes only when the tab becomes selected, and only for the getStateDownloaded and
     * getStateNone categories.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        if (selected && (category == ResourceUtils.getStateDownloaded() || category == ResourceUtils.getStateNone())) {
            flashHint()
        }
    }

    /**
     * Returns the entries that are kept, despite the name. HTTP URLs and asset paths are kept
     * without any check. A local path missing on disk is dropped and also removed from the stored
     * list under key, so it does not come back on the next load. Entries with a null resId are
     * neither kept nor removed. For example, an HTTP entry, an asset entry and a deleted local
     * file give a result of the first two, and the third is removed from the store.
     */
    fun removeUnExistFile(data: List<AECommonResource>, key: String): List<AECommonResource> {
        val unExistData = ArrayList<AECommonResource>(data.size)
        for (resource in data) {
            if(resource.resId == null) {
                continue
            }
            if (!HttpManage.isHttpUrl(resource.dataUri) && !FileUtils.isAssetPath(resource.dataUri) && !FileUtils.exists(resource.dataUri)) {
                // Nothing waits for this removal; the filtered result is returned whether or not
                // it has finished.
                GoodsManageLocator.getGoodsManage().removeFromCommonResList(key, resource.resId)
                AppLogger.error(ModelResourceHelper.getLabel(),"file not exist:${resource.dataUri},so remove it from cache:$key")
            } else {
                unExistData.add(resource)
            }
        }
        return unExistData
    }

    @JvmOverloads
    fun loadFilesFromDisk(from: Int, count: Int): List<AECommonResource> {
        if(count<=0) {
            return emptyList()
        }
        return synchronized(diskModels) {
            diskModels.clear()
            val files = FileUtils.listTopFiles(FileUtils.getModelDir()).filter {
                return@filter ModelFilePicker.getModelExtensions().contains(FileUtils.getExtension(it))
            }
            // newest files first
            val pathTimes = files.map {
                Pair(it, File(it).lastModified())
            }.sortedWith(TimeDescComparator()).map {
                it.first
            }
            // The page is cut from the sorted paths, so the offset counts from the newest file.
            val allRes = ResListUtils.subList(pathTimes, from, count)
            for (file in allRes) {
                diskModels.add(ModelFilePicker.toCommonResource(file!!))
            }
            ArrayList(diskModels)
        }
    }

    /**
     * Pages over a combined list: resList first, then the disk files. Whatever resList cannot fill
     * is taken from the disk scan, starting at from minus resList.size, clamped at zero. With 5
     * stored entries, from 3 and count 4, if the slice holds entries 3 and 4, two disk files are
     * added from disk offset 0. With from 8, the stored slice is empty and the disk files start at
     * offset 3.
     */
    fun loadLocalModels(resList: List<AECommonResource>, from: Int, count: Int): List<AECommonResource> {
        var allRes = ResListUtils.subList(resList, from, count)
        val leftCount: Int = count - allRes.size
        if(leftCount>0) {
            val leftModels = loadFilesFromDisk(maxOf(from-resList.size, 0), leftCount)
            allRes.addAll(leftModels)
        }
        return allRes
    }

    /**
     * The custom cylinder entry is always first, so the result is never empty. Each file under the
     * "models" asset folder is imported into the model resource directory. An asset that fails to
     * import is logged and skipped, and the rest continue.
     */
    fun loadAssetModels(context: Context): ArrayList<AECommonResource> {
        val files = ArrayList<String>()
        FileUtils.listAssetFiles("models", context, files)
        val resList = ArrayList<AECommonResource>(files.size)
        resList.add(createCustomResource(context))
        if (files.size > 0) {
            val imageDir = FileUtils.getResourceDir(SearchLauncher.model3dType)
            for (file in files) {
                try {
                    val assetPath = FileUtils.toAssetPath(file)
                    // The destination keeps the asset's own file name.
                    val destFile = FileUtils.joinPath(imageDir, FileUtils.getFileName(file), false)
                    val res: AECommonResource =
                        ModelResourceHelper.importModel(assetPath!!, destFile!!)
                    resList.add(res)
                } catch (e: Exception) {
                    AppLogger.error(ModelResourceHelper.getLabel(),"failed to parse model assert:" + file)
                }
            }
        }
        return resList
    }

    /**
     * Builds a fixed entry with resId "cylinder" and a localized title. Because resId is already
     * set, createModelItems does not derive an id for it.
     */
    fun createCustomResource(context: Context): AECommonResource {
        val ret = AECommonResource()
        ret.resType = SearchLauncher.model3dType
        ret.resId = "cylinder"
        val title = context.getString(R.string.customcylinder)
        ret.title = title
        return ret
    }

    /**
     * Both wrapped callbacks hop to the main thread and share one finished flag. Only the first of
     * them to run delivers anything; the later one is ignored. Results that arrive after the view
     * was replaced or the fragment was removed become an empty list, so the base's paging still
     * completes.
     */
    override fun fetchPage(
        forcerefresh: Boolean,
        from: Int,
        requestCount: Int,
        onFinish: ActionCallback<List<ResourceItemBase<AECommonResource>>>,
        onError: ActionCallback<TYJsonStatusRes>
    ) {
        // The watchdog is tagged with the category, the page offset and this instance's identity
        // hash. loadPage marks its progress with setStage, and delivery closes it with
        // finishStage.
        val watchdog = RequestWatchdog(category, from, System.identityHashCode(this))
        val context: Context? = getContext()
        val targetView: View? = getView()
        if (context != null && targetView != null) {
            // deliver at most once, and only to the view that started the request
            var finished = false
            // finished is only read and written inside main-thread posts, so it needs no lock.
            val finishAction = ActionCallback<List<ResourceItemBase<AECommonResource>>> { status ->
                ThreadPools.postOnMain label@{
                    if (finished) {
                        return@label
                    }
                    finished = true
                    val currentView = getView() === targetView && isAdded
                    watchdog.finishStage("deliver rows=${status.size} currentView=$currentView")
                    // Rows built for an earlier view are replaced by an empty list so they never
                    // reach a newer adapter.
                    onFinish.doAction(if (currentView) status else emptyList())
                }
            }
            val errAction = ActionCallback<TYJsonStatusRes> { status ->
                ThreadPools.postOnMain label@{
                    if (finished) {
                        return@label
                    }
                    finished = true
                    watchdog.finishStage("error currentView=${getView() === targetView && isAdded}")
                    // A late error is also turned into an empty result rather than surfacing on a
                    // view that did not ask for it.
                    if (getView() === targetView && isAdded) {
                        onError.doAction(status)
                    } else {
                        onFinish.doAction(emptyList())
                    }
                }
            }
            // Exceptions thrown synchronously by loadPage go through errAction too, so they obey
            // the same once-only rule.
            try {
                loadPage(context, forcerefresh, from, requestCount, finishAction, errAction, watchdog)
            } catch (e: Exception) {
                reportError(e, errAction)
            }
            return
        }
        // Without a context or view there is nothing to build rows for, so the request completes
        // at once with no rows.
        watchdog.finishStage("no_view")
        onFinish.doAction(emptyList())
    }

    /**
     * Each category reads its own source. Rows are built off the main thread through
     * runWorkSafely, their state is set, and onFinish is posted to the main thread. The first
     * three branches load the whole stored list and page it locally, while the getStatePaused and
     * getStateFailed branches leave paging to the store.
     */
    fun loadPage(
        context: Context,
        forcerefresh: Boolean,
        from: Int,
        requestCount: Int,
        onFinish: ActionCallback<List<ResourceItemBase<AECommonResource>>>,
        onError: ActionCallback<TYJsonStatusRes>,
        watchdog: RequestWatchdog
    ) {
        if (category == ResourceUtils.getStateNone()) {
            val key: String = GoodsManageLocator.getGoodsManage().getResTypeName(SearchLauncher.model3dType)
            watchdog.setStage("cache_queued")
            // The whole list is loaded because filtering can drop entries, so offsets apply after
            // removal. With 10 entries of which 2 have missing files, from 0 and count 5 gives the
            // first five of the 8 that are kept.
            GoodsManageLocator.getGoodsManage().loadCommonResByKey(key, 0, Int.MAX_VALUE) { dlist ->
                watchdog.setStage("cache_received rows=${dlist.size}; worker_queued")
                runWorkSafely(onError) {
                    watchdog.setStage("validate_files")
                    val filesList = removeUnExistFile(dlist!!, key)
                    val allRes: List<AECommonResource> =
                        ResListUtils.subList(
                            filesList,
                            from,
                            requestCount
                        )
                    val array: MutableList<CommonResourceItem2> = createModelItems(context,
                        allRes
                    )
                    for (item in array) {
                        // The locally stored categories call finish on each row, while the
                        // store-backed categories further down call reset.
                        item.item.finish()
                        item.setShowLabel(true)
                        updateSelection(item)
                    }
                    ThreadPools.postOnMain {
                        onFinish.doAction(array)
                    }
                }
            }
            return
        }
        // The only category that also lists files from the model folder, through loadLocalModels;
        // its labels are hidden.
        if (category == ResourceUtils.getStateDownloaded()) {
            val key = GoodsManageLocator.getGoodsManage().getResCachePath(SearchLauncher.model3dType)
            watchdog.setStage("cache_queued")
            GoodsManageLocator.getGoodsManage().loadCommonResByKey(key, 0, Int.MAX_VALUE) { dlist ->
                watchdog.setStage("cache_received rows=${dlist.size}; worker_queued")
                runWorkSafely(onError) {
                    watchdog.setStage("validate_files")
                    val filesList = removeUnExistFile(dlist!!, key)
                    //only appear in this category
                    watchdog.setStage("scan_public_models")
                    val allRes: List<AECommonResource> =
                        loadLocalModels(filesList, from, requestCount)
                    watchdog.setStage("create_rows count=${allRes.size}")
                    val array: MutableList<CommonResourceItem2> = createModelItems(context,
                        allRes
                    )
                    for (item in array) {
                        item.item.finish()
                        item.setShowLabel(false)
                        updateSelection(item)
                    }
                    watchdog.setStage("ui_queued rows=${array.size}")
                    ThreadPools.postOnMain {
                        // Only the first page gets the import row at index 0, so that page holds
                        // one row more than requestCount. The row has an empty resource and was
                        // not built by createModelItems, so it has no tap or hide action; its
                        // import action opens reloadSelector.
                        if(from == 0) {
                            val customItem = CommonResourceItem(AECommonResource())
                            customItem.resource.resType = SearchLauncher.model3dType
                            val comResItem = CommonResourceItem2(context, customItem)
                            comResItem.setImportPending(true)
                            comResItem.setShowLabel(false)
                            comResItem.setOnImportAction {
                                reloadSelector()
                            }
                            array.add(0, comResItem)
                        }
                        onFinish.doAction(array)
                    }
                }
            }
            return
        }
        // Reads the commonResListName list, the same list the add button's fragment leads to
        // refreshing, and pages it after the missing-file filter.
        if (category == ResourceUtils.getStateCancelled()) {
            val key: String = Model3DUtils.commonResListName()
            watchdog.setStage("cache_queued")
            GoodsManageLocator.getGoodsManage().loadCommonResByKey(key, 0, Int.MAX_VALUE) { dlist ->
                watchdog.setStage("cache_received rows=${dlist.size}; worker_queued")
                runWorkSafely(onError) {
                    watchdog.setStage("validate_files")
                    val filesList = removeUnExistFile(dlist!!, key)
                    val array: MutableList<CommonResourceItem2> = createModelItems(context,
                        ResListUtils.subList(filesList, from, requestCount)
                    )
                    for (item in array) {
                        item.item.finish()
                        item.setShowLabel(true)
                        updateSelection(item)
                    }
                    ThreadPools.postOnMain {
                        onFinish.doAction(array)
                    }
                }
            }
            return
        }
        // forcerefresh and the paging arguments go to the store. A store error reaches onError
        // directly, without passing through runWorkSafely.
        if (category == ResourceUtils.getStatePaused()) {
            GoodsManageLocator.getGoodsManage().loadPurchasedRes(
                forcerefresh,
                SearchLauncher.model3dType,
                from,
                requestCount,
                { dlist ->
                    runWorkSafely(onError) {
                        val array: MutableList<CommonResourceItem2> =
                            createModelItems(context, dlist!!)
                        for (item in array) {
                            item.item.reset()
                            item.setShowLabel(true)
                            updateSelection(item)
                        }
                        ThreadPools.postOnMain {
                            finishAction@ onFinish.doAction(array)
                        }
                    }
                }, onError)
            return
        }
        // Same shape as the purchased branch, but reading the store's list for the model type.
        if (category == ResourceUtils.getStateFailed()) {
            GoodsManageLocator.getGoodsManage().loadResListByType(
                SearchLauncher.model3dType,
                forcerefresh,
                from,
                requestCount,
                { dlist ->
                    runWorkSafely(onError) {
                        val array: MutableList<CommonResourceItem2> = createModelItems(context,
                            dlist!!
                        )
                        for (item in array) {
                            item.item.reset()
                            item.setShowLabel(true)
                            updateSelection(item)
                        }
                        ThreadPools.postOnMain {
                            onFinish.doAction(array)
                        }
                    }
                }, onError)
            return
        }
        // The first call loads the assets on a worker and caches them on the main thread before
        // slicing. Later calls slice the cache and build rows on the calling thread. A call made
        // while the first load is still running also sees an empty cache and starts its own load,
        // and each load clears and refills the cache.
        if (category == ResourceUtils.getStateDownloading()) {
            if (assetModels.size < 1) {
                runWorkSafely(onError)  {
                    val resList: List<AECommonResource> = loadAssetModels(context)
                    if (resList.size > 0) {
                        //cache it
                        ThreadPools.postOnMain {
                            assetModels.clear()
                            assetModels.addAll(resList)
                            if (assetModels.size > 0) {
                                val modelList: List<AECommonResource> = ResListUtils.subList(assetModels, from, requestCount)
                                val items: MutableList<CommonResourceItem2> =
                                    createModelItems(
                                        context,
                                        modelList
                                    )
                                for (item in items) {
                                    item.item.finish()
                                    item.setShowLabel(true)
                                    updateSelection(item)
                                }
                                // This already runs on the main thread; posting again delivers
                                // after the current task ends.
                                ThreadPools.postOnMain {
                                    onFinish.doAction(items)
                                }
                            }
                        }
                    }
                }
            } else if (assetModels.size > 0) {
                val from1 = from
                val requestCount1 = requestCount
                val modelList = ResListUtils.subList(assetModels, from1, requestCount1)
                val items = createModelItems(context, modelList)
                for (item in items) {
                    item.item.finish()
                    item.setShowLabel(true)
                    updateSelection(item)
                }
                ThreadPools.postOnMain { onFinish.doAction(items) }
            }
        }
    }

    /**
     * Only exceptions thrown while work itself runs are caught. Code that work posts to the main
     * thread runs outside this try.
     */
    fun runWorkSafely(
        err: ActionCallback<TYJsonStatusRes>,
        work: () -> Unit
    ) {
        ThreadPools.postOnWorker {
            try {
                work()
            } catch (e: Exception) {
                reportError(e, err)
            }
        }
    }

    /**
     * onError is invoked on the calling thread. The message falls back to a fixed text when the
     * exception has none.
     */
    fun reportError(e: Exception, onError: ActionCallback<TYJsonStatusRes>) {
        AppLogger.exception(ModelResourceHelper.getLabel(), e)
        val status = TYJsonStatusRes()
        status.setFail()
        status.statusdesc = if (e.message != null) e.message else "Failed to load 3D models"
        onError.doAction(status)
    }

    /**
     * Compares the row's resId with lastSelectedPath.w() rather than with selectedPath. It runs
     * while rows are being built, before they are delivered.
     */
    fun updateSelection(item: CommonResourceItem2) {
        if ((item.item.resource as AECommonResource).resId == lastSelectedPath.w()) {
            item.setSelected5(true)
        } else {
            item.setSelected5(false)
        }
    }

    /**
     * A repeated value does nothing. Otherwise rows matching the old path are unmarked and rows
     * matching the new path are marked; a null value only clears. For example, going from "a" to
     * "b" unmarks row a and marks row b.
     */
    fun setSelectedPath(modelPath: String?) {
        if (modelPath == selectedPath) {
            return
        }
        val oldPath = selectedPath
        selectedPath = modelPath
        if (oldPath != null) {
            applyFilter {
                val res: AECommonResource = it.item.resource as AECommonResource
                if (res.resId == oldPath) {
                    // Only CommonResourceItem2 rows carry the mark; any other row type is skipped.
                    if (it is CommonResourceItem2) {
                        it.setSelected5(false)
                        return@applyFilter true
                    }
                }
                return@applyFilter false
            }
        }
        modelPath?.let {
            applyFilter {
                val res: AECommonResource = it.item.resource as AECommonResource
                if (res.resId == modelPath) {
                    if (it is CommonResourceItem2) {
                        it.setSelected5(true)
                        return@applyFilter true
                    }
                }
                return@applyFilter false
            }
        }
    }

    /**
     * The resId is written to the shared holder first. The getStateDownloaded and
     * getStateDownloading categories mark the row and select it directly. Other categories select
     * local URIs directly. For HTTP URIs, they download the model when it is purchased or the
     * user's own item, and otherwise show the buy dialog.
     */
    fun onItemClick(item: CommonResourceItem2) {
        val resource: AECommonResource = item.item.resource as AECommonResource
        val uri: String? = resource.dataUri
        lastSelectedPath.A((item.item.resource as AECommonResource).resId)
        if (category == ResourceUtils.getStateDownloaded() || category == ResourceUtils.getStateDownloading()) {
            item.setSelected5(true)
            onSelect?.doAction(item.item.resource)
        } else {
            if (HttpManage.isHttpUrl(uri)) {
                if (item.isPurchased() || (item.item.resource as AECommonResource).isMyItem) {
                    // The result is ignored once the fragment is detached or has no context. A
                    // non-empty string value starts the resource download with progress shown on
                    // the row, and onSelect fires only when that download completes. Any other
                    // result is logged and shown as a toast.
                    GoodsManageLocator.getGoodsManage().downloadRes(
                        resource.resId,
                        resource.resType, false,
                        {

                        }
                    ) { obj ->
                        if(isDetached || context == null) {
                            return@downloadRes
                        }
                        if (obj.isOk() && !TextUtils.isEmpty(obj.value as CharSequence?)) {
                            val filter: AECommonResource = item.item.resource as AECommonResource
                            CommonResourceHelper.downloadResource(
                                filter,
                                obj.value as String,
                                context!!,
                                false,
                                DownloadListener(item)
                            ) {
                                onSelect?.doAction(item.item.resource)
                            }
                        } else {
                            AppLogger.error(ModelResourceHelper.getLabel(),
                                "failed to find decode pwd:$obj")
                            ToastUtils.showShortToast(context!!, obj.toString())
                        }
                    }
                } else {
                    // onSelect fires only from the dialog's completion callback.
                    CommonResourceHelper.showBuyDialog(
                        fragContainerId,
                        context!!,
                        item.item.resource as AECommonResource,
                        activity!!.supportFragmentManager
                    ) {
                        onSelect?.doAction(item.item.resource)
                    }
                }
                return
            } else {
                onSelect?.doAction(item.item.resource)
            }
        }
    }

    /**
     * An empty choice does nothing. The first chosen file is converted on a worker thread. On the
     * main thread it is then added to the getResCachePath list, which refreshes this list on
     * completion, and to the getResTypeName list that the getStateNone category reads. Finally it
     * becomes the selection.
     */
    fun reloadSelector() {
        ModelFilePicker.showModelSelector(false, fragContainerId, activity!!) { t ->
            if(t.size < 1) {
                return@showModelSelector
            }
            ThreadPools.postOnWorker {
                val res = ModelFilePicker.toCommonResource(t!!.first().path)
                ThreadPools.postOnMain {
                    GoodsManageLocator.getGoodsManage().addCommonResToList(
                        GoodsManageLocator.getGoodsManage().getResCachePath(
                            SearchLauncher.model3dType
                        ), res
                    ) {
                        refreshList()
                    }
                    val key = GoodsManageLocator.getGoodsManage().getResTypeName(SearchLauncher.model3dType)
                    GoodsManageLocator.getGoodsManage().addCommonResToList(
                        key,
                        res
                    )
                    lastSelectedPath.A(res.resId)
                    onSelect?.doAction(res)
                }
            }
        }
    }

    /**
     * The back-stack listener and the subscription are released before super. Clearing the base's
     * loaded flag lets the next view load again.
     */
    override fun onDestroyView() {
        dismissCallback?.invoke()
        dismissCallback = null
        prefSubscription?.a()
        prefSubscription = null
        loaded = false
        super.onDestroyView()
    }

    /**
     * Does nothing while a previous fragment is still being watched, or when addModelFragment
     * returns null.
     */
    private fun onClickWICard(v: View?) {
          if (dismissCallback==null) {
              val supportFragmentManager = requireActivity().supportFragmentManager
              addModelFragment(fragContainerId, requireActivity())?.let {
                  // reload once the opened fragment has been removed
                  val listener = FragmentManager.OnBackStackChangedListener {
                      // it here is the fragment opened above, because the listener lambda takes no
                      // parameter. Once that fragment is gone, the listener removes itself and
                      // reloads the list.
                      if (!it.isAdded) {
                          dismissCallback?.invoke()
                          dismissCallback = null
                          refreshList()
                      }
                  }
                  dismissCallback = {
                      supportFragmentManager.removeOnBackStackChangedListener(listener)
                  }
                  supportFragmentManager.addOnBackStackChangedListener(listener)
                  return
              }
          }
    }

    /**
     * Orders by time, newest first: (a, 200) comes before (b, 100). Because sortedWith is stable,
     * equal times keep the listing order.
     */
    class TimeDescComparator : Comparator<Pair<String,Long>> {
        override fun compare(o1: Pair<String, Long>, o2: Pair<String, Long>): Int {
            return compareValues(o2.second, o1.second)
        }

    }

    /**
     * The progress bar is shown on begin and hidden on finish or error. The percentage is computed
     * in Long arithmetic before narrowing: current 512 of total 2048 gives 25.
     */
    class DownloadListener(private val item: CommonResourceItem2) : DownloadListenerBase {
        override fun onError(err: String?) {
            item.setProgressVisible(false)
        }

        override fun onBegin() {
            item.setProgressVisible(true)
        }

        override fun onFinish() {
            item.setProgressVisible(false)
        }

        override fun onProgress(current: Long, total: Long) {
            item.setProgress((100 * current / total).toInt())
        }

    }

    /**
     * For the getStateCancelled category, the list is read again each time the fragment becomes
     * visible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if(!hidden) {
            if(category == ResourceUtils.getStateCancelled()) {
                refreshList()
            }
        }
    }

}

/*
 * Lists audio-effect resources page by page from a cached common-resource store, filters them by
 * the current query, and hands the resource the user chooses to the onSelect callback. A resource
 * can also come from a local audio file picker, a video picker or a URL typed into a text field;
 * the last two go through startDownload and downloadAudio on a background pool before onSelect is
 * posted to the main thread. requestPage drives taskQueue, a PagedLoader whose tasks run on the
 * main thread through runTask; it calls loadPage, and onPageLoaded maps each AECommonResource into
 * a searchable TaggedTextList row. The created flag is set in onCreateView after setupViews and
 * cleared in onDestroyView, and it gates query changes and late page results. selectedItems
 * mirrors the loaded rows so they can be refreshed on reload or by unSelectAll.
 */
package app.ae.audioselect

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import app.album.ImagePicker
import com.elrirel.R
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.maker_entity.ItemIsStringOrVideo
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils
import app.async.HideListener
import app.callback.ActionCallback
import app.catalog.ListRefreshable
import app.ui.binding.LocalAudioEditorBinding
import app.ui.binding.StatusProgressBinding
import app.goods.GoodsManageLocator
import java.util.concurrent.CopyOnWriteArrayList
import layout.ae.goods.data.AECommonResource
import layout.ui.resselector.AudioFilePicker
import layout.ui.resselector.Mp3DataHandler
import layout.common.recycleview.MyLoadItemList
import app.apprentice.UserDataLayer
import analytics.MediaFrameCache
import app.select.PagedLoader
import app.recycler2.CommonViewHolder
import app.resource2.ResourceItemBase
import app.resource2.ResourceListItem2
import app.resource2.ResourceTypes
import app.resource2.TemplateStatusItem
import app.dialog3.SearchLauncher
import app.dialog3.TaggedTextList
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.Md5Utils
import app.util2.ThreadPools

/**
 * Implements ListRefreshable so the host can push search text through onQueryChanged; with the
 * no-argument constructor, fragmentId stays 0 and onSelect stays null, so every selection path
 * ends in a no-op.
 */
class AudioSelectFragment : Fragment, ListRefreshable {

    lateinit var binding: LocalAudioEditorBinding
    /**
     * Current search text; when it is empty, the filter in requestPage accepts every row.
     */
    var query = ""
    lateinit var loadItemList: MyLoadItemList<TaggedTextList<ResourceListItem2>>
    private var fragmentId: Int = 0
    /**
     * Every row delivered since the last first-page load; being copy-on-write, it can be iterated
     * while new pages are added.
     */
    val selectedItems = CopyOnWriteArrayList<TaggedTextList<ResourceListItem2>>()
    private var onSelect: ActionCallback<AECommonResource>? = null

    /**
     * Paging loader whose scheduled work is run by runTask, that is, posted to the main thread.
     */
    private val taskQueue = PagedLoader<TaggedTextList<ResourceListItem2>> { runTask(it) }
    /**
     * True only between onCreateView and onDestroyView; onQueryChanged and onPageLoaded check it
     * so they never touch a missing view.
     */
    private var created: Boolean = false

    constructor() {

    }

    constructor(fragmentId: Int, onSelect: ActionCallback<AECommonResource>) : this() {
        this.fragmentId = fragmentId
        this.onSelect = onSelect
    }

    private fun setupViews() {
        // The URL panel starts hidden until onShowUrlPanel reveals it.
        binding.actionContainer.visibility = View.GONE
        binding.linkContainer.setOnClickListener(::onShowUrlPanel)
        binding.videoContainer.setOnClickListener(::onHideUrlPanel)
        binding.localContainer.setOnClickListener(::onPickAudioClick)
        binding.textView146.setOnClickListener(::onPickVideoClick)
        binding.textView145.setOnClickListener(::onDownloadClick)

        // Builds the paged list on binding.list; its callback sends paging through taskQueue and
        // binds each row's click to onSelect.
        loadItemList = MyLoadItemList<TaggedTextList<ResourceListItem2>>(
            context!!, binding.list, R.layout.audio_res_item,
            0, true,
            object : MyLoadItemList.ItemCallback<TaggedTextList<ResourceListItem2>> {
                override fun requestPage(
                    forcerefresh: Boolean,
                    from: Int,
                    requestCount: Int,
                    onTaskListener: UserDataLayer.ResultCallback<MyHttpReturnValue<List<TaggedTextList<ResourceListItem2>>>>?
                ) {
                    // Captures the query at request time, so this page is filtered by that text
                    // even if query changes before results arrive.
                    val currentQuer = query
                    val queryUri = GoodsManageLocator.getGoodsManage()
                        .getResCachePath(SearchLauncher.audioEffectType)
                    // from == 0 marks a request for the first page.
                    taskQueue.load(
                        from == 0,
                        requestCount,
                        { start, count, onload, onError ->
                            loadPage(queryUri, start, count, onload, onError)
                        },
                        { currentQuer.isEmpty() || it.containsText(currentQuer) },
                        { b, list ->
                            // On a refresh, entries missing from the new list are unselected
                            if (b) {
                                // Example: previously tracked ids {a,b,c} and new ids {b,d}; a and
                                // c get onRefresh, then the tracked set becomes the new list.
                                val si = list.map { it.item.resId }.toHashSet()
                                val old =
                                    selectedItems.filter { si.contains(it.item.resId) == false }
                                for (t in old) {
                                    t.item.onRefresh()
                                }
                                selectedItems.clear()
                            }
                            // Without a refresh, pages accumulate, so selectedItems covers every
                            // row loaded so far.
                            selectedItems.addAll(list)
                        },
                        { list ->
                            val mr = MyHttpReturnValue<List<TaggedTextList<ResourceListItem2>>>()
                            // Wraps the filtered page in MyHttpReturnValue, the type
                            // MyLoadItemList's result callback takes.
                            mr.value = list
                            onTaskListener?.onSuccess(mr)
                        },
                        {

                        })
                }

                private fun loadPage(
                    queryUri: String,
                    from: Int,
                    requestCount: Int,
                    onload: (List<TaggedTextList<ResourceListItem2>>) -> Unit,
                    onError: (e: Exception) -> Unit
                ) {
                    // Fetches requestCount entries starting at from from the audio-effect cache
                    // path; the results go to onPageLoaded.
                    GoodsManageLocator.getGoodsManage().loadCommonResByKey(
                        queryUri,
                        from,
                        requestCount
                    ) {
                        onPageLoaded(it, onload)
                    }
                }

                private fun onPageLoaded(
                    myHttpReturnValue: List<AECommonResource>,
                    onLoad: (List<TaggedTextList<ResourceListItem2>>) -> Unit
                ) {
                    // Results that arrive after onDestroyView, or while detached, are dropped, so
                    // onload never runs and createListItem, which needs activity, is never
                    // reached.
                    if (isCreated()) {
                        if (this@AudioSelectFragment.activity != null) {
                            onLoad(myHttpReturnValue.map {
                                createListItem(it)
                            })
                        }
                    }

                }

                override fun bindItem(
                    holder: CommonViewHolder?,
                    accountRecord: TaggedTextList<ResourceListItem2>?,
                    position: Int
                ) {
                    // Reassigns clickAction on every bind, so a click always acts on the row bound
                    // last.
                    accountRecord!!.item.bindHolder(holder!!)
                    accountRecord.item.clickAction = ActionCallback {
                        handleClick(it)
                    }
                }

                private fun handleClick(it: ResourceListItem2) {
                    // The cast throws if the row's resource is not an AECommonResource; a null
                    // onSelect makes the click do nothing.
                    getOnSelect()?.doAction(it.item.resource as AECommonResource)
                }
            })
    }

    fun getOnSelect(): ActionCallback<AECommonResource>? {
        return onSelect
    }

    /**
     * Does nothing before the view exists or when the query is unchanged; a new query clears the
     * loaded rows and the loader state, so paging restarts under the new filter.
     */
    override fun onQueryChanged(curquer: String) {
        if (created == false) {
            return
        }
        if (query != curquer) {
            query = curquer
            taskQueue.reset()
            loadItemList.clear()
            loadItemList.finishLoading()
        }
    }

    /**
     * Reveals both actionContainer and the download container, and marks imageView651 selected.
     */
    fun onShowUrlPanel(v: View) {
        binding.actionContainer.visibility = View.VISIBLE
        setPanelShown(true)
        setImeShown(false)
    }

    /**
     * Hides the panel, which also hides the keyboard through setPanelShown, and then opens the
     * video picker.
     */
    fun onHideUrlPanel(v: View) {
        binding.actionContainer.visibility = View.GONE
        setPanelShown(false)
        pickVideo()
    }

    /**
     * Closes the URL panel and opens the audio file picker; the picked list goes to
     * onAudioListPicked.
     */
    fun onPickAudioClick(v: View?) {
        binding.actionContainer.visibility = View.GONE
        AudioFilePicker.showAudioSelector(
            fragmentId,
            activity!!,
            ActionCallback { list ->
                onAudioListPicked(this, list)
            }, true
        )
    }

    fun onPickVideoClick(v: View) {
        pickVideo()
    }

    /**
     * Picked videos go to onVideoPicked, which passes the first one's URL to startDownload.
     */
    fun pickVideo() {
        ImagePicker.openVideoPicker(
            fragmentId,
            activity!!,
            activity!!.getString(R.string.selectvideo),
            false,
            ActionCallback { videos ->
                onVideoPicked(this, videos)
            })
    }

    fun onDownloadClick(v: View) {
        downloadFromUrl()
    }

    /**
     * Wraps a resource as a list row and collects its searchable strings: the title, the
     * description, each tag, and the uploader's nickname when userInfo exists. Example: title
     * "Rain" with tags [calm] and no userInfo gives ["Rain", description, "calm"].
     */
    fun createListItem(item: AECommonResource): TaggedTextList<ResourceListItem2> {
        val listItem = ResourceListItem2(
            activity!!,
            fragmentId,
            TemplateStatusItem(item),
            ResourceTypes.catalog
        )
        // The item's action (its delete popup) removes it from the cached common resource list
        // and then from this list.
        listItem.actionListener = HideListener {
            ensureDownloaded(listItem, this)
        }
        // A long press passes the resource straight to onSelect, the same as a click.
        listItem.longPressListener = ActionCallback {
            notifySelectedResource(this, item, it)
        }
        // When the row binds its status view, that view's imageView is hidden.
        listItem.bindAction = ActionCallback { bind ->
            hideProgress(bind)
        }

        val tsSearches = java.util.ArrayList<String>()
        tsSearches.add(listItem.item.resource.title)
        tsSearches.add(listItem.item.resource.resDescription)
        if (listItem.item.resource.tags != null) {
            for (t in listItem.item.resource.tags!!) {
                tsSearches.add(t.tag)
            }
        }
        if (listItem.item.resource.userInfo != null) {
            tsSearches.add(listItem.item.resource.userInfo!!.nickName)
        }
        return TaggedTextList(tsSearches, listItem)
    }

    fun isCreated(): Boolean {
        return created
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * setupViews must run after binding is inflated and before created is set, because page
     * results check created.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        binding = LocalAudioEditorBinding.inflate(inflater, container, false)
        setupViews()
        created = true
        return binding.root
    }


    override fun onDestroyView() {
        // Clearing created first makes any page results still in flight get dropped; reset
        // discards the loader's state.
        created = false
        taskQueue.reset()
        super.onDestroyView()
    }

    companion object {


        /**
         * Posts every loader task to the main thread, where the list is updated.
         */
        private fun runTask(
            function0: Function0<Unit>
        ) {
            ThreadPools.postOnMain({
                function0.invoke()
            })
        }


        /**
         * Runs on the non-network pool: builds a resource from the first picked file only,
         * computes resId with Md5Utils, then posts onSelect on the main thread.
         */
        private fun buildAudioResource(
            list: List<*>,
            f: AudioSelectFragment
        ) {
            val resource = AECommonResource()
            val ut = list!!.first() as Mp3DataHandler.AudioUIType
            resource.resType = SearchLauncher.audioEffectType
            resource.dataUri = ut.path
            resource.resId = Md5Utils.fileMd5ForPath(resource.dataUri, true)
            resource.title = ut.fileName
            ThreadPools.postOnMain {
                f.onSelect?.doAction(resource)
            }
        }

        private fun onVideoPicked(
            f: AudioSelectFragment,
            videos: List<ItemIsStringOrVideo>?
        ) {
            // A null or empty list leaves v null, so no download starts.
            val v = if (videos != null) {
                videos.firstOrNull()
            } else {
                null
            }
            if (v != null) {
                f.startDownload(v.getmUrl(), FileUtils.getFileNameFromPath(v.getmUrl()))
            }
        }


        /**
         * The completion callback switches to the UI thread before touching loadItemList, because
         * removing a row changes the view.
         */
        fun ensureDownloaded(listItem: ResourceListItem2, f: AudioSelectFragment) {
            val queryUri = GoodsManageLocator.getGoodsManage()
                .getResCachePath(SearchLauncher.audioEffectType)
            GoodsManageLocator.getGoodsManage().removeFromCommonResList(
                queryUri,
                (listItem.item.resource as AECommonResource).resId
            ) {
                ThreadPools.runOnUiThread {
                    markItemDownloaded(f, listItem)
                }
            }
        }

        private fun markItemDownloaded(
            f: AudioSelectFragment,
            listItem: ResourceListItem2
        ) {
            // Removes every entry whose wrapped row equals listItem.
            f.loadItemList.removeItemIf {
                it.item == listItem
            }
        }

        internal fun notifySelectedResource(
            fragment: AudioSelectFragment,
            tvFile: AECommonResource,
            it: ResourceItemBase<AECommonResource>
        ) {
            // Forwards only the resource to onSelect; a null onSelect does nothing.
            fragment.onSelect?.doAction(tvFile)
        }


        private fun hideProgress(bind: StatusProgressBinding) {
            bind.imageView.visibility = View.GONE
        }


        fun onAudioListPicked(fragment: AudioSelectFragment, list: List<*>) {
            // An empty pick list is ignored; otherwise the file hashing runs off the main thread.
            if (list.size > 0) {
                ThreadPools.submitNonNetwork {
                    buildAudioResource(list, fragment)
                }
            }
        }

        private fun downloadAudio(
            resultPath: String,
            f: AudioSelectFragment,
            filename: String
        ) {
            // Runs on the non-network pool. When getImageInfo returns null or its hasAlpha is
            // false, a toast shows invalidaudio and onSelect is not called; otherwise a resource
            // is built as in buildAudioResource and posted to onSelect.
            val info = MediaFrameCache.getInstance().getImageInfo(resultPath)
            if (info == null || info.hasAlpha == false) {
                f.context?.let {
                    ToastUtils.showShortToast(it, R.string.invalidaudio)
                }
            } else {
                val resource = AECommonResource()
                resource.resType = SearchLauncher.audioEffectType
                resource.dataUri = resultPath
                resource.resId = Md5Utils.fileMd5ForPath(resultPath, true)
                resource.title = filename
                ThreadPools.postOnMain {
                    f.onSelect?.doAction(resource)
                }
            }
        }

    }

    /**
     * Hiding the panel also hides the keyboard; showing it marks imageView651 selected.
     */
    fun setPanelShown(b: Boolean) {
        if (b) {
            binding.downloadContainer.visibility = View.VISIBLE
            binding.imageView651.isSelected = true
        } else {
            binding.downloadContainer.visibility = View.GONE
            binding.imageView651.isSelected = false
            hideKeyboard()
        }
    }

    fun setImeShown(b: Boolean) {

    }

    /**
     * Reads the URL from personNameField; when HttpManage.isLocalFile returns false, a toast asks
     * for a URL and nothing is downloaded. Both callback values are asserted non-null before they
     * reach startDownload.
     */
    fun downloadFromUrl() {
        val url = binding.personNameField.text.toString()
        if (HttpManage.isLocalFile(url) == false) {
            ToastUtils.showShortToast(context, R.string.inputorpasteurlfirst)
            return
        }
        ResourceUtils.downloadUrl(context!!,
            url,
            FileUtils.getImagesDir(context),
            { resultPath, filename ->
                onUrlDownloaded(resultPath!!, filename!!)
            })
    }

    /**
     * Calls onRefresh on every tracked row but keeps them in the list, then hides the keyboard.
     */
    fun unSelectAll() {
        for (item in selectedItems) {
            item.item.onRefresh()
        }
        hideKeyboard()
    }

    private fun onUrlDownloaded(resultPath: String, filename: String) {
        startDownload(resultPath, filename)
    }

    /**
     * Checking the file and building the resource run on the non-network pool; onSelect is posted
     * to main afterwards.
     */
    fun startDownload(path: String, filename: String) {
        ThreadPools.submitNonNetwork { downloadAudio(path, this, filename) }
    }

    /**
     * Failures, including a null activity, are logged instead of thrown.
     */
    fun hideKeyboard() {
        try {
            val imm = (activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            imm.hideSoftInputFromWindow(binding.personNameField.getWindowToken(), 0)

            imm.hideSoftInputFromWindow(binding.personNameField.windowToken, 0)

            binding.personNameField.clearFocus()
        } catch (e: Exception) {
            AppLogger.error("hideime", e)
        }
    }
}

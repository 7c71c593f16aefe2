/*
 * Lists files found on storage, lets the user search and tick them, and hands the ticked items to
 * a callback when the user confirms. onCreateView builds the list and search view, then starts a
 * background enumeration. That enumeration first loads any cached items, then scans each search
 * root through ScanCallback, which sends batches to addScannedItems. addScannedItems merges each
 * batch into originalItems on the main thread, sorted newest first, and refilters it into
 * filteredItems. List pages are sliced from filteredItems, and stale search results are dropped by
 * comparing them against currentQuery.
 */
package layout.ui.resselector

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import com.elrirel.R
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.utils.FileUtils
import java.io.File
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import fragments.FragmentCallbacks
import app.callback.ActionCallback
import selector.ResourceSelectorTag
import app.ui.binding.FragmentResourceSelectorBinding
import app.recycler2.CommonViewHolder
import app.dialog3.TaggedTextList
import app.apprentice.UserDataLayer
import app.util2.AppLogger
import app.util2.CancelToken
import app.util2.ListUtils
import app.util2.ThreadPools
import analytics.AppSetting
import ads.AdViewManager
import app.config.MakerHub
import layout.common.recycleview.MyLoadItemList

/**
 * Nothing is listed unless a DataHandler is passed through the second constructor: without one,
 * initLoadList and startEnumeration return early.
 */
class ResourceSelectorFragment<UIType : ResourceSelectorFragment.BaseUIType> : Fragment, FragmentCallbacks {
    lateinit var binding: FragmentResourceSelectorBinding
    lateinit var loadItemList: MyLoadItemList<TaggedTextList<UIType>>
    /**
     * Handed to every file scan through ScanCallback.getCancelToken and cancelled in onDestroy, so
     * a scan still running can stop.
     */
    private val loadTasks = CancelToken()


    /**
     * Only the most recent page request is held; a newer one replaces it before delivery.
     */
    inner class PendingRequest(
        val callback: UserDataLayer.ResultCallback<MyHttpReturnValue<List<TaggedTextList<UIType>>>>,
        val from: Int,
        val count: Int
    )


    /**
     * Set when an enumeration starts and cleared on the main thread when it ends, so a forced
     * refresh during a scan is ignored.
     */
    private val enumerating = AtomicBoolean(false)

    /**
     * Every listed item, sorted newest first by modifiedTime. It is the source for filtering and
     * selection, and addScannedItems replaces its contents on the main thread.
     */
    val originalItems = Collections.synchronizedList(mutableListOf<TaggedTextList<UIType>>())

    /**
     * Items of originalItems that match currentQuery; every page handed to the list is sliced from
     * here.
     */
    private val filteredItems = Collections.synchronizedList(mutableListOf<TaggedTextList<UIType>>())


    /**
     * Makes calls to addScannedItems from the scan thread and from pool threads run one at a time.
     */
    private val itemsLock = Any()

    // 标记是否首次加载
    private var firstLoad = true

    // 防止重复扫描
    val scannedPaths = HashSet<String>()


    /**
     * Read and written only under pendingLock.
     */
    private var pendingRequest: PendingRequest? = null

    private var pendingLock=Any()


    /**
     * 当前生效的搜索关键字（后台过滤使用，避免每次输入全表刷新）
     */
    private var currentQuery: String = ""


    /**
     * Supplies everything type-specific: search roots, which paths become items, the cache key,
     * the page size and row binding. The owner is held weakly.
     */
    abstract class DataHandler<UIType : BaseUIType> {
        var weakOwner: WeakReference<ResourceSelectorFragment<UIType>>? = null




        /**
         * Default: a single root, the external storage directory.
         */
        open fun getSearchRoots(): List<String> {
            return ListUtils.asList(Environment.getExternalStorageDirectory().absolutePath)
        }

        open fun attach(ff: ResourceSelectorFragment<UIType>) {
            weakOwner = WeakReference<ResourceSelectorFragment<UIType>>(ff)
        }

        /**
         * Returning null skips the path; ScanCallback adds only non-null results.
         */
        abstract fun createUIType(path: String): UIType?

        abstract fun getCacheKey(): String

        /**
         * Passed to MyLoadItemList as the page size.
         */
        abstract fun getPageSize(): Int

        abstract fun bindItem(
            holder: CommonViewHolder?,
            item: TaggedTextList<UIType>,
            position: Int
        )

        /**
         * Used both for scanned files (through FileDataHandler.createUIType) and for dropping
         * cached items that no longer qualify.
         */
        abstract fun isAcceptedPath(path: String): Boolean

        open fun onRelease() {}
    }

    /**
     * Accepts files by extension outside a set of excluded directories. The init block appends its
     * directories to the excludeDirs list it was given, so a list passed in by a caller is changed
     * as well.
     */
    abstract class FileDataHandler(
        val supportedExts: List<String>,
        val excludeDirs: ArrayList<String> = ArrayList<String>()
    ) : DataHandler<BaseUIType>() {
        init {
            excludeDirs.add(FileUtils.getAppDataDir())
            excludeDirs.add(FileUtils.getWorkspaceRootDir())
            excludeDirs.addAll(FileUtils.getDefaultCacheDirs())
            excludeDirs.add(FileUtils.getWorkspacesDirNoCreate(MakerHub.getCurrentActivity()))

        }

        /**
         * Hook for subclasses; by default nothing is excluded here, and directory exclusion is
         * done in isAcceptedPath.
         */
        protected open fun isExcluded(path: String): Boolean {
            return false
        }

        /**
         * Checks run in order: isExcluded, isAcceptedPath, then extension. For example, with
         * supportedExts ["png"], a readable, visible file whose extension FileUtils returns as
         * "png" becomes an item, provided it is outside the excluded dirs. The extension match is
         * exact string equality.
         */
        override fun createUIType(path: String): BaseUIType? {
            // 检查路径是否在排除目录中
            if (isExcluded(path)) {
                return null
            }
            if (!isAcceptedPath(path)) {
                return null
            }
            val ext = FileUtils.getFileExt(path)
            if (supportedExts.contains(ext)) {
                return BaseUIType(path)
            }
            return null
        }

        override fun isAcceptedPath(path: String): Boolean {
            // 检查路径是否在排除目录中
            if(null!= excludeDirs.firstOrNull { path.startsWith(it) }){
                return false
            }

            if(!FileUtils.isReadableFile(path)){
                return false
            }

            if(File(path).isHidden){
                return false
            }


            return true
        }

    }

    /**
     * Modified time, name and size are read from the file system once, when the item is built.
     * modifiedTime drives the newest-first order, and selected is what confirmSelection collects.
     */
    open class BaseUIType(val path: String) {
        val modifiedTime = File(path).lastModified()
        var fileName: String = FileUtils.getFileName(path)
        var invalid = false
        val fileSize = FileUtils.getAvailableSize(path)
        var selected = false
        /**
         * These texts are wrapped into the TaggedTextList that containsText searches; by default
         * only the file name is searchable.
         */
        open fun getSearchTexts(): List<String> {
            return ListUtils.asList(fileName)
        }
    }
    private var bannerHelper: AdViewManager? = null

    private var dataHandler: DataHandler<UIType>? = null

    constructor()
    /**
     * onFinish receives the selected items from confirmSelection.
     */
    constructor(dataHandler: DataHandler<UIType>, onFinish: ActionCallback<List<UIType>>) {
        this.dataHandler = dataHandler
        this.onFinish = onFinish
    }


    private var onFinish: ActionCallback<List<UIType>>? = null




    private fun initBanner() {
        val container = binding.bannerContainer

            bannerHelper = AdViewManager()
            bannerHelper?.showAd(activity, container)
    }

    /**
     * 启动后台枚举（仅一次）
     */
    private fun startEnumeration() {
        // Without a handler there is nothing to enumerate, and the loading indicator is left
        // untouched.
        if (dataHandler == null) {
            AppLogger.info(ResourceSelectorTag.TAG, "datahandler is null")
            return
        }
        if (enumerating.get()) return

        enumerating.set(true)
        AppLogger.info(ResourceSelectorTag.TAG, "enumerator start")
        setLoading(true)
        // The whole scan runs on a pool thread; results reach the UI through addScannedItems.
        ThreadPools.submitNonNetwork { enumerateFiles() }
    }

    /**
     * 文件枚举，收集所有资源项（仅后台线程）
     */
    private fun enumerateFiles() {
        // The finally block posts onEnumerationFinished even if the scan throws, so the flag and
        // the loading indicator are always reset.
        try {
            val allImages = ArrayList<UIType>()
            // 1. 优先加载缓存（如果有）
            val cacheKey = dataHandler!!.getCacheKey()
            // The cache is read only on the first enumeration of this fragment; later enumerations
            // start from the items already listed and scan the file system.
            if (firstLoad) {
                firstLoad = false
                if(!TextUtils.isEmpty(cacheKey)){
                    val cached =
                        AppSetting.getInstance().getObjectValue(cacheKey) as List<UIType>?
                    if (cached != null && cached.size > 0) {
                        val validList = ArrayList<UIType>(cached.size)
                        for (path in cached) {
                            // Every cached path is marked as scanned, rejected ones included, so
                            // the file walk will not build them again.
                            synchronized(scannedPaths) { scannedPaths.add(path.path) }
                            if (dataHandler!!.isAcceptedPath(path.path)) {
                                validList.add(path)
                            }
                        }
                        allImages.addAll(validList)
                        // Cached items are shown before the file walk begins.
                        addScannedItems(validList)  // 立即更新UI
                    }
                }
            } else {
                // Starting from the current items keeps them in the list written back to the
                // cache, while scannedPaths makes the walk add only new files.
                synchronized(originalItems) { originalItems.mapTo(allImages) { it.item } }
            }

            // 2. 扫描文件系统（增量获取）
            val storageDirs = dataHandler!!.getSearchRoots()
            AppLogger.info(ResourceSelectorTag.TAG, "enumerate dirs:"+ storageDirs.joinToString())
            val batch = ArrayList<UIType>()  // 批量缓冲

            // Holds the time of the last dispatch, starting at 0, so the first accepted file is
            // dispatched at once, since now − 0 exceeds 2000.
            val ref = Ref.LongRef()
            val interval = 2000
            // Alias of allImages: ScanCallback appends each dispatched batch here, so the cache
            // write covers them.
            val result = allImages
            for (storage in storageDirs) {
                // Roots are walked one after another with one shared callback, so the batch and
                // the dispatch timer carry over between roots.
                FileUtils.enumerateFilesInDir(storage, binding.title.text.toString() + " selector",
                        ScanCallback(
                            this,
                            batch,
                            ref, interval, result
                        )
                    )
            }
            // 提交剩余的批次
            if (batch.isNotEmpty()) {

                // Files accepted since the last timed dispatch; ScanCallback only dispatches when
                // a file arrives, so the tail is flushed here.
                allImages.addAll(batch)
                addScannedItems(batch)
            }

            // 写入缓存
            if (!TextUtils.isEmpty(cacheKey) && allImages.isNotEmpty()) {
                // The stored list combines cached and newly scanned items.
                AppSetting.getInstance().saveObject(cacheKey, allImages)
            }
        } finally {
            ThreadPools.postOnMain { onEnumerationFinished() }
        }
    }

    private fun onEnumerationFinished() {
        AppLogger.info(ResourceSelectorTag.TAG, "enumerator finish")
        enumerating.set(false)
        setLoading(false)
    }

    /**
     * 初始化搜索视图的逻辑，区分“搜索图标点击”和“输入框实际搜索”
     */
    private fun initSearchView() {
        // 初始默认隐藏（折叠）搜索输入框
        binding.searchView.visibility = View.GONE

        // 输入框默认展开，不折叠为图标
        binding.searchView.setIconifiedByDefault(false)

        // 搜索图标点击事件：点击后展开搜索输入框
        binding.searchButton.setOnClickListener {
            binding.searchView.visibility = View.VISIBLE
            binding.searchView.bringToFront()
        }

        // 关闭按钮点击：清空关键词 + 执行过滤（显示所有）
        binding.searchView.setOnCloseListener {
            // Closing restores the full list by filtering with an empty query.
            hideSearchView()
            applyQuery("")
            true // 返回 true，父类不再处理
        }

        binding.searchView.setOnSearchClickListener {
            val query = binding.searchView.query?.toString() ?: ""
            applyQuery(query)
            hideSearchView()

        }

        // 输入键（回车）：执行过滤并关闭搜索框
        binding.searchView.isSubmitButtonEnabled = true //回车时的圆形搜索按钮
        // Both submit and every keystroke call applyQuery; applyQuery ignores an unchanged
        // normalized query, so a submit after typing usually starts no new filter.
        binding.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                applyQuery(binding.searchView.query?.toString() ?: "")
                hideSearchView() // 回车后折叠搜索框
                return false // 返回 false 让系统也处理回车
            }

            override fun onQueryTextChange(newText: String): Boolean {
                applyQuery(binding.searchView.query?.toString() ?: "")
                return false // 允许实时显示建议（本场景不需要）
            }
        })

        // 设置查询文字的大小和颜色
        searchTextView = binding.searchView.let { searchView ->
            // 通过资源 ID 获取 SearchView 中的 EditText

            val id = searchView.context.resources.getIdentifier(
                "android:id/search_src_text", null, null
            )
            // Looks up the framework's search text field by name; if that returns null, the app's
            // own search_src_text id is tried.
            val textView = searchView.findViewById<TextView>(id)
            textView
        } ?: binding.searchView.findViewById<TextView>(R.id.search_src_text)

        // Styling is skipped, and the failure logged, when neither lookup finds the field.
        val textView = searchTextView
        if (textView != null) {
            textView.apply {
                // 字体大小 12sp
                textSize = 12f  // 单位默认为 sp
                setHintTextColor(this@ResourceSelectorFragment.resources.getColor(R.color.lightgray))
                setTextColor(this@ResourceSelectorFragment.resources.getColor(R.color.text))
            }
        } else {
            AppLogger.info(ResourceSelectorTag.TAG, "failed to find search text view")
        }

    }

    /**
     * 应用搜索/过滤：后台执行过滤，回到主线程更新 UI
     */
    private fun applyQuery(newquery: String) {
        // Normalized, so "  Cat " and "cat" count as one query.
        val query: String = newquery.trim().lowercase()
        if (currentQuery == query) return
        currentQuery = query
        // The query is stored before the background work, so later steps can tell whether it is
        // still current.
        ThreadPools.submitNonNetwork { filterInBackground(query) }
    }

    private fun filterInBackground(query: String) {
        // currentQuery is checked before filtering, after it, and again on the main thread in
        // publishFiltered, so results for a superseded query are dropped.
        if (currentQuery != query) return
        // Iterating a synchronized list needs its own monitor held, which blocks concurrent adds
        // during the filter.
        val filtered = synchronized(originalItems) { filterItems(query, originalItems) }
        if (currentQuery != query) return
        // 回到主线程更新 UI
        ThreadPools.postOnMain {
            publishFiltered(query, filtered)
        }
    }

    private fun publishFiltered(query: String, filtered: List<TaggedTextList<UIType>>) {
        if (currentQuery != query) return
        refreshFilteredItems(filtered)
    }



    /**
     * The screen is popped first; onFinish runs only when at least one item is selected.
     */
    fun confirmSelection() {
        // 返回上一页，并把选中路径放入结果
        activity!!.supportFragmentManager.popBackStack()
        val selectedItems = getSelectedItems()
        if (selectedItems.size > 0) {
            onFinish?.doAction(selectedItems)
        }
    }

    fun getSelectedItems(): List<UIType> {
        val list = ArrayList<UIType>()
        // Reads originalItems, so items hidden by the current search still count as selected.
        for (item in originalItems) {
            if (item.item.selected) {
                list.add(item.item)
            }
        }
        return list
    }

    fun getAllItems(): List<TaggedTextList<UIType>> {
        // Returns the live list, not a copy.
        return originalItems
    }

    /**
     * 删除指定项
     */
    fun removeItem(item: TaggedTextList<UIType>) {
        // The path stays in scannedPaths, so a later rescan in this fragment will not bring the
        // item back.
        originalItems.remove(item)

        filteredItems.remove(item)

        loadItemList.removeItem(item)
    }

    /**
     * 刷新指定项的显示
     */
    fun updateItem(item: TaggedTextList<UIType>) {
        loadItemList.notifyItem(item)
    }


    /**
     * 应用新的过滤结果（主线程调用）
     */
    private fun refreshFilteredItems(filtered: List<TaggedTextList<UIType>>) {
        // Replaces the filtered contents, then lets the list diff against them using the same
        // newest-first order.
        filteredItems.clear()
        filteredItems.addAll(filtered)
        loadItemList.updateWithDiff(filteredItems) { first, second ->
            second.item.modifiedTime.compareTo(first.item.modifiedTime)
        }
    }

    /**
     * 隐藏键盘（需要几个地方复用，抽出）
     */
    private fun hideKeyboard() {
        try {
            // If the fragment has no activity, casting the null service fails and is caught below,
            // as are other errors here.
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(binding.searchView.windowToken, 0)
            searchTextView?.let {
                imm.hideSoftInputFromWindow(it.windowToken, 0)
                it.clearFocus()
            }
            binding.searchView.clearFocus()
        } catch (e: Exception) {
            AppLogger.error(ResourceSelectorTag.TAG, e)
        }
    }

    private fun setLoading(loading: Boolean) {
        if (loading) {
            binding.loadingIndicator.show()
            binding.loadingIndicator.visibility = View.VISIBLE
        } else {
            binding.loadingIndicator.visibility = View.GONE
            binding.loadingIndicator.hide()
        }
    }


    private var searchTextView: TextView? = null

    /**
     * 隐藏搜索框并收起键盘
     */
    private fun hideSearchView() {
        binding.searchView.visibility = View.GONE

        hideKeyboard()
    }


    /**
     * The search view is set up only here, so it too is skipped without a handler.
     */
    private fun initLoadList() {
        if (dataHandler == null) {
            return
        }
        val exList = binding.itemList
        val listContext: Context? = this.context
        val pageSize = dataHandler!!.getPageSize()
        loadItemList = MyLoadItemList<TaggedTextList<UIType>>(
            listContext, exList, pageSize,
            object : MyLoadItemList.ItemCallback<TaggedTextList<UIType>> {
                override fun requestPage(
                    forcerefresh: Boolean,
                    from: Int,
                    count: Int,
                    onTaskListener: UserDataLayer.ResultCallback<MyHttpReturnValue<List<TaggedTextList<UIType>>>>
                ) {
                    // Every page request is answered from filteredItems, not from disk.
                    loadItems(forcerefresh, from, count, onTaskListener)
                }

                override fun bindItem(
                    holder: CommonViewHolder?,
                    accountRecord: TaggedTextList<UIType>,
                    position: Int
                ) {
                    val handler = dataHandler
                    handler?.bindItem(holder, accountRecord, position)
                }
            })

        initSearchView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState,)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentResourceSelectorBinding.inflate(inflater, container, false)
        // initLoadList must run before startEnumeration, because scan results call
        // refreshFilteredItems, which uses loadItemList.
        dataHandler?.attach(this)
        binding.backButton.setOnClickListener {
            activity!!.supportFragmentManager.popBackStack()
        }
        // 添加下一步按钮点击
        binding.nextButton.setOnClickListener {
            confirmSelection()
        }
        initBanner()
        initLoadList()
        startEnumeration()
        binding.root.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any scan in progress through the token shared with ScanCallback, then releases the
        // handler.
        loadTasks.cancel()

        if (this.dataHandler != null) {
            this.dataHandler!!.onRelease()
        }
        hideKeyboard()
    }

    private fun addScannedItems(tmpitems: List<UIType>) {
        synchronized(itemsLock) {

            for (item in tmpitems) {
                // New items always start unselected, including ones read from the cache.
                item.selected = false
            }
            // Each call rebuilds the full list from originalItems plus the new batch and sorts
            // newest first, so batches may arrive in any order; the merge and the replacement of
            // originalItems both run in the posted block on the main thread.
            val wrappers = toItemWrappers(tmpitems) // 转换为 TaggedTextList

            // 在主线程更新 UI
            ThreadPools.postOnMain {
                // Copies originalItems so the merge and sort happen before the shared list is
                // touched.
                val merged = ArrayList(originalItems)
                merged.addAll(wrappers)
                // Reversed comparison: with times 200 and 100, second.compareTo(first) puts 200
                // first.
                merged.sortWith { first, second -> second.item.modifiedTime.compareTo(first.item.modifiedTime) }
                // Filtering uses the query current at merge time; if the query changes later,
                // applyQuery refilters from originalItems.
                val filtered = filterItems(currentQuery, merged)
                // 清空并更新原始数据
                if (originalItems.isEmpty()) {
                    originalItems.addAll(merged)
                } else {
                    originalItems.clear()
                    originalItems.addAll(merged)
                }

                refreshFilteredItems(filtered)
            }
        }



    }

    private fun toItemWrappers(tmpitems: List<UIType>): MutableList<TaggedTextList<UIType>> {
        val list= ArrayList<TaggedTextList<UIType>>(tmpitems.size)

        for (item in tmpitems) {
                // Pairs each item with its search texts for containsText.
                list.add(TaggedTextList(item.getSearchTexts(),item))
        }
        return list
    }

    /**
     * 加载项目回调（按需从过滤缓存中取数据）
     */
    private fun loadItems(
        forcerefresh: Boolean,
        from: Int,
        count: Int,
        onTaskListener: UserDataLayer.ResultCallback<MyHttpReturnValue<List<TaggedTextList<UIType>>>>
    ) {
        // A forced refresh starts a new enumeration unless one is already running.
        if (forcerefresh){
            startEnumeration()
        }
        synchronized(pendingLock) {
            // Stored, then answered at once from the current filteredItems; later data arrives
            // through the diff updates in refreshFilteredItems.
            pendingRequest = PendingRequest(onTaskListener, from, count)
            deliverPendingResult()
        }


    }

    /**
     * An empty query returns a copy of every item; otherwise only items whose containsText accepts
     * the query are kept.
     */
    private fun filterItems(query:String,items:List<TaggedTextList<UIType>>):List<TaggedTextList<UIType>>{
        val filtered= ArrayList<TaggedTextList<UIType>>()
        if (query.length < 1) {
            filtered.addAll(items)
        } else {
            for (item in items) {
                if(item.containsText(query)){
                    filtered.add(item)
                }
            }
        }
        return filtered
    }


    private fun deliverPendingResult(){
        synchronized(pendingLock) {
             if(pendingRequest!=null){
                 // Slices by the request's from and count over the current filtered list.
                 val list = ListUtils.slice(filteredItems, pendingRequest!!.from, pendingRequest!!.count)
                 val showValue= MyHttpReturnValue<List<TaggedTextList<UIType>>>()
                 showValue.value=list
                 val callback = pendingRequest!!.callback
                 // Cleared before the callback runs; the lock is reentrant, so a request made from
                 // inside the callback is not erased afterwards.
                 pendingRequest=null
                 callback.onSuccess(showValue)
             }
        }
    }


    /**
     * Called for each file the walk finds. It removes duplicates through the fragment's
     * scannedPaths, builds items through the handler, and buffers accepted items in the shared
     * batch.
     */
    class ScanCallback<T : BaseUIType>(
        private val fragment: ResourceSelectorFragment<T>,
        private val batch: ArrayList<T>,
        private val ref: Ref.LongRef,
        private val intervalMs: Int,
        private val result: ArrayList<T>
    ) : FileUtils.FileVisitor {

        override fun getCancelToken(): CancelToken? {
            return fragment.loadTasks
        }

        override fun onFileFound(filepath: String) {
            synchronized(fragment.scannedPaths) {
                // A path seen before, from the cache or another root, is skipped before any file
                // checks are made.
                if (fragment.scannedPaths.contains(filepath)) return
                fragment.scannedPaths.add(filepath)
            }

            val ui = fragment.dataHandler!!.createUIType(filepath)
            if (ui != null) {
                synchronized(batch) {
                    batch.add(ui)
                    val now = System.currentTimeMillis()
                    // Dispatches when more than intervalMs has passed since the last dispatch.
                    // With intervalMs 2000 and a last dispatch at 10000, a file accepted at 11500
                    // waits in the batch, while one at 12100 sends the whole batch and resets the
                    // timer.
                    if (batch.isNotEmpty() && now - ref.element > intervalMs) {
                        ref.element = now
                        val batchToDispatch = ArrayList(batch)
                        batch.clear()
                        result.addAll(batchToDispatch)
                        // A copy is sent, so later adds to batch do not change it; it is also
                        // appended to result for the cache write.
                        ThreadPools.submitNonNetwork { fragment.addScannedItems(batchToDispatch) }
                    }
                }
            }
        }
    }
}

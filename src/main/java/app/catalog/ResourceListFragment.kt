/*
 * Shows a paged list whose pages come from a BaseResourceListSource and are filtered by the
 * current keyword. The secondary constructor builds the page loader that loadList later calls.
 * That loader routes each request through taskQueue, wraps raw items into TaggedTextList records,
 * drops records not matching the keyword and keeps items in step with what was loaded.
 * onCreateView inflates the binding and runs init, which creates loadList. Refresh requests made
 * before then are held in pendingLoad and replayed by init. Items receive onRefresh when a first
 * page drops them, on every stop, and on releaseAll.
 */
package app.catalog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.PageTrackingFragment
import app.callback.ActionCallback
import app.dialog3.TaggedTextList
import app.recycler2.CommonViewHolder
import app.resource2.ResourceItemBase
import app.select.PagedLoader
import app.ui.binding.AeTemplateListBinding
import app.util2.ThreadPools
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import layout.common.recycleview.MyLoadItemList
import layout.common.views.MyImageView

class ResourceListFragment<UIType : ResourceItemBase<*>>(name: String) : PageTrackingFragment(name), ListRefreshable {

    /**
     * Needs init to have run, because loadList and binding are lateinit. finishLoading is the same
     * call reloadIfVisible uses to refresh the list.
     */
    fun selectLeftTab() {
        tabMode = TAB_LEFT
        binding.textView264.isSelected = true
        binding.textView265.isSelected = false
        loadList.finishLoading()
    }

    fun selectRightTab() {
        tabMode = TAB_RIGHT
        binding.textView264.isSelected = false
        binding.textView265.isSelected = true
        loadList.finishLoading()
    }

    /**
     * Calls onRefresh on every held record but leaves items itself unchanged.
     */
    fun releaseAll() {
        for(item in items) {
            item.item.onRefresh()
        }
    }

    lateinit var binding: AeTemplateListBinding
    lateinit var loadList: MyLoadItemList<TaggedTextList<UIType>>
    /**
     * A copy-on-write list, so the loops in onStop and releaseAll iterate a snapshot even if
     * commitItems replaces the contents meanwhile.
     */
    val items: CopyOnWriteArrayList<TaggedTextList<UIType>> = CopyOnWriteArrayList<TaggedTextList<UIType>>()
    /**
     * The constructor lambda posts every function that PagedLoader hands it to the main thread.
     */
    private val taskQueue: PagedLoader<TaggedTextList<UIType>> = PagedLoader<TaggedTextList<UIType>> { f ->
        ThreadPools.runOnMainThread {
            f()
        }
    }

    /**
     * Starts as TAB_ALL and changes only through showTabs(true) or a tab selection.
     */
    var tabMode: Int = TAB_ALL
        private set
    var keyword: String = ""
        private set

    private var dataListHandler: BaseResourceListSource<UIType>? = null
    private var loadCallbacks: MyLoadItemList.PageLoader<TaggedTextList<UIType>>? = null

    /**
     * True only between onCreateView and onDestroyView. onQueryChanged is ignored outside that
     * window.
     */
    private var created = false

    fun isCreated(): Boolean {
        return created
    }

    private var pendingLoad = false

    private var viewReady = false

    /**
     * A BaseResourceListSource must be given through this constructor, because init and wrapItem
     * dereference dataListHandler with !!.
     */
    constructor(dataListHandler: BaseResourceListSource<UIType>, name: String) : this(name) {
        this.dataListHandler = dataListHandler
        loadCallbacks = object: MyLoadItemList.PageLoader<TaggedTextList<UIType>> {
            override fun fetchPage(
                forcerefresh: Boolean,
                from: Int,
                requestCount: Int,
                onLoad: ActionCallback<List<TaggedTextList<UIType>>>?,
                onError: ActionCallback<Exception>?
            ) {
                // When z is true, meaning a load from offset 0, old records whose resId is absent
                // from the new page get onRefresh before the list is replaced. Otherwise the page
                // is appended. Example: items A,B,C and a first page B,D: A and C are refreshed,
                // and items becomes B,D.
                fun commitItems(z: Boolean, items: List<TaggedTextList<UIType>>) {
                    if (z) {
                        val itemList: HashSet<String> = HashSet<String>()
                        for (item in items) {
                            itemList.add(item.item.resId)
                        }
                        val removeList = this@ResourceListFragment.items.filter {
                            !itemList.contains(it.item.resId)
                        }
                        for (item in removeList) {
                            item.item.onRefresh()
                        }
                        this@ResourceListFragment.items.clear()
                    }
                    this@ResourceListFragment.items.addAll(items)
                }

                fun notifySuccess(callback: ActionCallback<List<TaggedTextList<UIType>>>?, list: List<TaggedTextList<UIType>>) {
                    if (callback != null) {
                        callback.doAction(list)
                    }
                }

                fun notifyError(callback: ActionCallback<Exception>?, e: Exception) {
                    if (callback != null) {
                        callback.doAction(e)
                    }
                }

                // Wraps each raw item through the source, keeping order and size.
                fun convertPage(function: (List<TaggedTextList<UIType>>) -> Unit, list: List<UIType>) {
                    val result = ArrayList<TaggedTextList<UIType>>(list.size)
                    for (item in list) {
                        result.add(this@ResourceListFragment.wrapItem(item))
                    }
                    function(result)
                }

                fun notifyFailure(function: (Exception) -> Unit, e: Exception) {
                    function(e)
                }

                // A forced refresh reaches the source only for offset 0. For example,
                // forcerefresh=true with i=20 is sent as false, so later pages reuse whatever the
                // source serves.
                fun requestPage(
                    handler: BaseResourceListSource<UIType>,
                    forcerefresh: Boolean,
                    fragment: ResourceListFragment<UIType>,
                    i: Int,
                    i1: Int,
                    succeed: (List<TaggedTextList<UIType>>) -> Unit,
                    fail: (Exception) -> Unit,
                ) {
                    handler.loadDelegate.fetchPage(
                        forcerefresh && i == 0,
                        i,
                        i1,
                        { convertPage(succeed, it) },
                        { notifyFailure(fail, it) },
                    )
                }

                // An empty keyword matches every record. Otherwise the record's own text search
                // decides.
                fun matchesQuery(query: String, p: TaggedTextList<*>): Boolean {
                    return query.length == 0 || p.containsText(query)
                }

                // The keyword is captured when the request starts, so this request keeps filtering
                // by the keyword it began with.
                val query = keyword
                val z = from == 0
                // Inside this constructor, dataListHandler names the non-null constructor
                // parameter, not the nullable property.
                val handler = dataListHandler
                val fragment = this@ResourceListFragment
                taskQueue.load(
                    z,
                    requestCount,
                    { i, i1, succeed, fail -> requestPage(handler, forcerefresh, fragment, i, i1, succeed, fail) },
                    { matchesQuery(query, it) },
                    { dataChanged, items ->
                        commitItems(dataChanged, items)
                    },
                    {
                        notifySuccess(onLoad, it)
                    },
                    {
                        notifyError(onError, it)
                    })
            }
        }
        // Gives the source a weak back-reference, so the source does not keep the fragment alive.
        dataListHandler.fragmentRef = WeakReference(this)
    }

    /**
     * Flags the view as ready first, then builds loadList from the source's layout and first page
     * index. Each bound row is handed to the source as the unwrapped item. Tabs appear only once
     * the source reports loaded. A refresh that reloadIfVisible deferred is replayed here exactly
     * once.
     */
    fun init() {
        viewReady = true
        loadList = MyLoadItemList<TaggedTextList<UIType>>(context, binding.itemList, dataListHandler!!.getLayoutResId(),
            dataListHandler!!.getFirstPageIndex(),
            false, object : MyLoadItemList.LoaderCallbackAdapter<TaggedTextList<UIType>>(loadCallbacks) {
            override fun bindItem(holder: CommonViewHolder, accountRecord: TaggedTextList<UIType>, position: Int) {
                dataListHandler!!.bindHolder(this@ResourceListFragment, holder, accountRecord.item, position)
            }
        })
        if(dataListHandler?.loaded == true) {
            showTabs(true)
        } else {
            showTabs(false)
        }
        if(pendingLoad) {
            pendingLoad = false
            loadList.finishLoading()
        }
        dataListHandler?.fragmentRef = WeakReference(this)
    }

    fun wrapItem(item: UIType) = dataListHandler!!.wrapItem(item)

    /**
     * Same result as wrapItem: both delegate to the source's wrapItem.
     */
    fun toRecord(item: UIType): TaggedTextList<UIType> ////search engine
    = dataListHandler!!.wrapItem(item)

    fun forEachHolder(callback: ActionCallback<CommonViewHolder>) {
        loadList.forEachHolder(callback)
    }

    /**
     * Acts only when the view exists and the keyword actually changes. It resets paging state,
     * empties the visible list and reloads from the start. Example: "" to "abc" reloads, while a
     * second "abc" does nothing.
     */
    override fun onQueryChanged(curquer: String) {
        if (created) {
            if(keyword != curquer) {
                keyword = curquer
                taskQueue.reset()
                loadList.clear()
                loadList.finishLoading()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = AeTemplateListBinding.inflate(inflater, container, false)
        init()
        created = true
        return binding.root
    }

    /**
     * Clearing viewReady makes later reloadIfVisible calls defer until the next init. The records
     * in items are kept.
     */
    override fun onDestroyView() {
        created = false
        viewReady = false
        taskQueue.reset()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * Every stop calls onRefresh on all held records without removing them.
     */
    override fun onStop() {
        super.onStop()
        for (item in items) {
            item.item.onRefresh()
        }
    }

    /**
     * 视图已就绪时立即刷新列表，否则等到 init 时再刷新
     */
    public fun reloadIfVisible() {
        if(viewReady) {
            loadList.finishLoading()
        } else {
            pendingLoad = true
        }
    }

    /**
     * Applies only to bound holders whose view with viewId is a MyImageView. Other views are
     * skipped.
     */
    fun setImagePause(pause: Boolean, viewId: Int) {
        forEachHolder {
            val imageView = it.getView<View>(viewId)
            if (imageView is MyImageView) {
                imageView.setPause(pause)
            }
        }
    }

    companion object {
        private val TAB_ALL = 0
        private val TAB_LEFT = 1
        private val TAB_RIGHT = 2

        /**
         * Exposes TAB_LEFT's value, 1, while the constant itself stays private.
         */
        fun getLeftTab(): Int {
            return TAB_LEFT
        }
    }

    /**
     * Showing the tabs always preselects the right tab and sets tabMode to TAB_RIGHT, and it
     * reinstalls both click listeners on each call. Hiding only sets the views to GONE and leaves
     * tabMode unchanged.
     */
    fun showTabs(show: Boolean) {
        if(show) {
            binding.textView264.visibility = View.VISIBLE
            binding.textView265.visibility = View.VISIBLE
            binding.textView265.isSelected = true
            tabMode = TAB_RIGHT
            binding.textView264.setOnClickListener {
                selectLeftTab()
            }
            binding.textView265.setOnClickListener {
                selectRightTab()
            }
        } else {
            binding.textView264.visibility = View.GONE
            binding.textView265.visibility = View.GONE
        }
    }
}

/*
 * Base fragment for a paged list of AECommonResource items. onCreateView inflates AppContext4,
 * then initLoadList builds a MyLoadItemList over its recyclerView. That list sends page requests
 * to the subclass's fetchPage, and results and errors are rewrapped for the list's callbacks. The
 * loaded flag records that loadList exists, and each public list operation checks it first, so
 * calls made before the view is created do nothing instead of touching the uninitialized lateinit.
 * Subclasses supply getItemLayout and fetchPage and may override the span count and extra flag.
 */
package app.ae.audioselect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.apprentice.UserDataLayer
import app.async.Predicate
import app.callback.ActionCallback
import app.recycler2.CommonViewHolder
import app.resource2.IListOperation
import app.resource2.ResourceItemBase
import app.ui.binding.AppContext4
import app.util2.ThreadPools
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import layout.ae.goods.data.AECommonResource
import layout.common.recycleview.MyLoadItemList
import java.util.Timer
import java.util.TimerTask

abstract class AbstractRecordListFragment : Fragment, IListOperation<ResourceItemBase<AECommonResource>>, Selectable {

    lateinit var binding: AppContext4
    lateinit var loadList: MyLoadItemList<ResourceItemBase<AECommonResource>>
    /**
     * Becomes true in initLoadList and is never reset in this class, so it stays true after the
     * view is destroyed.
     */
    var loaded = false
    var hintShown = false
    var category: Int = 0
    var onSelect :ActionCallback<AECommonResource>? = null
    var fragContainerId = 0

    /**
     * These values are plain fields, not Bundle arguments, so an instance recreated through the
     * no-argument constructor has category 0, a null onSelect and container id 0.
     */
    constructor(fragContainerId:Int, cata: Int, onSelect: ActionCallback<AECommonResource>) : this() {
        this.category = cata
        this.onSelect = onSelect
        this.fragContainerId = fragContainerId
    }

    /**
     * Leaves every field at its default; the Fragment framework uses a no-argument constructor
     * when it recreates a fragment.
     */
    constructor() {

    }

    /**
     * Both reload and refreshList only call finishLoading on the list, and only after initLoadList
     * has run.
     */
    override fun reload() {
        if (loaded) {
            loadList.finishLoading()
        }
    }

    fun refreshList() {
        if (loaded) {
            loadList.finishLoading()
        }
    }

    override fun removeItem(item: ResourceItemBase<AECommonResource>) {
        if(loaded) {
            loadList.removeItem(item)
        }
    }

    override fun updateItem(item: ResourceItemBase<AECommonResource>) {
        if(loaded) {
            loadList.notifyItem(item)
        }
    }

    /**
     * The predicate is handed to refreshItem unchanged; before the view exists the filter is
     * dropped, not stored for later.
     */
    open fun applyFilter(predict: Predicate<Boolean, ResourceItemBase<AECommonResource>>) {
        if(loaded) {
            loadList.refreshItem(predict)
        }
    }

    /**
     * Read once in initLoadList when the list is built, so an override must return its value by
     * the time onCreateView runs; later changes are not applied.
     */
    open fun getSpanCount(): Int {
        return 1
    }

    // 仅首次调用时显示提示，800ms 后隐藏
    fun flashHint() {
        if (hintShown) {
            return
        }
        hintShown = true
        binding.hintView.visibility = View.VISIBLE
        binding.hintView.bringToFront()
        // The Timer runs its task on its own background thread after 800 ms. Cancelling it inside
        // the task lets that thread end, and the visibility change is posted to the main thread
        // because views are changed there.
        val t = Timer()
        t.schedule(object : TimerTask() {
            override fun run() {
                t.cancel()
                ThreadPools.postOnMain {
                    binding.hintView.visibility = View.GONE
                }
            }
        }, 800)
    }

    /**
     * The default of -1 is passed straight to the MyLoadItemList constructor along with the layout
     * and span count.
     */
    open fun getExtraFlag(): Int {
        return -1
    }

    abstract fun getItemLayout(): Int

    fun initLoadList() {
        loaded = true
        val callback = object : MyLoadItemList.ItemRecycleCallback<ResourceItemBase<AECommonResource>> {
            override fun requestPage(forcerefresh: Boolean, from: Int, requestCount: Int, onTaskListener: UserDataLayer.ResultCallback<MyHttpReturnValue<List<ResourceItemBase<AECommonResource>>>>?) {
                // Adapts fetchPage's two callbacks to the list's ResultCallback. A page is copied
                // into a new ArrayList inside a MyHttpReturnValue, and an error status is copied
                // via setStatus into a fresh TYJsonStatusRes; a null onTaskListener drops both.
                fetchPage(forcerefresh, from, requestCount, { t ->
                    val ret = MyHttpReturnValue<List<ResourceItemBase<AECommonResource>>>()
                    ret.value = ArrayList(t)
                    onTaskListener?.onSuccess(ret)
                }, {res ->
                    val error = TYJsonStatusRes()
                    error.setStatus(res)
                    onTaskListener?.onError(error)
                })
            }

            override fun bindItem(holder: CommonViewHolder?, accountRecord: ResourceItemBase<AECommonResource>?, position: Int) {
                // Both arguments are asserted non-null, so a null holder or item throws here.
                accountRecord!!.bindHolder(holder!!)
            }

            override fun onItemRecycled(holder: CommonViewHolder?, accountRecord: ResourceItemBase<AECommonResource>?) {
                // A null item skips the call, but a non-null item with a null holder still throws.
                accountRecord?.onBindHolder(holder!!)
            }
        }

        loadList = MyLoadItemList<ResourceItemBase<AECommonResource>>(context, binding.recyclerView, getItemLayout(), getSpanCount(), getExtraFlag(), false, callback)
    }

    abstract fun fetchPage(forcerefresh: Boolean, from: Int, requestCount: Int, onFinish: ActionCallback<List<ResourceItemBase<AECommonResource>>>, onError: ActionCallback<TYJsonStatusRes>)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = AppContext4.inflate(inflater, container, false)
        initLoadList()
        return binding.root
    }

    /**
     * Unlike the other list operations this is not guarded by loaded; it relies on onCreateView,
     * and so initLoadList, having run before onResume.
     */
    override fun onResume() {
        super.onResume()
        loadList.finishLoading()
    }

    /**
     * Selection state is ignored here; subclasses may override to react to it.
     */
    override fun setSelected(selected: Boolean) {

    }
}

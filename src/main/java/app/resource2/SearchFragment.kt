/*
 * A search result screen shows a paged list of user resources matching one keyword, with a back
 * button and a banner ad. ItemHandler supplies what varies by result kind: the resource type
 * searched, how each raw resource becomes a list item, the layout and the binding. The list asks
 * loadData for each page, and loadData queries the goods manager and maps the results through the
 * handler. The lateinit fields are only usable after onCreateView has run.
 */
package app.resource2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import ads.AdViewManager
import app.callback.ActionCallback
import app.editor.popFragmentIfNeeded
import fragments.FragmentCallbacks
import app.goods.GoodsManageLocator
import app.recycler2.CommonViewHolder
import app.ui.binding.AeSearchResultBinding
import com.elrirel.analytics.ProductAnalytics
import layout.ae.goods.base.UserBaseResource
import layout.common.recycleview.MyLoadItemList

/**
 * isKeyword and keyword stay fixed for the fragment's life, go into every page query, and the
 * keyword also becomes the title label.
 */
class SearchFragment<UIType> (private val isKeyword : Boolean, private val keyword : String, val itemHandler : ItemHandler<UIType> )
    : Fragment() , FragmentCallbacks {

    /**
     * isGrid selects one of the two list setups in initLoadList, spanCount is passed to the list,
     * resType goes into the search query, and toItem and bindItem convert and display each entry.
     */
    abstract class ItemHandler<UIType> {
        open val isGrid: Boolean
            get() = false
        abstract val spanCount : Int
        abstract fun bindItem(holder: CommonViewHolder, item : UIType, pos : Int)
        abstract fun toItem(item : UserBaseResource) : UIType
        abstract val resType : String
    }

    /**
     * Set in onCreateView. The other three lateinit fields are filled from it during setupViews,
     * by initAd and initLoadList.
     */
    lateinit var ff : AeSearchResultBinding
    lateinit var loadList : MyLoadItemList<UIType>
    lateinit var myAdView : AdViewManager
    lateinit var bannerContainer : FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        ff = AeSearchResultBinding.inflate(inflater, container, false)
        setupViews()
        return ff.root
    }

    private fun setupViews(){
        ff.backButton.setOnClickListener {
            popFragmentIfNeeded(activity)
        }
        initAd()
        initLoadList()
        ff.label.text = keyword
    }



    /**
     * from and requestCount come from the list and give the page offset and size. Either callback
     * may be null, and errors are turned into an Exception with toException before reaching
     * onError.
     */
    private fun loadData(forcerefresh : Boolean, from : Int , requestCount : Int,
                         onLoad : ActionCallback<List<UIType>>? , onError : ActionCallback<Exception>?){
        GoodsManageLocator.getGoodsManage().searchUserResources(forcerefresh, itemHandler.resType, keyword, from, requestCount, isKeyword, { array ->
            // report the result count of the first page of a template search
            if (itemHandler is TemplateItemBinder && from == 0) {
                ProductAnalytics.logEvent("template_search",
                    params = mapOf("result_count" to array.size.toString()))
            }
            // Every resource is converted by the handler before the list sees it, so the list only
            // ever holds UIType items.
            onLoad?.doAction(array.map { itemHandler.toItem(it) })
        }, {error ->
            onError?.doAction(error.toException())
        })
    }

    fun initAd(){
        bannerContainer = ff.bannerContainer
        myAdView = AdViewManager()
        myAdView.showAd(activity, bannerContainer)
    }

    fun initLoadList(){
        // The two branches differ only in the fourth MyLoadItemList argument, 1 when not a grid
        // and 0 for a grid. Both fetch pages through loadData and bind through the handler.
        if (!itemHandler.isGrid) {
            loadList = MyLoadItemList<UIType>(context, ff.itemList, itemHandler.spanCount, 1, false, object : MyLoadItemList.LoaderCallbackAdapter<UIType>(object : MyLoadItemList.PageLoader<UIType> {
                override fun fetchPage(
                    forcerefresh: Boolean,
                    from: Int,
                    requestCount: Int,
                    onLoad: ActionCallback<List<UIType>>?,
                    onError: ActionCallback<Exception>?
                ) {
                    loadData(forcerefresh, from, requestCount, onLoad, onError)
                }
            }) {
                override fun bindItem(holder: CommonViewHolder, item: UIType, position: Int) {
                    itemHandler.bindItem(holder, item, position)
                }
            })
        }else{
            loadList = MyLoadItemList<UIType>(context, ff.itemList, itemHandler.spanCount, 0, false, object : MyLoadItemList.LoaderCallbackAdapter<UIType>(object : MyLoadItemList.PageLoader<UIType> {
                override fun fetchPage(
                    forcerefresh: Boolean,
                    from: Int,
                    requestCount: Int,
                    onLoad: ActionCallback<List<UIType>>?,
                    onError: ActionCallback<Exception>?
                ) {
                    loadData(forcerefresh, from, requestCount, onLoad, onError)
                }
            }) {
                override fun bindItem(holder: CommonViewHolder, item: UIType, position: Int) {
                    itemHandler.bindItem(holder, item, position)
                }
            })
        }
        loadList.finishLoading()
    }
}

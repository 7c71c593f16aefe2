/*
 * Supplies the list source for published goods templates: it holds the page loader and the click,
 * buy and change callbacks, turns each item into text fields paired with the item, and binds each
 * row. A row is bound by building a GoodsItemHolder from the fragment, view holder, item and
 * callbacks, and bindListener can then add more behaviour. Item changes travel back through a
 * weakly held callback on the item model to onItemChanged, together with the current fragment.
 */
package app.publish

import app.analytics.CategoryTagBuilder
import app.analytics.ExposureTracker
import app.catalog.BaseResourceListSource
import app.catalog.ResourceListFragment
import app.dialog3.TaggedTextList
import app.recycler2.CommonViewHolder
import com.elrirel.R
import com.elrirel.data.MyTag
import app.callback.ActionCallback
import callback.ResultCallback
import java.lang.ref.WeakReference
import layout.common.recycleview.MyLoadItemList

//作为物品模型（发布的商品模板）的列表数据适配器
class GoodsTemplateList(private val listType:Int= 1):BaseResourceListSource<TemplateItemModel>() {

    /**
     * The default loader only logs an error and never calls onLoad or onError, so a list made with
     * just the primary constructor gets no pages until this is replaced.
     */
    override var loadDelegate: MyLoadItemList.PageLoader<TemplateItemModel> = GoodsListDefaults.DEFAULT_LOADER
    private var onClickItem:ResultCallback<TemplateItemModel, ResourceListFragment<TemplateItemModel>?>?=null
    private var onBuyItem: ResultCallback<ResourceListFragment<TemplateItemModel>?, TemplateItemModel>?=null
    private var onItemChanged:ResultCallback<TemplateItemModel, ResourceListFragment<TemplateItemModel>?>?=null

    //item发生变化时通知
    private val itemChangedCallback = ActionCallback<TemplateItemModel> {
        // fragmentRef is inherited and must be set before any item reports a change, or the !!
        // throws; when no onItemChanged is set, the change is simply dropped.
        onItemChanged?.onResult(it, fragmentRef!!.get())
    }

    //用于初始化adapter之后，与view进行绑定时做额外操作，比如绑定onclick操作
    var bindListener: ActionCallback<GoodsItemHolder>?=null
    
    constructor(dataLoad: MyLoadItemList.PageLoader<TemplateItemModel>,
                onClickItem: ResultCallback<TemplateItemModel, ResourceListFragment<TemplateItemModel>?>,
                onBuyItem: ResultCallback<ResourceListFragment<TemplateItemModel>?, TemplateItemModel>?,
                onItemChanged: ResultCallback<TemplateItemModel, ResourceListFragment<TemplateItemModel>?>?,
                listType: Int= 1):this(listType){
        this.loadDelegate=dataLoad
        this.onClickItem=onClickItem
        this.onBuyItem=onBuyItem
        this.onItemChanged=onItemChanged
    }

    override fun loadItems(
        forcerefresh: Boolean,
        from: Int,
        requestCount: Int,
        onLoad: ActionCallback<List<TemplateItemModel>>?,
        onError: ActionCallback<Exception>?
    ) {
    }

    /**
     * Fields are gathered in order: title, description, each tag's text, then the nickname when
     * user info exists; e.g. tags x and y with no user info give [title, description, x, y].
     */
    override fun wrapItem(item: TemplateItemModel): TaggedTextList<TemplateItemModel> {
        val fields= ArrayList<String>()
        fields.add(item.item.resource.title)
        fields.add(item.item.resource.resDescription)
        item.item.resource.tags?.let { tags->
            for(tag:MyTag in tags){
                fields.add(tag.tag)
            }
        }
        item.item.resource.userInfo?.let { userInfo->
            fields.add(userInfo.nickName)
        }
        return TaggedTextList<TemplateItemModel>(fields, item)
    }



    override fun getLayoutResId(): Int {
        return R.layout.ae_template_item
    }

    /**
     * The first page index equals listType, so the default type 1 starts paging at 1.
     */
    override fun getFirstPageIndex(): Int {
        return listType
    }



    //使用物品模板渲染item,使用绑定逻辑渲染UI
    override fun bindHolder(
        fragList: ResourceListFragment<TemplateItemModel>,
        holder: CommonViewHolder,
        uiitem: TemplateItemModel,
        position: Int
    ) {
        ExposureTracker.track(
            holder.rootView,
            uiitem.item.resource.resId,
            CategoryTagBuilder.buildCategoryTag(uiitem.item.resource.catagories)
        )
        // The model holds the callback only weakly; the callback itself lives as long as this
        // list, since it is one of its fields.
        uiitem.listenerRef=WeakReference(itemChangedCallback)
        // context!! throws if the fragment is not attached at bind time.
        val goodsItemHolder =GoodsItemHolder(
            WeakReference(fragList),
            fragList.context!!,
            holder,
            uiitem,
            onClickItem,
            onBuyItem
        )
        // The holder is not stored by this list; bindListener is the only other receiver it is
        // passed to here.
        bindListener?.doAction(goodsItemHolder)
    }



}

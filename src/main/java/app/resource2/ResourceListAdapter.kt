/*
 * Supplies pages of resource rows to a ResourceListFragment. loadItems picks one GoodsManage
 * loader from the cata value. Most loaders return AECommonResource records, which toItems wraps as
 * CommonResItem rows, each around a CommonResUploadTask whose directory depends on resType. Each
 * row gets a weak back-reference to this adapter, the optional long-press and init callbacks, and
 * a task state chosen from cata, and then the page passes through the overridable filterItems. The
 * local loader returns ready tasks, which are wrapped directly. Results and failures come back
 * only through callbacks.
 */
package app.resource2

import app.callback.ActionCallback
import androidx.fragment.app.FragmentActivity
import app.catalog.BaseResourceListSource
import app.catalog.ResourceListFragment
import app.catalog.ResourceUploadTask
import app.dialog3.TaggedTextList
import app.goods.GoodsManageLocator
import app.recycler2.CommonViewHolder
import app.ui.ToastUtils
import com.elrirel.R
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.utils.FileUtils
import java.lang.ref.WeakReference
import layout.ae.goods.data.AECommonResource

/**
 * cata selects the loader and the task state. resType selects the directory and is passed to every
 * loader. loadCataId reaches only the catalog and user-published loaders. onInitItem, when given,
 * becomes each toItems row's bindAction.
 */
open class ResourceListAdapter(private val resType: String, val cata:String, private val fragmentContainerId: Int, val activity: FragmentActivity, val loadCataId:String, private var onInitItem:ActionCallback<CommonResItem>?=null) :
    BaseResourceListSource<CommonResItem>(){

    override fun getLayoutResId(): Int {
        return R.layout.ae_template_item
    }

    override fun bindHolder(
        fragList: ResourceListFragment<CommonResItem>,
        holder: CommonViewHolder,
        accountRecord: CommonResItem,
        position: Int
    ) {
        // The item does all binding, so the row's look is defined by CommonResItem rather than by
        // this adapter.
        accountRecord.bindHolder(holder)
    }

    /**
     * Hook applied to every built page, both in toItems and in the local branch. The default
     * returns the list unchanged, so overrides can drop or reorder rows before they reach onLoad.
     */
    open fun filterItems(items:List<CommonResItem>):List<CommonResItem>{
        return items
    }

    fun toItems(items:List<AECommonResource>):List<CommonResItem>{
        val result = ArrayList<CommonResItem>(items.size)

        // The test is on resType, not cata. When resType equals ResourceTypes.local, tasks point
        // into the upload directory, otherwise into the download directory. Each task path joins
        // this directory with the resource's resId.
        val cacheDir = if(resType!=ResourceTypes.local) FileUtils.getDownloadResDir(resType) else FileUtils.getUploadResDir(resType)
        for(resItem in items){
            val taskItem = CommonResUploadTask(activity, resItem, FileUtils.combineDir(cacheDir,resItem.resId))
            val item = CommonResItem(activity, fragmentContainerId, taskItem)
            // loadCallback comes from the base class and is cast unchecked to the row's listener
            // type. When it is null, the row gets no long-press listener.
            if(loadCallback!=null)
                item.longPressListener = loadCallback as ActionCallback<ResourceItemBase<AECommonResource>>
            // Held weakly, so a row by itself does not keep this adapter, or the activity it
            // holds, reachable.
            item.listenerRef = WeakReference(this)

            // The cata value picks the task's state; underView and review both use the review
            // state, reject the rejected state, importSource and recent (local files) the finished
            // state, and every other value the default state.
            if(cata == ResourceTypes.bought) {
                //查看已购
                taskItem.setDefaultState();
            }else if(cata == ResourceTypes.local){
                //本地已下载
                item.autoOpen = true
            }else if(cata == ResourceTypes.underView){
                //审核的资源
                taskItem.setReviewState();
            }else if(cata == ResourceTypes.reject){
                //审核驳回
                taskItem.setRejectState();
            }else if(cata == ResourceTypes.review){
                //审核的资源
                taskItem.setReviewState();
            }else if(cata == ResourceTypes.importSource){
                //项目导入
                taskItem.finish();
            }else if(cata == ResourceTypes.recent){
                //最近打开
                taskItem.finish();
            }else{
                //默认普通元素
                taskItem.setDefaultState();
            }
            // The wrapper reads onInitItem when it runs. onInitItem is private and never
            // reassigned here, so the !! holds once this null check has passed.
            if(null!= onInitItem) {
                item.bindAction = object : ActionCallback<CommonResItem> {
                    override fun doAction(boundItem: CommonResItem) {
                        onInitItem!!.doAction(boundItem);
                    }
                }
            }
            result.add(item)
        }
        // Filtering runs inside toItems, so the catalog and user-published branches set uploadFlag
        // only on the rows the filter kept.
        return filterItems(result)
    }
    /**
     * Builds the text paired with a row: title, description, each tag's text and the uploader's
     * nickname when userInfo exists. For example, a resource with two tags and no userInfo yields
     * four strings.
     */
    override fun wrapItem(item:CommonResItem):TaggedTextList<CommonResItem>{
        val list = ArrayList<String>();
        list.add((item.item.resource).title);
        list.add((item.item.resource).resDescription);
        val tags = (item.item.resource).tags
        if(tags!=null){
            for(tag in tags){
                list.add(tag.tag)
            }
        }
        val userInfo = (item.item.resource).userInfo
        if(userInfo!=null){
            list.add(userInfo.nickName)
        }
        return TaggedTextList<CommonResItem>(list,item);
    }

    /**
     * At most one branch starts a load, and only for a recognised cata. For any other value,
     * including review, importSource and recent, nothing is loaded and neither onLoad nor onError
     * is ever called.
     */
    override fun loadItems(
        forcerefresh: Boolean,
        from: Int,
        requestCount: Int,
        onLoad: ActionCallback<List<CommonResItem>>?,
        onError: ActionCallback<Exception>?
    ) {
        // The sell, underView and favorite branches report failures only as a short toast of the
        // status text and never call onError, so the caller's error path stays silent for them.
        if(cata == ResourceTypes.sell) {
            //上架
            GoodsManageLocator.getGoodsManage().loadPurchasedRes(forcerefresh,resType,from,requestCount,object:ActionCallback<List<AECommonResource>>{
                override fun doAction(list: List<AECommonResource>) {
                  if(null!=onLoad)
                    onLoad.doAction(toItems(list))
                }
            },object :ActionCallback<TYJsonStatusRes>{
                override fun doAction(t: TYJsonStatusRes?) {
                    ToastUtils.showShortToast(activity,t?.toString())
                }
            })
            return;
        }

        if(cata == ResourceTypes.underView) {
            //审核中
            GoodsManageLocator.getGoodsManage().loadCommonResByType(forcerefresh,resType,from,requestCount,object:ActionCallback<List<AECommonResource>>{
                override fun doAction(list: List<AECommonResource>) {
                    if(null!=onLoad)
                        onLoad.doAction(toItems(list))
                }
            },object :ActionCallback<TYJsonStatusRes>{
                override fun doAction(t: TYJsonStatusRes?) {
                    ToastUtils.showShortToast(activity,t?.toString())
                }
            })
            return;
        }

        if(cata == ResourceTypes.reject) {
            //驳回
            GoodsManageLocator.getGoodsManage().loadRejectedRes(forcerefresh,resType,from,requestCount,object:ActionCallback<List<AECommonResource>>{
                override fun doAction(list: List<AECommonResource>) {
                    if(null!=onLoad)
                        onLoad.doAction(toItems(list))
                }
            },object :ActionCallback<TYJsonStatusRes>{
                override fun doAction(t: TYJsonStatusRes?) {
                    ToastUtils.showShortToast(activity,t?.toString())
                }
            })
            return;
        }
        // Here a failure status becomes an exception for onError, as in the catalog and
        // user-published branches. This branch has no return, but the later checks cannot match
        // the same cata, so nothing else runs.
        if(ResourceTypes.bought == cata){
            //显示已购资源
            GoodsManageLocator.getGoodsManage().loadResListByType(resType,forcerefresh,from,requestCount,object:ActionCallback<List<AECommonResource>>{
                override fun doAction(list: List<AECommonResource>) {
                    if(null!=onLoad)
                        onLoad.doAction(toItems(list))
                }
            },object :ActionCallback<TYJsonStatusRes>{
                override fun doAction(t: TYJsonStatusRes?) {
                    if(null!=onError)
                        onError.doAction(t!!.toException())
                }
            })
        }

        if(cata == ResourceTypes.favorite) {
            //收藏和下架
            GoodsManageLocator.getGoodsManage().loadResFavList(forcerefresh, resType, from, requestCount, object : ActionCallback<List<AECommonResource>> {
                override fun doAction(list: List<AECommonResource>) {
                    val items = toItems(list)
                    if(null!=onLoad)
                        onLoad.doAction(items)
                }
            }, object : ActionCallback<TYJsonStatusRes> {
                override fun doAction(t: TYJsonStatusRes?) {
                    ToastUtils.showShortToast(activity, t?.toString())
                }
            })
            return;
        }

        // Local tasks bypass toItems. Their rows get no long-press or init callback, keep whatever
        // state the task already has, and are marked autoOpen. This loader takes neither
        // forcerefresh nor an error callback.
        if(cata == ResourceTypes.local) {
            //显示本地资源
            GoodsManageLocator.getGoodsManage().loadResPage(resType,from,requestCount,object:ActionCallback<List<ResourceUploadTask<AECommonResource>>>{
                override fun doAction(list: List<ResourceUploadTask<AECommonResource>>) {
                    val result = ArrayList<CommonResItem>(list.size)
                    for(task in list) {
                        val item = CommonResItem(activity, fragmentContainerId, task)
                        item.listenerRef = WeakReference(this@ResourceListAdapter)
                        item.autoOpen = true      // 打开页面详情界面 or 下载资源
                        result.add(item)
                    }
                    if(null!=onLoad)
                        onLoad.doAction(filterItems(result))
                }
            })
            return;
        }

        // Loads the category named by loadCataId, then sets uploadFlag on every row that survived
        // filtering.
        if(cata == ResourceTypes.catalog) {
            //加载指定目录下资源
            GoodsManageLocator.getGoodsManage().loadResByCatagory(resType,loadCataId,forcerefresh,from,requestCount,object:ActionCallback<List<AECommonResource>>{
                override fun doAction(list: List<AECommonResource>) {
                    val items = toItems(list);
                    for(item in items){
                        item.uploadFlag = true
                    }
                    if(null!=onLoad)
                        onLoad.doAction(items)
                }
            },object :ActionCallback<TYJsonStatusRes>{
                override fun doAction(t: TYJsonStatusRes?) {
                    if(null!=onError)
                        onError.doAction(t!!.toException())
                }
            })
            return;
        }

        // Same as the catalog branch but through loadUserResList, again passing loadCataId as the
        // second argument.
        if(cata == ResourceTypes.userPubRes) {
            //加载指定用户资源
            GoodsManageLocator.getGoodsManage().loadUserResList(resType,loadCataId,forcerefresh,from,requestCount,object:ActionCallback<List<AECommonResource>>{
                override fun doAction(list: List<AECommonResource>) {
                    val items = toItems(list);
                    for(item in items){
                        item.uploadFlag = true
                    }
                    if(null!=onLoad)
                        onLoad.doAction(items)
                }
            },object :ActionCallback<TYJsonStatusRes>{
                override fun doAction(t: TYJsonStatusRes?) {
                    if(null!=onError)
                        onError.doAction(t!!.toException())
                }
            })
            return;
        }
    }
}

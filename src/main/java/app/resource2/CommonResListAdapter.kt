/*
 * Supplies a resource list fragment with pages of audio-effect resources, picking the loader by
 * listCata. loadItems asks the goods manager for one page. It turns each AECommonResource into a
 * ResourceListItem2 wrapping a CommonResUploadTask through buildItems, sets the task state and
 * bind action, then returns the list through onLoad or reports failures through onError. wrapItem
 * gives the search layer the text each row can be matched on, and bindHolder lets each item draw
 * itself into its recycled holder.
 */
package app.resource2

import android.view.View
import androidx.fragment.app.FragmentActivity
import app.callback.ActionCallback
import app.catalog.BaseResourceListSource
import app.catalog.ResourceListFragment
import app.dialog3.SearchLauncher
import app.dialog3.TaggedTextList
import app.goods.GoodsManageLocator
import app.recycler2.CommonViewHolder
import com.elrirel.R
import com.elrirel.utils.FileUtils
import layout.ae.goods.data.AECommonResource

/**
 * activity and fragmentContainerId are passed to every item built here. loadCataId is read only by
 * the catalog and userPubRes branches, and initViewHandler is invoked from the item bind action in
 * every branch of loadItems.
 */
class CommonResListAdapter(
    val activity: FragmentActivity,
    val fragmentContainerId: Int,
    val listCata: String,
    val loadCataId: String = "",
    val onClick: ActionCallback<ResourceListItem2>? = null,
    val isPublish: Boolean = false,
    val initViewHandler: ActionCallback<ResourceListItem2>? = null,
) : BaseResourceListSource<ResourceListItem2>() {

    /**
     * Every row uses the audio resource item layout, whatever listCata is.
     */
    override fun getLayoutResId(): Int = R.layout.audio_res_item

    /**
     * Collects the strings a search query is matched against for this row; a resource with three
     * tags and user info yields six entries: title, description, three tag texts and the nickname.
     */
    override fun wrapItem(item: ResourceListItem2): TaggedTextList<ResourceListItem2> {
        //加一些用户信息，支持用户搜索
        val tags = ArrayList<String>()
        tags.add(item.item.resource.title)
        tags.add(item.item.resource.resDescription)
        // A null tag list or missing userInfo simply contributes no entries.
        item.item.resource.tags?.forEach { tags.add(it.tag) }
        item.item.resource.userInfo?.let { tags.add(it.nickName) }
        return TaggedTextList(
           tags,
            item
        )
    }

    /**
     * Rendering is delegated to the item itself, so the fragment and position are not used here.
     */
    override fun bindHolder(
        fragList: ResourceListFragment<ResourceListItem2>,
        holder: CommonViewHolder,
        accountRecord: ResourceListItem2,
        position: Int
    ) {
        accountRecord.bindHolder(holder)
    }

    /**
     * Paging for this source starts at 0, so the first request passes from = 0.
     */
    override fun getFirstPageIndex(): Int {
        return 0
    }

    /**
     * Dispatches on listCata to one goods-manager loader, always for the audio effect type; a
     * listCata that matches no branch calls neither onLoad nor onError.
     */
    override fun loadItems(forcerefresh: Boolean, from: Int, requestCount: Int, onLoad: ActionCallback<List<ResourceListItem2>>?, onError: ActionCallback<Exception>?) {
        //根据不同的情况获取数据
        if (listCata == ResourceTypes.sell) {
            // Purchased resources fall into the default branch of buildItems, and the loop below
            // sets the default state again before delivery.
            GoodsManageLocator.getGoodsManage().loadPurchasedRes(forcerefresh, SearchLauncher.audioEffectType, from, requestCount, {
                //先转成uploadtask
                val uploadlist = buildItems(it)
                uploadlist.forEach {
                    it.item.setDefaultState()
                    // Assigning bindAction here replaces the one set in buildItems, so the
                    // isPublish image hiding does not run for these rows; only initViewHandler is
                    // invoked on bind.
                    it.bindAction = ActionCallback { _ ->
                        initViewHandler?.doAction(it)
                    }
                }
                onLoad?.doAction(uploadlist)
            }, {
                // Failures arrive in the loader's own error type and are converted with
                // toException before reaching onError.
                onError?.doAction(it.toException())
            })
        } else if (listCata == ResourceTypes.underView) {
            //审核中的发布
            GoodsManageLocator.getGoodsManage().loadCommonResByType(forcerefresh, SearchLauncher.audioEffectType, from, requestCount, {
                // Items under review are put in the review state, matching what buildItems already
                // chose for underView.
                val uploadlist = buildItems(it)
                uploadlist.forEach {
                    it.item.setReviewState()
                    it.bindAction = ActionCallback { _ ->
                        initViewHandler?.doAction(it)
                    }
                }
                onLoad?.doAction(uploadlist)
            }, {
                onError?.doAction(it.toException())
            })
        } else if (listCata == ResourceTypes.reject) {
            // Rejected items get the reject state, again matching buildItems, and the same bind
            // override.
            GoodsManageLocator.getGoodsManage().loadRejectedRes(forcerefresh, SearchLauncher.audioEffectType, from, requestCount, {
                val list = buildItems(it)
                list.forEach {
                    it.item.setRejectState()
                    it.bindAction = ActionCallback { _ ->
                        initViewHandler?.doAction(it)
                    }
                }
                onLoad?.doAction(list)
            }, {
                onError?.doAction(it.toException())
            })
        } else if (listCata == ResourceTypes.favorite) {
            // Favorites keep the default state buildItems falls back to and only get the
            // initViewHandler bind action.
            GoodsManageLocator.getGoodsManage().loadResFavList(forcerefresh, SearchLauncher.audioEffectType, from, requestCount, {
                val resList = buildItems(it)
                resList.forEach { it.bindAction = ActionCallback { _ ->
                    initViewHandler?.doAction(it)
                }}
                onLoad?.doAction(resList)
            }, {
                onError?.doAction(it.toException())
            })
        } else if (listCata == ResourceTypes.catalog) {
            // Catalog pages are loaded for loadCataId; this loader takes the type first and
            // forcerefresh after the id.
            GoodsManageLocator.getGoodsManage().loadResByCatagory(SearchLauncher.audioEffectType,
                loadCataId, forcerefresh, from, requestCount, {
                    val resList = buildItems(it)
                    resList.forEach { it.bindAction = ActionCallback { _ ->
                        initViewHandler?.doAction(it)
                    }}
                    onLoad?.doAction(resList)
                }, {
                    onError?.doAction(it.toException())
                })
        } else if (listCata == ResourceTypes.userPubRes) {
            // User-published resources pass loadCataId as the key given to loadUserResList.
            GoodsManageLocator.getGoodsManage().loadUserResList(SearchLauncher.audioEffectType,
                loadCataId, forcerefresh, from, requestCount, {
                    val resList = buildItems(it)
                    resList.forEach { it.bindAction = ActionCallback { _ ->
                        initViewHandler?.doAction(it)
                    }}
                    onLoad?.doAction(resList)
                }, {
                    onError?.doAction(it.toException())
                })
        } else if (listCata == ResourceTypes.bought) {
            // Bought resources get the default state from buildItems.
            GoodsManageLocator.getGoodsManage().loadResListByType(SearchLauncher.audioEffectType, forcerefresh, from, requestCount, {
                val resList = buildItems(it)
                onLoad?.doAction(resList)
                resList.forEach { it.bindAction = ActionCallback { _ ->
                    initViewHandler?.doAction(it)
                }}
            }, {
                onError?.doAction(it.toException())
            })
        } else if (listCata == ResourceTypes.local) {
            // Local resources skip buildItems: each loaded element is wrapped directly as a local
            // ResourceListItem2. No state is set, no long-press listener is attached and no error
            // callback is passed.
            GoodsManageLocator.getGoodsManage().loadResPage(SearchLauncher.audioEffectType, from, requestCount, {
                val resList = it.map {
                    val item = ResourceListItem2(activity, fragmentContainerId, it, ResourceTypes.local)
                    // The cast assumes this source also implements IListOperation; if it does not,
                    // a ClassCastException is thrown when the page loads.
                    item.itemListener = this as IListOperation<ResourceItemBase<AECommonResource>>
                    // Local rows always hide their image view before initViewHandler runs.
                    item.bindAction = ActionCallback { binding ->
                        binding.imageView.visibility = View.GONE
                        initViewHandler?.doAction(item)
                    }
                    item
                }
                onLoad?.doAction(resList)
            })
        } else if (listCata == ResourceTypes.importSource) {
            //本地的
            GoodsManageLocator.getGoodsManage().loadCommonResByKey(GoodsManageLocator.getGoodsManage().getResCachePath(SearchLauncher.audioEffectType), from, requestCount) {
                // Import-source pages are looked up by the resource cache path for the audio type,
                // and no error callback is supplied.
                val resList = buildItems(it)
                resList.forEach { it.bindAction = ActionCallback { _ ->
                    initViewHandler?.doAction(it)
                }}
                onLoad?.doAction(resList)
            }
        } else if (listCata == ResourceTypes.recent) {
            // Recent items use the resource type name as the lookup key instead of the cache path;
            // both key-based branches keep the finished state set by buildItems.
            GoodsManageLocator.getGoodsManage().loadCommonResByKey(GoodsManageLocator.getGoodsManage().getResTypeName(SearchLauncher.audioEffectType), from, requestCount) {
                val resList = buildItems(it)
                resList.forEach { it.bindAction = ActionCallback { _ ->
                    initViewHandler?.doAction(it)
                }}
                onLoad?.doAction(resList)
            }
        }
    }

    /**
     * Wraps each loaded resource in a CommonResUploadTask whose file location is the download
     * directory joined with resId, or the upload directory for the local category. It then wires
     * listeners and an initial state chosen by listCata.
     */
    private fun buildItems(
        it: List<AECommonResource>
    ): List<ResourceListItem2> {
        return it.map {
            val item = ResourceListItem2(
                activity, fragmentContainerId, CommonResUploadTask(
                    activity, it,
                    FileUtils.combineDir(
                        if (listCata != ResourceTypes.local) FileUtils.getDownloadResDir(
                            SearchLauncher.audioEffectType
                        ) else FileUtils.getUploadResDir(SearchLauncher.audioEffectType), it.resId
                    )
                ),
                listCata
            )
            // The item receives this source as its IListOperation listener, with the same cast as
            // in the local branch.
            item.itemListener = this as IListOperation<ResourceItemBase<AECommonResource>>
            // A long-press listener is attached only when the base source currently holds a
            // loadCallback; the cast assumes that callback accepts resource items.
            loadCallback?.let { l ->
                item.longPressListener = l as ActionCallback<ResourceItemBase<AECommonResource>>
            }
            // State by category: bought and any unlisted category get the default state, underView
            // and review the review state, reject the reject state, and local, importSource and
            // recent are marked finished.
            if (ResourceTypes.bought == listCata){
                item.item.setDefaultState()
            } else if (ResourceTypes.local == listCata) {
                item.item.finish()
            } else if (ResourceTypes.underView == listCata) {
                item.item.setReviewState()
            } else if (ResourceTypes.reject == listCata) {
                item.item.setRejectState()
            } else if (ResourceTypes.review == listCata) {
                item.item.setReviewState()
            } else if (ResourceTypes.importSource == listCata){
                item.item.finish()
            } else if (ResourceTypes.recent == listCata) {
                item.item.finish()
            } else {
                item.item.setDefaultState()
            }
            // onClick may be null, leaving the item without a click action.
            item.clickAction = onClick
            // This default bind action hides the image when isPublish is set; every loadItems
            // branch that calls buildItems replaces it afterwards.
            item.bindAction = ActionCallback { s ->
                if (isPublish) s.imageView.visibility = View.GONE
            }
            item
        }
    }
}

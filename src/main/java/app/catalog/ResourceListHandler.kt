/*
 * Supplies the favorites data behind SearchResultFragment. loadData picks liked templates or
 * favorite resources of the given type from the goods manager. Each raw result becomes a UI item
 * through createItem, and toRecord builds the text a search matches against. Each load receives
 * reloadListener, which asks the attached fragment, held weakly, to reloadIfStale on the main
 * thread. Audio-effect entries get their own layout and span count, plus a favorite toggle that
 * removes the row when pressed.
 */
package app.catalog

import androidx.fragment.app.FragmentActivity
import app.async.HideListener
import app.callback.ActionCallback
import app.dialog3.SearchLauncher
import app.dialog3.TaggedTextList
import app.goods.GoodsManageLocator
import app.publish.TemplateStatusItem as PublishTemplateStatusItem
import app.recycler2.CommonViewHolder
import app.resource2.BuyOrUseItem
import app.resource2.ResourceItemBase
import app.resource2.ResourceListItem2
import app.resource2.ResourceTypes
import app.resource2.TemplateItemButton
import app.resource2.TemplateStatusItem
import app.util2.ThreadPools
import com.elrirel.R
import com.elrirel.data.TYJsonStatusRes
import java.lang.ref.WeakReference
import layout.ae.goods.base.UserBaseResource
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.template.AETemplateItem

class ResourceListHandler(val activity: FragmentActivity, private val fragmentContainerId: Int) : SearchResultFragment.DataListHandler<ResourceItemBase<UserBaseResource>>() {
    private var fragmentRef: WeakReference<SearchResultFragment<ResourceItemBase<UserBaseResource>>>? = null
    /**
     * Held in a field because loaders receive it only as a WeakReference. Without this strong
     * reference it could be collected and stop firing.
     */
    private val reloadListener = HideListener {
        ThreadPools.runOnMainThread {
            fragmentRef?.get()?.reloadIfStale()
        }
    }

    /**
     * Collects text in order: title, description, each tag, then the uploader's nickname. Null
     * tags or userInfo add nothing. Example: title "A", description "B", tags [x], no user gives
     * ["A","B","x"].
     */
    override fun toRecord(item: ResourceItemBase<UserBaseResource>): TaggedTextList<ResourceItemBase<UserBaseResource>> {
        val textList: ArrayList<String> = ArrayList()
        textList.add(item.item.resource.title)
        textList.add(item.item.resource.resDescription)
        item.item.resource.tags?.let {
            for (t in it) {
                textList.add(t.tag)
            }
        }
        item.item.resource.userInfo?.let {
            textList.add(it.nickName)
        }
        return TaggedTextList(textList, item)
    }

    override fun getLayoutResId(resType: String): Int {
        if(resType == SearchLauncher.audioEffectType) {
            return R.layout.audio_res_item
        }
        return super.getLayoutResId(resType)
    }

    override fun getSpanCount(resType: String): Int {
        if(resType == SearchLauncher.audioEffectType) {
            return 0
        }
        return super.getSpanCount(resType)
    }

    /**
     * Returns the same favorites string whatever resType is.
     */
    override fun getTitle3(resType: String): String {
        return activity.getString(R.string.myfavorite)
    }

    override fun bindItem(holder: CommonViewHolder, item: ResourceItemBase<UserBaseResource>) {
        item.bindHolder(holder)
    }

    /**
     * Keeps a weak reference so reloadListener and the audio unfavorite click can reach the
     * fragment without keeping it alive.
     */
    override fun onFragmentAttached(frag: SearchResultFragment<ResourceItemBase<UserBaseResource>>) {
        super.onFragmentAttached(frag)
        fragmentRef = WeakReference(frag)
    }

    /**
     * The template type loads liked templates, and any other type loads favorites of that type.
     * Paging arguments pass through unchanged, and failures are forwarded as-is.
     */
    override fun loadData(resType: String, forcerefresh: Boolean, from: Int, requestCount: Int, onSucceed: ActionCallback<List<ResourceItemBase<UserBaseResource>>>, onFail: ActionCallback<TYJsonStatusRes>) {
        if(resType == SearchLauncher.templateType) {
            val callback = ActionCallback<List<AETemplateItem>> {
                val list = ArrayList<ResourceItemBase<UserBaseResource>>(it.size)
                for(item in it) {
                    list.add(createItem(resType, item))
                }
                onSucceed.doAction(list)
            }
            val callback2 = ActionCallback<TYJsonStatusRes> {
                onFail.doAction(it)
            }
            GoodsManageLocator.getGoodsManage().loadLikedTemplates(forcerefresh, from, requestCount, callback, callback2, WeakReference(reloadListener))
        } else {
            val callback = ActionCallback<List<AECommonResource>> {
                val list = ArrayList<ResourceItemBase<UserBaseResource>>(it.size)
                for(item in it) {
                    list.add(createItem(resType, item))
                }
                onSucceed.doAction(list)
            }
            val callback2 = ActionCallback<TYJsonStatusRes> {
                onFail.doAction(it)
            }
            GoodsManageLocator.getGoodsManage().loadResFavList(forcerefresh, resType, from, requestCount, callback, callback2, WeakReference(reloadListener))
        }
    }

    /**
     * The casts are unchecked. For the template type the item must be an AETemplateItem, and for
     * other types an AECommonResource, or a ClassCastException is thrown.
     */
    fun createItem(resType: String, item: UserBaseResource): ResourceItemBase<UserBaseResource> {
        if(resType == SearchLauncher.templateType) {
            val uiItem = PublishTemplateStatusItem(item as AETemplateItem)
            uiItem.setDefaultState()
            return TemplateItemButton(activity, fragmentContainerId, uiItem) as ResourceItemBase<UserBaseResource>
        }

        if(resType == SearchLauncher.audioEffectType) {
            val uiItem = TemplateStatusItem(item as AECommonResource)
            uiItem.setDefaultState()
            val listItem = ResourceListItem2(activity, fragmentContainerId, uiItem, ResourceTypes.favorite)
            listItem.clickAction = ActionCallback {}
            // Runs on each bind. It marks the image as favorited, sets up a click that unfavorites
            // the item and removes every row with the same resId from the fragment's audio list,
            // and shows a bought label for owned or own items, otherwise a buy button.
            listItem.bindAction = ActionCallback { b ->
                b.imageView.setSelected(true)
                b.imageView.setOnClickListener {  //取消收藏
                    GoodsManageLocator.getGoodsManage().setResFavorite(item, false)
                    fragmentRef?.get()?.loadItemListForAudio?.removeItemIf {
                        it.item.resId == listItem.resId
                    }
                }
                if(GoodsManageLocator.getGoodsManage().hasResource(item.resId) || item.isMyItem) {
                    listItem.showStatusText(R.string.res_bought,  R.color.red)
                } else {
                    listItem.showBuyButton()
                }
            }
            return listItem as ResourceItemBase<UserBaseResource>
        }
        // Any remaining type becomes a buy-or-use row.
        val uiItem = TemplateStatusItem(item as AECommonResource)
        uiItem.setDefaultState()
        return BuyOrUseItem(activity, fragmentContainerId, uiItem) as ResourceItemBase<UserBaseResource>
    }
}

/*
 * Loads the user's bought resources for one resource type and turns them into list items for a
 * SearchResultFragment. loadData picks the template endpoint or the general by-type endpoint, and
 * both success paths map each raw record through createResourceUi, keeping their order.
 * createResourceUi picks one of three item classes by type, and each item gets a hide listener
 * that asks the attached fragment to reload if stale. That fragment is known only after
 * onFragmentAttached stores it, so listeners fired before then, or after the fragment is
 * collected, do nothing. Audio effect items also get a confirm dialog on click and a
 * downloaded-or-buy status when bound.
 */
package app.catalog

import app.async.HideListener
import androidx.fragment.app.FragmentActivity
import app.callback.ActionCallback
import app.dialog3.SearchLauncher
import app.dialog3.TaggedTextList
import app.goods.GoodsManageLocator
import app.picker.DialogHelper
import app.recycler2.CommonViewHolder
import app.resource2.ResourceItemBase
import app.resource2.ResourceListItem2
import app.resource2.ResourceTypes
import app.resource2.TemplateItemButton
import app.resource2.TemplateStatusItem
import app.resource2.UseDeleteResItem
import com.elrirel.R
import com.elrirel.data.TYJsonStatusRes
import java.lang.ref.WeakReference
import layout.ae.goods.base.UserBaseResource
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.template.AETemplateItem

class MyBoughtResourceSource(val activity: FragmentActivity, private val containerId: Int)  :
    SearchResultFragment.DataListHandler<ResourceItemBase<UserBaseResource>>() {
    /**
     * Separate from anything the base handler keeps; filled only in onFragmentAttached.
     */
    private var fragmentRef: WeakReference<SearchResultFragment<ResourceItemBase<UserBaseResource>>>? =
        null

    /**
     * Builds the searchable text for an item: title, description, each tag in order, then the
     * owner's nickname when userInfo exists. Example: title "A", description "B", tags x and y, no
     * userInfo gives ["A", "B", "x", "y"].
     */
    override fun toRecord(item: ResourceItemBase<UserBaseResource>): TaggedTextList<ResourceItemBase<UserBaseResource>> {
        val lst = ArrayList<String>()
        lst.add(item.item.resource.title)
        lst.add(item.item.resource.resDescription)
        item.item.resource.tags?.forEach {
            lst.add(it.tag)
        }
        item.item.resource.userInfo?.let {userinfo->
            lst.add(userinfo.nickName)
        }
        return TaggedTextList(lst, item)
    }

    /**
     * Only the audio effect type gets its own row layout; every other type keeps the base
     * handler's choice.
     */
    override fun getLayoutResId(resType: String): Int {
        if (resType==
            SearchLauncher.audioEffectType){
            return R.layout.audio_res_item
        }
        return super.getLayoutResId(resType)
    }

    /**
     * Audio effects return a span count of 0 instead of the inherited value.
     */
    override fun getSpanCount(resType: String): Int {
        if (resType== SearchLauncher.audioEffectType){
            return 0;
        }
        return super.getSpanCount(resType)
    }

    /**
     * The title is the same string whatever resType is.
     */
    override fun getTitle3(resType: String): String {
        return activity.getString(R.string.mybought)
    }

    override fun bindItem(holder: CommonViewHolder, item: ResourceItemBase<UserBaseResource>) {
        item.bindHolder(holder)
    }

    /**
     * Calls super before storing the reference, so the base handler sees the fragment first.
     */
    override fun onFragmentAttached(frag: SearchResultFragment<ResourceItemBase<UserBaseResource>>) {
        super.onFragmentAttached(frag)
        fragmentRef = WeakReference(frag)
    }

    override fun loadData(
        resType: String,
        forcerefresh: Boolean,
        from:Int,
        requestCount: Int,
        onSucceed: ActionCallback<List<ResourceItemBase<UserBaseResource>>>,
        onFail: ActionCallback<TYJsonStatusRes>
    ) {
        // Template loads and all other types go to different GoodsManage calls, but both report
        // failures to onFail with the status unchanged.
        if (resType == SearchLauncher.templateType) {
            GoodsManageLocator.getGoodsManage().loadBoughtTemplates(forcerefresh,from, requestCount, {
                deliverTemplateItems(onSucceed,  resType, it)
            }, {
                deliverError(onFail, it)
            })
        }
        else
            GoodsManageLocator.getGoodsManage().loadResListByType(resType, forcerefresh,from, requestCount,{
                deliverCommonItems(onSucceed,   resType, it)
            }, {
                deliverFailure(onFail, it)
            })
    }



    /**
     * Shows an OK/Cancel dialog with an empty title. Only on confirm does it call
     * checkResPurchased, and its callback fires the item's secondaryListener, which in turn
     * reloads the fragment if stale. Cancel does nothing.
     */
    fun showDeleteConfirm(uiitem:ResourceListItem2) {
        DialogHelper.showOkCancelDialog(
            activity,
            "",
            activity.getString(R.string.deleteask),
            object : DialogHelper.ConfirmCallback {
                override fun onConfirm() {
                    // The cast throws ClassCastException if the item's resource is not an
                    // AECommonResource.
                    GoodsManageLocator.getGoodsManage().checkResPurchased(uiitem.item.resource as AECommonResource){
                        uiitem.secondaryListener?.onHide()
                    }
                }

                override fun onCancel() {
                }

            })
    }

    private fun deliverTemplateItems(
        onSucceed: ActionCallback<List<ResourceItemBase<UserBaseResource>>>,
        resType: String,
        it: List<AETemplateItem>
    ) {
        // Preallocated to the input size; an empty input still delivers an empty list to
        // onSucceed.
        val itemList = ArrayList<ResourceItemBase<UserBaseResource>>(it.size)

        it.forEach {
            val obj = createResourceUi(resType, it)
            itemList.add(obj)
        }
        onSucceed.doAction(itemList)
    }

    private fun deliverFailure(
        onFail: ActionCallback<TYJsonStatusRes>,
        it: TYJsonStatusRes
    ) {
        onFail.doAction(it)
    }

    private fun deliverError(
        onFail: ActionCallback<TYJsonStatusRes>,
        it: TYJsonStatusRes
    ) {
        onFail.doAction(it)
    }

    private fun deliverCommonItems(
        onSucceed: ActionCallback<List<ResourceItemBase<UserBaseResource>>>,

        resType: String,
        it: List<AECommonResource>
    ) {
        val itemList = ArrayList<ResourceItemBase<UserBaseResource>>(it.size)

        it.forEach {
            val obj = createResourceUi(resType, it)
            itemList.add(obj)
        }
        onSucceed.doAction(itemList)
    }


    /**
     * The branch is chosen by resType, not by the runtime class of item, so a mismatched pair
     * fails at the cast. Templates become TemplateItemButton around the app.publish
     * TemplateStatusItem, a different class from the imported one. Audio effects become
     * ResourceListItem2 of the bought kind. Every other type becomes UseDeleteResItem.
     */
    fun createResourceUi(resType: String, item: UserBaseResource): ResourceItemBase<UserBaseResource> {
        if (resType == SearchLauncher.templateType) {
            val tmpUI = app.publish.TemplateStatusItem(item as AETemplateItem)
            tmpUI.setDefaultState()

            val result = TemplateItemButton(
                activity,
                containerId,
                tmpUI,
                true
            )
            // Reloads only when the fragment is still reachable; a collected fragment makes this a
            // no-op.
            result.secondaryListener = HideListener {
                fragmentRef?.get()?.reloadIfStale()
            }

            return result as ResourceItemBase<UserBaseResource>
        } else if (resType == SearchLauncher.audioEffectType) {
            val tmpUI = TemplateStatusItem(item as AECommonResource)
            tmpUI.setDefaultState()

            val result = ResourceListItem2(
                activity, containerId,
                tmpUI, ResourceTypes.bought
            );
            // Clicking an audio effect row opens the confirm dialog for that row.
            result.clickAction = ActionCallback {
               showDeleteConfirm(it)
            }
            result.secondaryListener = HideListener {

                // callback from bought page

                fragmentRef?.get()?.reloadIfStale()
            }

            // Runs at bind time, so the status reflects the current GoodsManage state. It shows
            // "downloaded" when the item is a default effect, is already held by resId, or is the
            // user's own, and shows the buy button otherwise.
            result.bindAction = ActionCallback { binding ->
                // check if resource is downloaded
                if (item.isDefaultEffect() ||  GoodsManageLocator.getGoodsManage().hasResource(item.resId)||item.isMyItem){

                    result.showStatusText(R.string.downloaded)
                }else
                    result.showBuyButton()

            }

            return result as ResourceItemBase<UserBaseResource>
        } else {
            val tmpUI = TemplateStatusItem(item as AECommonResource)
            tmpUI.setDefaultState()

            val result = UseDeleteResItem(
                activity,containerId, tmpUI
            )
            result.secondaryListener = HideListener {
                fragmentRef?.get()?.reloadIfStale()
            }
            return result as ResourceItemBase<UserBaseResource>
        }
    }
}

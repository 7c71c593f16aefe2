/*
 * Turns search results into list items that let the user buy or use a resource. toItem casts each
 * result to AECommonResource, wraps it in a CommonResUploadTask pointing at the download
 * directory, and builds a ResourceListItem2 for audio effects or a CommonResItem for other types.
 * Each item's bind action asks the goods manager about ownership and shows a buy button, a use
 * button or a downloaded label. When callAfterBuyOrToUse is set, using a resource pops the
 * fragment and hands the callback to ThreadPools.postOnMain.
 */
package app.resource2

import androidx.fragment.app.FragmentActivity
import app.callback.ActionCallback
import app.dialog3.SearchLauncher
import app.editor.popFragmentIfNeeded
import app.goods.GoodsManageLocator
import app.recycler2.CommonViewHolder
import app.ui.binding.StatusProgressBinding
import app.util2.ThreadPools
import com.elrirel.R
import com.elrirel.utils.FileUtils
import layout.ae.goods.base.UserBaseResource
import layout.ae.goods.data.AECommonResource

//购买，或者使用后，回调
class ResBuyOrUseAdapter(
    override val resType: String,
    val fragmentContainerId: Int,
    val activity: FragmentActivity,
    val callAfterBuyOrToUse: ActionCallback<AECommonResource>?
) : SearchFragment.ItemHandler<ResourceItemBase<AECommonResource>>() {

    /**
     * Returns a layout id rather than a span count: audio rows for audio resources, template
     * rows for the rest.
     */
    override val spanCount: Int
        get() {
            if (resType == SearchLauncher.audioEffectType) return R.layout.audio_res_item //语音item
            return R.layout.ae_template_item // 其他统一Item
        }

    /**
     * Only audio-effect results are laid out as a grid.
     */
    override val isGrid: Boolean
        get() {
            if (resType == SearchLauncher.audioEffectType) return true
            return false
        }

    /**
     * The cast to AECommonResource throws if the search layer passes any other UserBaseResource.
     */
    override fun toItem(item: UserBaseResource): ResourceItemBase<AECommonResource> {
        //转成ui对象处理
        val uploadResource: ResourceItemBase<AECommonResource>
        // The local path is the download directory for resType joined with resId.
        val uploadTask = CommonResUploadTask(activity, item as AECommonResource, FileUtils.combineDir(FileUtils.getDownloadResDir(resType), item.resId))
        uploadTask.setDefaultState()
        if (resType == SearchLauncher.audioEffectType) {
            val d = ResourceListItem2(activity, fragmentContainerId, uploadTask, ResourceTypes.sell)
            // Without a callback the audio row only reports ownership with a downloaded label;
            // with one, a long press hands the resource to the callback and binding shows use or
            // buy.
            if (callAfterBuyOrToUse == null) {
                d.bindAction = ActionCallback { binding -> showDownloadedState(item, d, binding) }
            } else {
                d.longPressListener = ActionCallback { n -> onItemBought(n) }
                d.bindAction = ActionCallback { binding -> enableOrDisableItem(item, d, binding) }
            }
            uploadResource = d
        } else {
            // Non-audio types use a template item whose click opens the template preview; without
            // a callback, the preview gets a null completion handler.
            val view = CommonResItem(
                activity, fragmentContainerId,
                uploadTask
            )
            //图片视图
            view.clickAction = ActionCallback {
                // With a callback, finishing the preview pops the fragment if needed and delivers
                // the original search result through ThreadPools.postOnMain.
                if (callAfterBuyOrToUse != null) {
                    CommonResourceHelper.showTemplateFragment(fragmentContainerId, activity, it.item.resource) {
                        callAfterBuyOrToUse?.let { cb ->
                            popFragmentIfNeeded(activity)
                            ThreadPools.postOnMain { cb.doAction(item) }
                        }
                    }
                } else {
                    CommonResourceHelper.showTemplateFragment(fragmentContainerId, activity, it.item.resource, null)
                }
            }
            // With no callback every non-audio row shows only the buy button, even for resources
            // already owned.
            if (callAfterBuyOrToUse == null) {
                view.bindAction = ActionCallback { boundView ->
                    rejectUse(view, boundView)
                }
            } else {
                view.bindAction = ActionCallback { boundView ->
                    checkOwnershipAndUse(item, view, boundView)
                }
            }
            uploadResource = view
        }
        return uploadResource
    }

    /**
     * Owned resources, or ones marked isMyItem, get a use button that delivers the resource to the
     * callback; the rest get a buy button.
     */
    private fun checkOwnershipAndUse(
        item: AECommonResource,
        view: CommonResItem,
        boundView: CommonResItem
    ) {
        //判断是否已经拥有这个资源或者我的资源，如果已经有，添加
        //使用按钮，不然，就加一个购买按钮
        if (GoodsManageLocator.getGoodsManage().hasResource(item.resId) || item.isMyItem) { //添加一个使用按钮
            view.showUseButton {
                // 使用资源
                callAfterBuyOrToUse?.let { cb ->
                    popFragmentIfNeeded(activity)
                    ThreadPools.postOnMain { cb.doAction(item) }
                }
            }
        } else {
            view.showBuyButton()
        }
    }

    /**
     * Always shows the buy button, whatever the ownership.
     */
    private fun rejectUse(
        view: CommonResItem,
        boundView: CommonResItem
    ) {
        view.showBuyButton()
    }

    /**
     * Delivers the resource held by the long-pressed item, after popping the fragment if needed.
     */
    private fun onItemBought(n: ResourceItemBase<AECommonResource>) {
        callAfterBuyOrToUse?.let { cb ->
            popFragmentIfNeeded(activity)
            ThreadPools.postOnMain { cb.doAction(n.item.resource) }
        }
    }

    /**
     * Audio counterpart of checkOwnershipAndUse: the same ownership test picks the use or buy
     * button, while delivery to the callback goes through the long-press listener set in toItem.
     */
    private fun enableOrDisableItem(
        item: AECommonResource,
        d: ResourceListItem2,
        binding: StatusProgressBinding
    ) {
        //判断是否已经拥有这个资源，如果已经有，添加
        //使用按钮，不然，就加一个购买按钮
        if (GoodsManageLocator.getGoodsManage().hasResource(item.resId) || item.isMyItem) { //添加一个使用按钮
            d.showUseButton()
        } else {
            d.showBuyButton()
        }
    }

    //判断是否显示按钮
    private fun showDownloadedState(
        item: AECommonResource,
        d: ResourceListItem2,
        binding: StatusProgressBinding
    ) {
        // Ownership means the goods manager already has resId or the resource is marked isMyItem.
        if (GoodsManageLocator.getGoodsManage().hasResource(item.resId) || item.isMyItem) {
            d.showStatusText(R.string.downloaded)
        } else {
            d.showBuyButton()
        }
    }

    /**
     * Drawing is left to the item, which toItem already gave its bind action.
     */
    override fun bindItem(
        holder: CommonViewHolder,
        item: ResourceItemBase<AECommonResource>,
        pos: Int
    ) {
        item.bindHolder(holder)
    }
}

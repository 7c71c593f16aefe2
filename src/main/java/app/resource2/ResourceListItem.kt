/*
 * List entry for a template resource card. It answers whether the resource is bought by looking up
 * its id in the goods service. Its buy and preview buttons open a purchase dialog or a template
 * fragment inside the given container.
 */
package app.resource2

import androidx.fragment.app.FragmentActivity
import app.goods.GoodsManageLocator
import layout.ae.goods.data.AECommonResource

/**
 * 素材列表项
 */
class ResourceListItem(
    val activity: FragmentActivity,
    private val fragmentContainerId: Int,
    item: TemplateStatusItem,
    showStatus:Boolean = true,
    showPriceInfo:Boolean = true,
    showUserImage:Boolean = false,
    showSellInfo:Boolean = false
) : GoodsItemCard<AECommonResource>(activity, item, showStatus, showPriceInfo,showUserImage, showSellInfo) {
    override fun isBought(): Boolean {
        val resService = GoodsManageLocator.getGoodsManage()
        val resId = item.resource.resId
        return resService.hasResource(resId)
    }

    override fun onBuyClick() {
        val resource = item.resource
        // The dialog goes through the activity's support fragment manager, which is why this class
        // needs a FragmentActivity and not just a Context.
        val fm = activity.supportFragmentManager
        CommonResourceHelper.showBuyDialog(fragmentContainerId, context, resource, fm)
    }

    override fun onPreviewClick() {
        CommonResourceHelper.showTemplateFragment(fragmentContainerId, activity, item.resource, null)
    }
}

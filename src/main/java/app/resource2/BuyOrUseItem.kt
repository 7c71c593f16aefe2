/*
 * A goods card for a common resource. A resource counts as bought when it is a default effect or
 * the goods manager already holds it. Preview and buy taps both open the template detail page in
 * the given container. A buy tap goes through login first. If buyOrUseCallback is set when the
 * detail page's completion block runs, the page is popped and the callback receives this card.
 */
package app.resource2

import androidx.fragment.app.FragmentActivity
import app.apprentice.RegisterLoginLauncher
import app.callback.ActionCallback
import app.editor.popFragmentIfNeeded
import app.goods.GoodsManageLocator
import app.recycler2.CommonViewHolder
import layout.ae.goods.data.AECommonResource

open class BuyOrUseItem(val activity : FragmentActivity, private val fragmentContainerId : Int, item: TemplateStatusItem, showStatus:Boolean = true, showPriceInfo:Boolean=true,
    showUserImage:Boolean = false, showSellInfo:Boolean = false
) : GoodsItemCard<AECommonResource>(activity, item, showStatus, showPriceInfo, showUserImage, showSellInfo) {
    /** Gets this card after the detail page has bought or used its resource. */
    var buyOrUseCallback: ActionCallback<BuyOrUseItem>? = null

    override fun isBought(): Boolean {
        // Default effects never need buying, so only other resources are looked up by id in the
        // goods manager.
        return item.resource.isDefaultEffect() || GoodsManageLocator.getGoodsManage().hasResource(item.resource.resId)
    }
    override fun onBuyClick() {
        // The detail page is opened from inside the login block, so it opens after login.
        RegisterLoginLauncher.loginForUser(fragmentContainerId, activity.supportFragmentManager) {
            buyOrUse()
        }
    }
    override fun onPreviewClick() {
        // Passing null as the completion means a preview never pops the page or notifies
        // buyOrUseCallback.
        CommonResourceHelper.showTemplateFragment(fragmentContainerId, activity, item.resource, null)
    }

    override fun bindHolder(holder: CommonViewHolder) {
        super.bindHolder(holder)
    }
    override fun updateStatus(){
        super.updateStatus()
    }

    fun buyOrUse(){
        CommonResourceHelper.showTemplateFragment(fragmentContainerId, activity, item.resource) {
            // With no callback set, the detail page is left open after buying or using.
            val callback = buyOrUseCallback
            if (callback != null){
                popFragmentIfNeeded(activity)
                callback.doAction(this)
            }
        }
    }
}

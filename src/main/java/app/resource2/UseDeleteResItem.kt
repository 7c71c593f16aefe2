/*
 * Card for a template resource that is always treated as bought, whose preview tap offers Use,
 * which opens the template fragment, and Delete, which asks for confirmation before acting. Buying
 * goes through the shared buy dialog with the card's container id.
 */
package app.resource2

import androidx.fragment.app.FragmentActivity
import app.goods.GoodsManageLocator
import app.picker.ActionDialog
import app.picker.DialogActionItem
import app.picker.DialogHelper
import app.recycler2.CommonViewHolder
import app.util2.ThreadPools
import com.elrirel.R
import layout.ae.goods.data.AECommonResource

class UseDeleteResItem (
    activity: FragmentActivity,
    private val containerId: Int,
    item: TemplateStatusItem,
    showStatus: Boolean = true,
    showPriceInfo: Boolean = true,
    showUserImage: Boolean = false,
    showSellInfo: Boolean = false) : GoodsItemCard<AECommonResource>(activity, item, showStatus,showPriceInfo, showUserImage, showSellInfo) {
    val activity: FragmentActivity

    init {
        this.activity = activity
    }

    /**
     * Always true, so every item shown by this card counts as owned.
     */
    override fun isBought(): Boolean {
        return true
    }

    override fun onBuyClick() {
        CommonResourceHelper.showBuyDialog(containerId,context,item.resource,activity.supportFragmentManager)
    }

    override fun onPreviewClick() {
        val list= ArrayList<DialogActionItem>(2)
        var str = context.getString(R.string.use)
        list.add(DialogActionItem(str, {
            // A null callback, so nothing runs after the fragment opens.
            CommonResourceHelper.showTemplateFragment(containerId,activity,item.resource,null)
        }))
        str = context.getString(R.string.delete)
        list.add(DialogActionItem(str, {
            // Queues the confirmation on the main thread instead of showing it from inside the
            // action callback.
            ThreadPools.postOnMain{
                showDeleteConfirm()
            }
        }))
        ActionDialog(context,list).show()
    }

    override fun updateStatus() {
        super.updateStatus()
    }


    override fun bindHolder(holder: CommonViewHolder) {
        super.bindHolder(holder)
    }

    fun showDeleteConfirm() {
        val title = ""
        val content = context.getString(R.string.deleteask)
        DialogHelper.showOkCancelDialog(
            context,
            title,
            content,
            object : DialogHelper.ConfirmCallback {
                override fun onConfirm() {
                    // The callback ignores its argument and only calls onHide on the secondary
                    // listener, if one is set.
                    GoodsManageLocator.getGoodsManage().checkResPurchased(item.resource) { _ ->
                        secondaryListener?.onHide()
                    }
                }

                override fun onCancel() {}
            })
    }
}

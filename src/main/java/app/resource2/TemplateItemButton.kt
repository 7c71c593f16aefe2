/*
 * A list card for one template that handles buying, opening and deleting it. A buy click goes
 * through login, then the purchase check, and the result is then passed to TemplateUseHelper. A
 * preview click goes to the custom action when one is set. Otherwise, an item not marked bought
 * opens directly, and a bought one gets a Use/Delete menu. Delete confirms, asks GoodsManage and
 * notifies removeCallback. The isBought constructor flag gates these clicks, while the isBought()
 * override asks GoodsManage by resId.
 */
package app.resource2

import androidx.fragment.app.FragmentActivity
import app.apprentice.RegisterLoginLauncher
import app.apprentice.UserDataLayer
import app.catalog.ResourcePurchase
import app.config.MakerHub
import app.goods.GoodsManageLocator
import app.picker.ActionDialog
import app.picker.DialogActionItem
import app.picker.DialogHelper
import app.publish.AETemplateFlow
import app.publish.TemplateStatusItem
import app.publish.TemplateUseHelper
import app.util2.ThreadPools
import com.elrirel.R
import com.elrirel.data.TYUserPublicInfo
import com.elrirel.mode.EmojiDataLayer
import app.callback.ActionCallback
import layout.ae.goods.base.UserBaseResource
import layout.ae.goods.template.AETemplateItem

/**
 * 模板项，绑定 [TemplateStatusItem]。
 *
 * @property activity 所属 Activity
 * @param templateItem 模板状态项
 */
class TemplateItemButton(
    val activity: FragmentActivity,
    fragmentId: Int,
    templateItem: TemplateStatusItem,
    private val isBought: Boolean = false,
) : GoodsItemCard<AETemplateItem>(activity, templateItem) {

    private val fragmentContainerId: Int = fragmentId

    /** Told when this card's template has been deleted or changed, so the list showing it reloads. */
    fun interface RemoveCallback {
        fun onRemove()
    }

    var removeCallback: RemoveCallback? = null

    /**
     * Same as assigning removeCallback directly.
     */
    fun setRefreshCallback(callback: RemoveCallback?) {
        removeCallback = callback
    }

    /** 自定义操作回调。设置后替代默认点击行为。 */
    private var customAction: ActionCallback<TemplateItemButton>? = null

    /** 点击模板项时的回调，可用于拦截默认行为。 */
    fun setActionCallback(callback: ActionCallback<TemplateItemButton>?) {
        customAction = callback
    }

    /** 开始购买流程：检查购买权限，并根据结果使用模板。 */
    private fun openPurchaseFlow() {
        // Nothing happens for a card created as bought.
        if (!isBought) {
            val uid = EmojiDataLayer.getInstance().authToken
            val res: UserBaseResource = item.resource
            ResourcePurchase.startPurchase(
                uid, res, "",
                UserDataLayer.hasCachedMembership(),
                activity, fragmentContainerId, activity.supportFragmentManager
            ) { buyResult -> onPurchaseChecked(buyResult) }
        }
    }

    /** 购买检查完成回调：将购买结果传递给模板使用辅助类。 */
    private fun onPurchaseChecked(buyResult: Boolean?) {
        val currentActivity = MakerHub.getActiveActivity()
        // The !! throws if the purchase check reports null.
        TemplateUseHelper.useTemplate(item.resource, currentActivity, fragmentContainerId, buyResult!!)
    }

    /** 检查用户是否已购买此模板（通过 GoodsManage 查询）。 */
    override fun isBought(): Boolean {
        return GoodsManageLocator.getGoodsManage().hasResource(item.resource.resId)
    }

    /**
     * 删除操作：向用户确认是否删除，确认后调用 GoodsManage 删除模板。
     */
    private fun scheduleDeleteConfirm() {
        // The confirm dialog is posted to the main thread rather than shown from within the menu
        // callback.
        ThreadPools.postOnMain { showDeleteConfirm() }
    }

    private fun showDeleteConfirm() {
        showDeleteDialog()
    }

    /** 显示确认删除模板的对话框。 */
    private fun showDeleteDialog() {
        DialogHelper.showOkCancelDialog(
            context, "",
            context.getString(R.string.deleteask),
            object : DialogHelper.ConfirmCallback {
                override fun onConfirm() {
                    // The delete listener is notified only when the callback reports that the
                    // record was deleted.
                    GoodsManageLocator.getGoodsManage().hasTemplate(item.resource) { result -> onDeleteChecked(result) }
                }

                override fun onCancel() {}
            })
    }

    /** 删除完成回调：通知删除监听。 */
    private fun onDeleteChecked(refresh: Boolean?) {
        // Null or false means there is nothing to reload.
        if (refresh == true) removeCallback?.onRemove()
    }

    /** 用户点击购买/下载按钮时的处理逻辑，未购买则启动购买流程。 */
    override fun onBuyClick() {
        if (!isBought) {
            // The purchase flow starts from the login callback, not directly from the click.
            RegisterLoginLauncher.loginForUser(fragmentContainerId, activity.supportFragmentManager) { userInfo -> onUserInfoLoaded(userInfo) }
        }
    }

    private fun onUserInfoLoaded(userInfo: TYUserPublicInfo?) {
        openPurchaseFlow()
    }

    /**
     * 点击模板项的默认行为：未购买时直接打开模板；已购买时显示操作菜单。
     */
    override fun onPreviewClick() {
        // A set custom action replaces all default behaviour below.
        customAction?.let {
            it.doAction(this)
            return
        }
        if (!isBought) {
            openItem()
            return
        }
        // Menu order is Use, then Delete, and both actions run only after the user picks one.
        val actions = ArrayList<DialogActionItem>(2)
        actions.add(
            DialogActionItem(context.getString(R.string.use), { openItem() })
        )
        actions.add(
            DialogActionItem(context.getString(R.string.delete), { scheduleDeleteConfirm() })
        )
        ActionDialog(context, actions).show()
    }

    /** 打开模板编辑 Fragment，展示模板详情和编辑选项。 */
    private fun openItem() {
        AETemplateFlow.openTemplate(fragmentContainerId, activity, item.resource)
    }
}

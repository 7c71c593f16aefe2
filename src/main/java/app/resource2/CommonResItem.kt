/*
 * Card for one AECommonResource in a resource list that turns a preview tap into one action chosen
 * from the item's state. That action is a caller-supplied callback, the long-press listener,
 * opening the template fragment, or one of several option menus. Menu entries lead to private
 * methods that delete, remove, upload or cancel through the goods manager, then drop the card from
 * its list source. uploadFlag and autoOpen switch the card into upload modes that change tap
 * handling, status refresh and binding.
 */
package app.resource2

import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import app.apprentice.RegisterLoginLauncher
import app.catalog.BaseResourceListSource
import app.catalog.ResourceItem
import app.catalog.ResourceNavigator
import app.catalog.ActionDialog as ResourceOptionsDialog
import app.goods.GoodsManageLocator
import app.picker.ActionDialog
import app.picker.DialogActionItem
import app.picker.DialogHelper
import app.recycler2.CommonViewHolder
import app.util2.AppLogger
import app.util2.ObjectSerializer
import app.editor.popFragmentIfNeeded
import app.ui.ToastUtils
import analytics.AppSetting
import com.elrirel.R
import com.elrirel.data.TYUserPublicInfo
import app.callback.ActionCallback
import java.lang.ref.WeakReference
import layout.ae.goods.data.AECommonResource

open class CommonResItem : GoodsItemCard<AECommonResource> {
    /**
     * Weak reference to the owning list source; every removeItem or reload call goes through it
     * with safe calls, so nothing happens if it is unset or collected.
     */
    var listenerRef: WeakReference<BaseResourceListSource<CommonResItem>>? = null
    /**
     * When true, a preview tap opens the template fragment, updateStatus shows the buy button
     * instead of the base status, and binding calls onHolderBind.
     */
    var uploadFlag = false
    val activity: FragmentActivity
    private val containerId: Int
    /**
     * When true, refresh removes finished items and reloads the list on failure, and a tap opens
     * the options dialog unless an earlier check in onPreviewClick matched.
     */
    var autoOpen = false
    /**
     * Checked first in onPreviewClick; when set it replaces every other tap behaviour.
     */
    var clickAction: ActionCallback<CommonResItem>? = null
    /**
     * Runs at the end of every updateStatus and bindHolder call.
     */
    var bindAction: ActionCallback<CommonResItem>? = null

    constructor(
        activity: FragmentActivity,
        fragmentContainerId: Int,
        item: ResourceItem<AECommonResource>,
        showStatus: Boolean = true,
        showPriceInfo: Boolean = true,
        showUserImage: Boolean = false,
        showSellInfo: Boolean = false
    ) : super(activity, item, showStatus, showPriceInfo, showUserImage, showSellInfo) {
        this.activity = activity
        containerId = fragmentContainerId
        item.setDataChangeListener {
            this.preview.loadImage()
        }
    }

    /**
     * Reached from the cancel-upload menu, which onPreviewClick offers only while
     * item.isUploading; cancels the task, then drops the card.
     */
    private fun cancelUpload() {
        (item as CommonResUploadTask).cancel()
        listenerRef?.get()?.removeItem(this)
    }

    private fun showLoadingDialog() {
        // onDelete removes the item from the recent list, while onUploadClick tries to queue it as
        // a local upload.
        val titleMenu = ResourceOptionsDialog(activity, false, true, false, true)
        titleMenu.onDelete = Runnable {
            removeResource()
        }
        titleMenu.onUploadClick = Runnable {
            tryUpload()
        }
        titleMenu.setCancelable(true)
        titleMenu.show()
    }

    private fun showRejectMenu() {
        val list = ArrayList<DialogActionItem>()
        list.add(DialogActionItem(R.string.reject_reason, activity, {
            showRejectReason()
        }))
        // Delete drops the refused resource on the server; the card then leaves the list.
        list.add(DialogActionItem(R.string.delete, context, {
            deleteResource()
        }))
        val ac = ActionDialog(context, list)
        ac.show()
    }

    /**
     * Offered for items on sale that belong to the user; delete goes through a confirmation first.
     */
    private fun showOwnerMenu() {
        val actions = ArrayList<DialogActionItem>()
        actions.add(DialogActionItem(R.string.delete, context, {
            confirmDeleteDialog()
        }, true))
        actions.add(DialogActionItem(R.string.res_action_tradedetail, context, {
            openTradeDetail()
        }))
        val ac = ActionDialog(context, actions)
        ac.show()
    }

    private fun handleNoAction() {
        //暂不处理
    }

    fun showDeleteMenu() {
        val list = ArrayList<DialogActionItem>()
        list.add(DialogActionItem(R.string.delete, context, {
            confirmDeleteDialog()
        }, true))
        val ac = ActionDialog(context, list)
        ac.show()
    }

    private fun showCancelUploadMenu() {
        val list = ArrayList<DialogActionItem>()
        list.add(DialogActionItem(R.string.cancelupload, context, {
            cancelUpload()
        }))
        val ac = ActionDialog(context, list)
        ac.show()
    }

    /**
     * The callback invokes the long-press listener without popping the fragment, unlike
     * startUpload.
     */
    private fun applyResource() {
        CommonResourceHelper.showTemplateFragment(containerId, activity, item.resource) {
            this@CommonResItem.longPressListener?.doAction(this@CommonResItem)
        }
    }

    /**
     * The card leaves the list only inside the saveResToList callback.
     */
    private fun deleteResource() {
        GoodsManageLocator.getGoodsManage().saveResToList(item.resource) {
            listenerRef?.get()?.removeItem(this@CommonResItem)
        }
    }

    /**
     * Removes by type and id, then drops the card at once without waiting for a callback.
     */
    private fun removeResource() {
        GoodsManageLocator.getGoodsManage().removeRecentRes(item.resource.resType, item.resource.resId)
        listenerRef?.get()?.removeItem(this)
    }

    private fun confirmDeleteDialog() {
        DialogHelper.showConfirmDialog(
            context, true,
            context.getString(R.string.deleterestitle), context.getString(R.string.deleterescontent),
            context.getString(R.string.delete), context.getString(R.string.cancel),
            object : DialogHelper.ConfirmCallback {
                override fun onConfirm() {
                    val res = item.resource
                    GoodsManageLocator.getGoodsManage().saveCommonRes(res) {
                        listenerRef?.get()?.removeItem(this@CommonResItem)
                    }

                }

                override fun onCancel() {
                }

            })
    }

    private fun openTradeDetail() {
        ResourceNavigator.launchTemplate(containerId, activity, item.resource)
    }

    private fun showRejectReason() {
        DialogHelper.showTitledRemindDialog(activity, activity.getString(R.string.reject_reason), item.resource.reason)
    }

    /**
     * The quota is checked per resource type; on success the task goes to the goods manager and
     * the card leaves this list, otherwise a toast reports the count is used up. A non-task item
     * is logged as JSON and reported as a failed upload.
     */
    private fun tryUpload() {
        if (item is CommonResUploadTask) {
            val status = AppSetting.getInstance().canContinueUploadCommonRes((item as CommonResUploadTask).resource.resType)
            if (status) {
                GoodsManageLocator.getGoodsManage().addLocalRes(item as CommonResUploadTask)
                listenerRef?.get()?.removeItem(this)
            } else {
                ToastUtils.showShortToast(context, R.string.outofuploadcount)
            }
        } else {
            AppLogger.error(commonResTag, "item is not commupaddata," + ObjectSerializer.toJson3(item.resource))
            ToastUtils.showShortToast(context, R.string.failtoupload)
        }
    }

    fun onHolderBind(holder: CommonViewHolder) {
        reloadData()
    }

    /**
     * With no long-press listener the callback is null, so nothing runs after the fragment opens.
     */
    fun startUpload() {
        if (this.longPressListener == null) {
            CommonResourceHelper.showTemplateFragment(containerId, activity, item.resource, null)
        } else {
            CommonResourceHelper.showTemplateFragment(containerId, activity, item.resource) {
                this@CommonResItem.longPressListener?.let {
                    // The detail fragment is popped before the listener runs, inside the
                    // fragment callback.
                    popFragmentIfNeeded(activity)
                    it.doAction(this@CommonResItem)
                }
            }
        }
    }

    override fun isBought(): Boolean {
        // Default effects count as bought with no lookup; others count when the goods manager
        // holds their resId.
        if (item.resource.isDefaultEffect()) {//默认特效
            return true
        }
        return GoodsManageLocator.getGoodsManage().hasResource(item.resource.resId)
    }

    override fun onBuyClick() {
        RegisterLoginLauncher.loginForUser(this@CommonResItem.containerId, activity.supportFragmentManager, object : ActionCallback<TYUserPublicInfo> {
            override fun doAction(data: TYUserPublicInfo?) {
                applyResource()
            }
        })
    }

    /**
     * Checks run in fixed order and the first match wins: an item both uploading and deleted gets
     * the cancel-upload menu, and with uploadFlag set a local-only item opens the template
     * fragment, not the options dialog. In-review items and unmatched states do nothing.
     */
    override fun onPreviewClick() {
        if (clickAction != null) {
            clickAction?.doAction(this)
            return
        }
        if (this.longPressListener != null && (item.resource.isMyItem || item.isOwned)) {
            this.longPressListener?.doAction(this)
            return
        }

        if (uploadFlag) {
            startUpload()
            return
        }
        if (item.isLocalOnly || autoOpen) {
            showLoadingDialog()
            return
        }

        if (item.isUploading) {
            showCancelUploadMenu()
            return
        }

        if (item.isDeleted) {
            showDeleteMenu()
            return
        }

        if (item.isOnSale && item.resource.isMyItem) {
            showOwnerMenu()
            return
        }

        if (item.isRejected) {
            showRejectMenu()
            return
        }

        if (item.isInReview) {
            handleNoAction()
        }
    }

    override fun refresh() {
        super.refresh()
        // Only autoOpen cards react: a finished item leaves the list, a failed one reloads the
        // whole list source, anything else updates status and shows progress.
        if (autoOpen) {
            if (item.isFinished) {
                listenerRef?.get()?.removeItem(this)
            } else if (item.isFailed) {
                listenerRef?.get()?.reload()
            } else {
                updateStatus()
                this.setProgressVisible(true)
            }
        }
    }

    fun reloadData() {
        showBuyButton()
    }

    override fun updateStatus() {
        // In upload mode the base status display is skipped and only the buy button is shown.
        if (uploadFlag.not()) {
            super.updateStatus()
        } else {
            reloadData()
        }
        bindAction?.doAction(this)
    }

    override fun bindHolder(holder: CommonViewHolder) {
        super.bindHolder(holder)
        // Set after super.bindHolder, so it replaces any scale type set there.
        preview.scaleType = ImageView.ScaleType.FIT_CENTER
        if (uploadFlag) {
            onHolderBind(holder)
        }
        bindAction?.doAction(this)
    }
}

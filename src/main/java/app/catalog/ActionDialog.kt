/*
 * Builds a bottom sheet of action rows for a resource, and each constructor flag decides whether
 * its row is shown and wired. A visible row dismisses the sheet and then runs the matching
 * callback field. That field is read at click time, so callers may assign callbacks any time
 * before the user taps. The delete row works differently: it hides the sheet and asks for
 * confirmation, and only a confirmed delete runs onDelete. In onCreate the window is pinned to the
 * bottom at full display width, and the created-time TextView is handed to a caller callback to
 * fill.
 */
package app.catalog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elrirel.R
import app.picker.DialogHelper
import app.callback.ActionCallback
import app.ui.binding.DialogPublishResActionBinding
import app.async.HideListener
import app.ui.WindowInsetsHelper

/**
 * The show flags are read only during init. Changing showUse, showDelete, showEdit or showUpload
 * after construction does not change which rows appear or which listeners are attached.
 */
class ActionDialog(context: Context,
                   var showUse:Boolean=false,
                   var showDelete:Boolean=false,
                   var showEdit: Boolean = false,
                   var showUpload: Boolean = false,
                   showAudit: Boolean = false,
                   showDetai: Boolean = false,
                   showEditAndResubmit: Boolean = false,
                   showEditGoodsInfo: Boolean = false,
                   private val showCreatedTime: Boolean = false,
                   showRejectReason: Boolean = false,
                   showShare: Boolean = false,
                   showEmojiSet: Boolean = false,
                   showSendMessageToUser:Boolean=false,
                   showSendMessageToAll:Boolean=false,) :
    Dialog(context, R.style.CustomDialog) {

    /**
     * Inflated without a parent and set as the content view at the end of init, after every row's
     * visibility and listener has been applied.
     */
    val binding = DialogPublishResActionBinding.inflate(LayoutInflater.from(context), null, false)
    var onUse: Runnable? = null
    var onDelete: Runnable? = null
    var onEdit: Runnable? = null
    var onUploadClick: Runnable? = null
    var onApprove: Runnable? = null
    var onReject: Runnable? = null
    var onDetail:Runnable?=null
    var onResubmit:Runnable?=null
    var onEditGoods:Runnable?=null
    /**
     * Receives the created-time TextView in onCreate when showCreatedTime is true. It must be
     * assigned before the dialog is first shown, because that is when onCreate runs.
     */
    var createdTimeView: ActionCallback<TextView>?=null
    var onRejectReason:Runnable?=null
    var onShare:Runnable?=null
    var onSendToUser:Runnable?=null
    var onSendToAll:Runnable?=null
    /**
     * Unlike the other actions, this one is a HideListener and is invoked through onHide rather
     * than run.
     */
    var onEmojiSet:HideListener?=null

    init {
        // Cancel only closes the sheet and runs no callback.
        binding.cancel.setOnClickListener { dismiss() }
        if(showUse){
            binding.use.visibility = View.VISIBLE
            binding.use.setOnClickListener {
                dismiss()
                onUse?.run()
            }
        }else{
            binding.use.visibility = View.GONE
        }
        if (showDelete) {
            binding.delete.visibility = View.VISIBLE
            // Delete does not dismiss here. showDeleteConfirm hides the sheet and dismisses it
            // only after the user answers the confirmation.
            binding.delete.setOnClickListener { showDeleteConfirm() }
        } else {
            binding.delete.visibility = View.GONE
        }
        if (showEdit) {
            binding.edit.visibility = View.VISIBLE
            binding.edit.setOnClickListener {
                dismiss()
                onEdit?.run()
            }
        } else {
            binding.edit.visibility = View.GONE
        }
        if (showUpload) {
            binding.upload.visibility = View.VISIBLE
            binding.upload.setOnClickListener {
                dismiss()
                onUploadClick?.run()
            }
        } else {
            binding.upload.visibility = View.GONE
        }
        // One flag drives two rows: listOn runs onApprove and reject runs onReject.
        if (showAudit) {
            binding.listOn.visibility = View.VISIBLE
            binding.reject.visibility = View.VISIBLE
            binding.listOn.setOnClickListener {
                dismiss()
                onApprove?.run()
            }
            binding.reject.setOnClickListener {
                dismiss()
                onReject?.run()
            }
        } else {
            binding.listOn.visibility = View.GONE
            binding.reject.visibility = View.GONE
        }
        // This row sets its listener and its visibility in separate steps. With the flag off, no
        // listener is attached and the row is gone.
        if (showDetai) {//交易详情
            binding.tradeDetail.setOnClickListener {
                dismiss()
                onDetail?.run()
            }
        }
        binding.tradeDetail.visibility = if(showDetai){ View.VISIBLE }else{ View.GONE }

        if (showEditAndResubmit) {//编辑并重新提交审核
            binding.editAndUpload.visibility = View.VISIBLE
            binding.editAndUpload.setOnClickListener {
                dismiss()
                onResubmit?.run()
            }
        } else {
            binding.editAndUpload.visibility = View.GONE
        }

        if (showEditGoodsInfo) {//编辑商品信息
            binding.editGoodsInfo.visibility = View.VISIBLE
            binding.editGoodsInfo.setOnClickListener {
                dismiss()
                onEditGoods?.run()
            }
        } else {
            binding.editGoodsInfo.visibility = View.GONE
        }
        // This row gets no click listener; its text is filled by createdTimeView in onCreate.
        if(showCreatedTime){
            binding.createdTime.visibility = View.VISIBLE
        }else{
            binding.createdTime.visibility = View.GONE
        }

        if(showRejectReason){
            binding.rejectReason.visibility = View.VISIBLE
            binding.rejectReason.setOnClickListener {
                dismiss()
                onRejectReason?.run()
            }
        }else{
            binding.rejectReason.visibility = View.GONE
        }

        if(showShare){
            binding.share.visibility = View.VISIBLE
            binding.share.setOnClickListener {
                dismiss()
                onShare?.run()
            }
        }else{
            binding.share.visibility = View.GONE
        }
        // The listOn2, reject2 and reject3 rows follow the same pattern: dismiss first, then run
        // their own callback.
        if(showEmojiSet){
            binding.listOn2.visibility = View.VISIBLE
            binding.listOn2.setOnClickListener {
                dismiss()
                onEmojiSet?.onHide()
            }
        }else binding.listOn2.visibility = View.GONE
        if(showSendMessageToUser){
            binding.reject2.visibility = View.VISIBLE
            binding.reject2.setOnClickListener {
                dismiss()
                onSendToUser?.run()
            }
        }else{
            binding.reject2.visibility = View.GONE
        }

        if(showSendMessageToAll){
            binding.reject3.visibility = View.VISIBLE
            binding.reject3.setOnClickListener {
                dismiss()
                onSendToAll?.run()
            }
        }else{
            binding.reject3.visibility = View.GONE
        }
        // The content view is set last, after every row is configured.
        setContentView(binding.root)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window exists once the dialog is being created. It is moved to the bottom edge and
        // stretched to the display width, with its height wrapping the rows.
        val dialogWindow = window!!
        dialogWindow.setGravity(Gravity.BOTTOM)
        val dm = dialogWindow.windowManager.defaultDisplay
        val lp = dialogWindow.attributes
        lp.width = dm.width // 宽度
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialogWindow.attributes = lp
        // Done here rather than in init so that a createdTimeView assigned after construction
        // still receives the view.
        if(showCreatedTime){
            createdTimeView?.doAction(binding.createdTime)
        }
    }

    /**
     * Edge-to-edge inset handling is applied each time the dialog starts, after the window
     * parameters set in onCreate.
     */
    override fun onStart() {
        super.onStart()
        //全屏弹窗适配
       WindowInsetsHelper.setupDialogEdgeToEdge(this)
    }

    override fun show() {
        super.show()
    }


    /**
     * hide() keeps the sheet alive but out of view, so either answer can still dismiss it. Confirm
     * runs onDelete before dismissing, and cancel only dismisses.
     */
    fun showDeleteConfirm() {
        hide()
        DialogHelper.showConfirmDialog(context,
            true,
            context.getString(R.string.deletemedia),
            context.getString(R.string.deleteorkeep),
            context.getString(R.string.ok),
            context.getString(R.string.cancel), object : DialogHelper.ConfirmCallback {
                override fun onConfirm() {
                    onDelete?.run()
                    dismiss()
                }

                override fun onCancel() {
                    dismiss()
                }
            })
    }


}

/*
 * Bottom sheet dialog that forwards each tap on a share row to the matching ShareAction method.
 * onCreate sets the share_dialog layout, and a cancel or a tap on the container or cancel view
 * then dismisses it. onCreate binds the four share rows and stretches the window to the display
 * width with height set by content. It calls onDialogShown last, once the window is set up.
 * bindClickListeners looks views up by id, so it works only after the layout is set.
 */
package app.share

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import com.elrirel.R

class ShareDialog(val shareImpl: ShareAction, context: Context, theme: Int) :
        Dialog(context, theme) {

    constructor(shareImpl: ShareAction, context: Context) : this(shareImpl, context, R.style.CustomDialog)

    fun shareToQq() {
        shareImpl.shareToQq()
    }

    fun shareToWechatCircle() {
        shareImpl.shareToWechatCircle()
    }

    fun copyToClipboard() {
        shareImpl.copyLink()
    }

    fun shareToWechat() {
        shareImpl.shareToWechat()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.share_dialog)
        setOnCancelListener { dismiss() }
        findViewById<ViewGroup>(R.id.container).setOnClickListener { dismiss() }
        findViewById<ViewGroup>(R.id.cancel).setOnClickListener { dismiss() }
        bindClickListeners()
        this.setCancelable(true)
        val window = window!!
        window.setGravity(Gravity.BOTTOM)
        val display = window.windowManager.defaultDisplay
        val lp = window.attributes
        // display.width is the default display's pixel width, so the sheet spans the whole screen.
        lp.width = display.width//这里设置宽度,高度根据窗口内容自适应
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = lp
        shareImpl.onDialogShown()
    }

    fun bindClickListeners() {
        findViewById<ViewGroup>(R.id.sharebyqq).setOnClickListener { shareToQq() }
        findViewById<ViewGroup>(R.id.sharebywechat).setOnClickListener { shareToWechat() }
        findViewById<ViewGroup>(R.id.sharebywechatcircle).setOnClickListener { shareToWechatCircle() }
        findViewById<ViewGroup>(R.id.copylink).setOnClickListener { copyToClipboard() }
    }
}

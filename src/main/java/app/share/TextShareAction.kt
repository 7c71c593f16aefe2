/*
 * Shares one fixed string: WeChat session and timeline go through ShareManage with the text, and
 * QQ through shareTextToQq, first copying the text when copyOnQQShare is set; getText also gives
 * copyLink that text.
 */
package app.share

import androidx.fragment.app.FragmentActivity
import app.ui.ClipboardHelper

class TextShareAction(@JvmField val text: String, activity: FragmentActivity, val copyOnQQShare:Boolean) : ShareAction(activity) {
    override fun shareToWechatCircle() {
        ShareManage.shareFileToWechatTimeline(text,activity)
    }

    override fun shareToWechat() {
        ShareManage.shareFileToWechatSession(text,activity)
    }

    override fun shareToQq() {
        if(copyOnQQShare) {
            ClipboardHelper.copyText(activity, text)
        }
        ShareManage.shareTextToQq(activity,text)
    }

    override fun getText(): String {
        return text
    }
}

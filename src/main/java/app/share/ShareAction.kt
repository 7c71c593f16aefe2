/*
 * Base for share actions bound to an activity: the three app-share hooks and onDialogShown do
 * nothing unless overridden, while copyLink puts getText() on the clipboard and shows a toast.
 */
package app.share

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.ui.ClipboardHelper
import com.elrirel.R

abstract class ShareAction(val activity: FragmentActivity) {
    open fun shareToWechatCircle() {
    }

    open fun shareToWechat() {
    }

    open fun shareToQq() {
    }

    open fun onDialogShown() {

    }

    open fun copyLink() {
        ClipboardHelper.copyText(activity, getText())
        Toast.makeText(activity, R.string.copytoclipboard, Toast.LENGTH_SHORT).show()
    }

    abstract fun getText(): String
}

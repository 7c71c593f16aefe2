/*
 * Shows a dialog with a promote code and a share button that shares the code, or fetches it when
 * none is held. Opening the dialog calls requestCode, which first tries the per-user code stored
 * in AppSetting and otherwise fetches one through UserDataLayer. The callbacks then call showCode
 * or showError. Those two methods keep the code field, the code view's visibility and the share
 * button's state and label consistent, so the same share button serves as both "share" and
 * "retry".
 */
package coupon

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import analytics.AppSetting
import app.apprentice.CodeUtils
import app.apprentice.UserDataLayer
import app.config.MakerHub
import app.share.ShareDialog
import app.share.TextShareAction
import app.ui.ToastUtils
import com.sellelix.zhspec.R
import com.elrirel.R.string
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.mode.EmojiDataLayer

class CouponCodeDialog(context: Context) : Dialog(context, R.style.CustomDialog) {
    private var code: String? = null
    private var loading = false
    /**
     * Incremented for each network request started; a callback whose captured generation no longer
     * matches is treated as stale.
     */
    private var requestId = 0
    private lateinit var codeView: TextView
    private lateinit var shareButton: TextView

    private fun onShareClick(v: View?) {
        // Local copy so the null check smart-casts; a null code means no fetch has succeeded yet,
        // so the click acts as a retry.
        val code = code
        if (code == null) {
            requestCode()
        } else {
            val share = TextShareAction(code, MakerHub.getActiveActivity(), true)
            ShareDialog(share, context).show()
        }
    }

    private fun onCloseClick(v: View?) {
        dismiss()
    }

    /**
     * A response applies only if no newer request was started and the logged-in user is still the
     * one the request was made for.
     */
    private fun matchesRequest(generation: Int, userId: String?): Boolean {
        return generation == requestId && userId == EmojiDataLayer.getInstance().authToken
    }

    private fun requestCode() {
        // Ignores clicks while a fetch is in flight, so only one callback at a time can change the
        // views.
        if (loading) {
            return
        }
        val userId = EmojiDataLayer.getInstance().authToken
        // A previously stored code for this user skips the network entirely.
        val storedCode = AppSetting.getInstance().getDecodedQqKey(userId)
        if (storedCode != null) {
            showCode(storedCode)
            return
        }
        loading = true
        // Pre-increment, so the first request gets generation 1 and differs from the initial 0.
        val generation = ++requestId
        code = null
        codeView.visibility = View.INVISIBLE
        shareButton.isEnabled = false
        UserDataLayer.fetchVipPromoteCode(object : UserDataLayer.ResultCallback<MyHttpReturnValue<String>> {
            override fun onError(statusRes: TYJsonStatusRes) {
                // Stale responses still clear loading so a later click can fetch again, but they
                // leave the views untouched.
                if (!matchesRequest(generation, userId)) {
                    loading = false
                    return
                }
                loading = false
                showError(statusRes)
            }

            override fun onSuccess(ret: MyHttpReturnValue<String>) {
                if (!matchesRequest(generation, userId)) {
                    loading = false
                    return
                }
                loading = false
                // A failed status or a value that normalizeCode turns into null both go to the
                // error path.
                val code: String? = if (ret.isOk) CodeUtils.normalizeCode(ret.value) else null
                if (code == null) {
                    showError(ret)
                    return
                }
                // The code is stored under the user who started the request, which matchesRequest
                // has just confirmed is still current.
                AppSetting.getInstance().setQqKey(userId, code)
                showCode(code)
            }
        })
    }

    private fun showCode(code: String) {
        this.code = code
        codeView.text = code
        codeView.visibility = View.VISIBLE
        shareButton.isEnabled = true
        shareButton.setText(string.me_share)
    }

    private fun showError(status: TYJsonStatusRes?) {
        code = null
        codeView.visibility = View.INVISIBLE
        // The button stays enabled with the retry label, so a click reaches requestCode again
        // through the null code.
        shareButton.isEnabled = true
        shareButton.setText(string.retry)
        val desc = if (status == null) null else status.statusdesc
        if (!desc.isNullOrEmpty()) {
            ToastUtils.showShortToast(context, desc)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_coupon_dialog)
        this.window!!.setGravity(Gravity.CENTER)
        val windowManager = this.window!!.windowManager
        val display = windowManager.defaultDisplay
        val lp = this.window!!.attributes
        // Stretches the dialog to the full display width while its height follows the content.
        lp.width = display.width
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window!!.attributes = lp
        codeView = findViewById(R.id.textView250) as TextView
        shareButton = findViewById(R.id.textView254) as TextView
        shareButton.setOnClickListener { v: View -> onShareClick(v) }
        (findViewById(R.id.imageView72) as ImageView).setOnClickListener { v: View -> onCloseClick(v) }
        // Runs after both views are bound, because requestCode and its callbacks write to them.
        requestCode()
    }
}

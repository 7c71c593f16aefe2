/*
 * Shows a tutorial page whose rows open a help page chosen by language, a Bilibili space, a
 * YouTube channel and a WeChat account dialog. onCreateView inflates the layout into ff and then
 * wires the clicks, so every handler relies on ff being set. Link targets are read from AppSetting
 * values, with fixed addresses used when a value is missing. The dialog's confirm button copies an
 * account name to the clipboard. Back pops the activity's fragment back stack, which removes this
 * page when it was added with a back-stack entry, as TutorialLauncher does.
 */
package app.notice.ui

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import analytics.AppSetting
import app.base.MeTabFragment
import app.config.MakerHub
import app.ui.DebouncedClickListener
import app.ui.ToastUtils
import app.ui.binding.FragmentTutorialBinding
import com.elrirel.R
import app.state.LanguageUtils

class TutorialFragment : MeTabFragment("教程页面") {
    /**
     * Assigned in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var ff: FragmentTutorialBinding

    /**
     * Help and the three link rows go through DebouncedClickListener, while the back button
     * handles every click directly.
     */
    private fun bindClickListeners() {
        // 帮助
        ff.textView282.setOnClickListener(
            DebouncedClickListener { onHelpClick(it) })

        // 微信公众号
        ff.textView283.setOnClickListener(
            DebouncedClickListener { onWechatClick(it) })

        // B站
        ff.textView284.setOnClickListener(
            DebouncedClickListener { onBilibiliClick(it) })

        // YouTube
        ff.textView285.setOnClickListener(
            DebouncedClickListener { onYoutubeClick(it) })

        // 返回按钮
        ff.backButton.setOnClickListener {
            onBackClick(it)
        }
    }

    private fun onHelpClick(view: View) {
        // Chinese locales get the ZH help page, and all other languages get the English one.
        if (LanguageUtils.isChinese()) {
            openUrl("http://www.help-site.example/HELP/ZH/help.html")
        } else {
            openUrl("http://www.help-site.example/HELP/EN/help-English.html")
        }

    }

    private fun onWechatClick(view: View) {
        showWechatDialog()
    }

    private fun onBilibiliClick(view: View) {
        val url = AppSetting.getStringSetting("bzhan_url", "https://space.bilibili.com/000000000")
        openUrl(url)

    }

    private fun onYoutubeClick(view: View) {
        openYoutube()
    }

    private fun onBackClick(view: View) {
        requireActivity().supportFragmentManager.popBackStack()
    }

    fun openUrl(url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            // When no app can handle the URL, nothing opens and the user gets no message; any
            // exception thrown by the launch is swallowed as well.
            if (intent.resolveActivity(requireActivity().packageManager) != null) {
                requireActivity().startActivity(intent)
            }
        } catch (e: Exception) {
        }
    }

    fun openYoutube() {
        var youtubeUrl = AppSetting.getInstance().getString("e_youtubeurl")
        // TextUtils.isEmpty treats both null and an empty string as missing, so either one falls
        // back to the fixed channel URL.
        if (TextUtils.isEmpty(youtubeUrl))
            youtubeUrl = "https://www.youtube.com/channel/UC0000000000000000000000/featured"
        try {
            // 使用 YouTube App 打开
            val intent = Intent(Intent.ACTION_VIEW)
            // Restricting the intent to the YouTube package makes startActivity throw
            // ActivityNotFoundException when that app is absent, and the catch then retries with
            // an unrestricted intent for a browser.
            intent.setPackage("com.google.android.youtube")
            intent.data = Uri.parse(youtubeUrl)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // 未安装 YouTube App，用默认浏览器打开
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(youtubeUrl)
            startActivity(intent)
        }
    }

    fun showWechatDialog() {
        val dialog = AlertDialog.Builder(context)
        dialog.setIcon(R.drawable.wechat_friends_small)
        dialog.setTitle(getString(R.string.wechat_official_title))
        dialog.setMessage(getString(R.string.wechat_official_content))
        // Cancel has an empty handler, so tapping it only closes the dialog.
        dialog.setNegativeButton(getText(R.string.wechat_official_cancel)) { di, i ->
            onWechatCancelClick(di, i)
        }
        dialog.setPositiveButton(getText(R.string.wechat_official_ok)) { di, i ->
            onWechatOkClick(di, i)
        }
        dialog.show()
    }

    private fun onWechatCancelClick(dialog: DialogInterface, which: Int) {

    }

    private fun onWechatOkClick(dialog: DialogInterface, which: Int) {
        // This default is copied when the e_wpid setting is empty or reading it throws.
        var str = "示例公众号"
        // When MakerHub.getActivity() returns null, nothing is copied and no toast appears.
        if (MakerHub.getActivity() != null) {
            val maker = requireContext()
            val clipboard =
                maker.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            try {
                val aSetting = AppSetting.getInstance()
                val e_wpid = aSetting.getString("e_wpid")
                if (!TextUtils.isEmpty(e_wpid))
                    str = e_wpid
            } catch (e: Exception) {

            }

            val clip = ClipData.newPlainText(null, str)
            clipboard.setPrimaryClip(clip)

            ToastUtils.showShortToast(
                context,
                R.string.copytoclipboard
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        ff = FragmentTutorialBinding.inflate(inflater, container, false)
        // Must run after ff is assigned, because it reads ff to find each view.
        bindClickListeners()
        return ff.root
    }
}

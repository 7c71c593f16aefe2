/*
 * Sorts incoming text into one action and also serves as a ModuleHost whose setup starts the
 * statistics and ad providers. handleText tries, in order, a share text carrying a uid, a share
 * link carrying shareby and rid, a URL whose extension marks a hae project or a font, and finally
 * a header lookup on the network pool that reruns the extension check on the main thread. Download
 * dialogs get a FontInstallCallback or HaeInstallCallback, which install off the main thread and
 * toast on success. handledUrls and handledUids make repeated texts and uids end with only onHide.
 */
package app.install

import android.app.Application
import android.content.Context
import android.text.TextUtils
import analytics.AppSetting
import app.apprentice.UserPageFragment
import app.config.MakerHub
import app.plugin.ModuleHost
import app.publish.AETemplateFlow
import callback.ResultCallback
import app.splash.TencentAdProvider
import app.stat.StatSdk
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.ThreadPools
import com.sellelix.zhspec.R
import com.elrirel.MyBaseActivity
import com.elrirel.mode.EmojiDataLayer
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils
import com.elrirel.utils.FontManager
import java.util.Collections
import java.util.Locale
import layout.aftereffects.ui.works.WorksFragment
import app.async.HideListener

class ShareLinkHandler : ModuleHost {

    /**
     * Runs when a font download dialog reports its result. It hides the caller's UI first, on the
     * calling thread. It then installs the font on the non-network pool, so the file work stays
     * off that thread.
     */
    class FontInstallCallback(
        private val onComplete: HideListener?,
        private val url: String
    ) : ResultCallback<String, String> {

        private fun installFont(first: String, second: String, url: String) {
            try {
                AppLogger.error(ModuleTag.TAG, "install font to custom dir")
                // first and second go to FontManager.installFont in the order received. The
                // success toast is posted to the main thread only when that call returns without
                // throwing.
                FontManager.installFont(MakerHub.getApplication(), first, second)
                ThreadPools.postOnMain {
                    showFontInstalled()
                }
            } catch (e: Exception) {
                AppLogger.error(
                    ModuleTag.TAG, "failed to install hae,url:%s,local:%s,project is null",
                    url, first
                )
            }
        }

        companion object {
            private fun showFontInstalled() {
                ToastUtils.showShortToast(
                    MakerHub.getCurrentActivity(),
                    R.string.install_succeedfont
                )
            }
        }

        override fun onResult(first: String, second: String) {
            if (onComplete != null) {
                onComplete.onHide()
            }
            ThreadPools.submitNonNetwork {
                installFont(first, second, url)
            }
        }
    }

    /**
     * Result handler for the hae download dialog. onHide is posted to the main thread, and
     * installation runs on the non-network pool with first as the local file path. second is not
     * used.
     */
    class HaeInstallCallback(
        private val onComplete: HideListener?,
        private val url: String
    ) : ResultCallback<String, String> {

        companion object {
            private fun invokeCallback(onComplete: HideListener?) {
                onComplete?.apply { onHide() }
            }

            private fun installHae(localPath: String, url: String) {
                try {
                    val project = WorksFragment.installProject(
                        MakerHub.getApplication(),
                        localPath,
                        null,
                        true,
                        true
                    )
                    // installProject signals success with a non-empty result. An empty or null
                    // result is logged the same way as a thrown exception, and neither case shows
                    // a toast.
                    if (!TextUtils.isEmpty(project)) {
                        AppLogger.error(ModuleTag.TAG, "finish install hae from url:%s", url)
                        ThreadPools.postOnMain {
                            showInstallSuccess()
                        }
                    } else {
                        AppLogger.error(
                            ModuleTag.TAG,
                            "failed to install hae,url:%s,local:%s,project is null",
                            url,
                            localPath
                        )
                    }
                } catch (e: Exception) {
                    AppLogger.error(
                        ModuleTag.TAG,
                        "failed to install hae,url:%s,local:%s,project is null",
                        url,
                        localPath
                    )
                }
            }

            private fun showInstallSuccess() {
                ToastUtils.showShortToast(
                    MakerHub.getCurrentActivity(),
                    R.string.works_installsuc
                )
            }
        }

        override fun onResult(first: String, second: String) {
            ThreadPools.postOnMain {
                invokeCallback(onComplete)
            }
            ThreadPools.submitNonNetwork {
                installHae(first, url)
            }
        }
    }

    override fun setup(application: Application) {
        StatSdk.init(application)
        // The statistics SDK is always initialised, but its post-privacy step runs only when the
        // privacy setting reports it is accepted.
        if (AppSetting.getInstance().isPrivacyConfigOk) {
            StatSdk.initAfterPrivacy(application)
        }
        TencentAdProvider.instance.init(application)
    }

    override fun teardown(appcontext: Application) {
        TencentAdProvider.instance.unregisterListener()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun showFragment(activity: MyBaseActivity, fragmentContainerId: Int) {

    }

    override fun showText(
        context: Context?,
        text: String,
        fragmentContainerId: Int,
        onComplete: HideListener?
    ) {
        handleText(context, text, fragmentContainerId, onComplete)
    }

    /**
     * Holds URLs that already led to a download dialog or a header lookup. This set is
     * synchronised, while handledUids below is a plain list used from handleShareUid.
     */
    private var handledUrls: MutableSet<String> = Collections.synchronizedSet(HashSet())
    private val handledUids = mutableListOf<String>()

    /**
     * Text that was handled before ends at once with onHide. Otherwise the checks run in a fixed
     * order, so text matching the uid pattern never reaches the share-link or file checks. A URL
     * is recorded in handledUrls only when a dialog was shown or the background lookup was
     * started, so share links and unrecognised text can be processed again.
     */
    fun handleText(
        context: Context?, text: String,
        fragmentContainerId: Int,
        onComplete: HideListener?
    ) {
        if (handledUrls.contains(text)) {
            onComplete?.onHide()
            return
        }
        if (handleShareUid(context, text, fragmentContainerId, onComplete)) {
            return
        }
        if (handleShareLink(text, fragmentContainerId, onComplete)) {
            return
        }
        val ext = FileUtils.getFileExt(text)
        var handled = handleFileDownload(text, ext, onComplete)
        if (handled) {
            handledUrls.add(text)
        }
        //最后下载并判断
        if (!handled) {
            // When no extension matched, the URL is marked as handled before the lookup starts, so
            // a second paste during the lookup returns early. The header filename then decides the
            // type.
            if (HttpManage.isLocalFile(text)) {
                handledUrls.add(text)
                ThreadPools.executeOnNetworkPool {
                    downloadThenHandle(text, onComplete, this)
                }
            }
        }

        if (onComplete != null) {
            onComplete.onHide()
            return
        }
    }

    /**
     * Matches only text that contains the fixed marker phrase, uid= and share.html? together. It
     * returns true when a detail page was scheduled or the uid was already handled. Otherwise it
     * calls onHide and returns false.
     */
    fun handleShareUid(
        context: Context?, text: String, fragmentContainerId: Int,
        onComplete: HideListener?
    ): Boolean {
        if (text.contains("#趣拍盒子，简单有趣#") && text.contains("uid=") &&
            text.contains("share.html?")
        ) {
            //提取出来uid=
            val uidIndex = text.indexOf("uid=")
            //从uidIndex向后寻找空格
            val blankIndex = text.indexOf(' ', uidIndex + 4)
            // The uid must be followed by a space. For "...share.html?uid=42 next" the slice
            // between uid= and the space is 42. A uid at the very end of the text finds no space,
            // and the text is rejected.
            if (blankIndex > 0) {
                val uid = text.substring(uidIndex + 4, blankIndex)
                if (!TextUtils.isEmpty(uid)) {
                    if (handledUids.contains(uid)) {
                        onComplete?.onHide()
                        return true
                    }
                    // The uid is recorded before the page opens. The page opens half a second
                    // later on the main thread, with onComplete passed through to it.
                    handledUids.add(uid)
                    ThreadPools.postOnMainWithDelay(Runnable {
                        openDetailPage(fragmentContainerId, uid, onComplete)
                    }, 500)
                    return true
                } else {
                    onComplete?.onHide()
                    return false
                }
            } else {
                onComplete?.onHide()
                return false
            }
        } else {
            onComplete?.onHide()
            return false
        }
    }

    fun handleShareLink(
        text: String, fragmentContainerId: Int, onComplete: HideListener?
    ): Boolean {
        try {
            // trim leading and trailing whitespace
            var start = 0
            var end = text.length - 1
            var stage = 0
            // Two-stage trim of characters at or below space. Stage 0 moves start past leading
            // ones, then stage 1 moves end back over trailing ones. For "  ab " start stops at 2
            // and end at 3, giving "ab". Empty or all-blank text yields an empty string.
            while (start <= end) {
                val c = if (stage == 0) text[start] else text[end]
                if (stage == 0 && c <= ' ') {
                    ++start
                    continue
                }
                if (stage == 1 && c <= ' ') {
                    --end
                    continue
                }
                if (stage == 0) {
                    stage = 1
                } else {
                    break
                }
            }
            val text = text.subSequence(start, end + 1).toString()
            if (!HttpManage.isLocalFile(text)) {
                return false
            }

            //支持的
            if (!text.contains("shares.example")) {
                return false
            }
            if (!text.contains("shareby=")) {
                return false
            }
            if (!text.contains("rid=")) {
                return false
            }
            var shareBy = ""
            // shareby runs to the next & or to the end. For ...?shareby=abc&rid=9 it is abc, and
            // rid, parsed the same way, is 9. The +8 and +4 offsets skip the key names.
            var shareByIndex = text.indexOf("shareby=")
            if (shareByIndex < 0) {
                shareBy = ""
            } else {
                val shareByEnd = text.indexOf("&", shareByIndex + 8)
                if (shareByEnd > 0) {
                    shareBy = text.substring(shareByIndex + 8, shareByEnd)
                } else {
                    shareBy = text.substring(shareByIndex + 8)
                }
            }
            val ridIndex = text.indexOf("rid=")
            var resId = "";
            if (ridIndex < 0) {
                AppLogger.error(ModuleTag.TAG, "failed to find rid,text:%s", text)
                return false
            } else {
                val ridEnd = text.indexOf("&", ridIndex + 4)
                if (ridEnd < 0) {
                    resId = text.substring(ridIndex + 4)
                } else {
                    resId = text.substring(ridIndex + 4, ridEnd)
                }
            }
            if (TextUtils.isEmpty(resId)) {
                return false
            }

            // A link whose shareby equals the current auth token is reported as handled without
            // opening anything.
            if (TextUtils.equals(shareBy, EmojiDataLayer.getInstance().getAuthToken())) {
                return true
            }

            // The buy page opens one second later on the main thread. onComplete is not handed to
            // it.
            ThreadPools.postOnMainWithDelay(Runnable {
                openBuyPage(resId, shareBy, fragmentContainerId)
            }, 1000)

            return true
        } catch (e: Exception) {
            // Any exception during parsing is logged and the link counts as not handled, so
            // handleText goes on to the file checks.
            AppLogger.error(ModuleTag.TAG, e)
            return false
        }

    }

    /**
     * Returns true only when a download dialog was shown. On every other path that returns
     * normally it calls onHide first. An exception is logged and returns false without onHide.
     */
    fun handleFileDownload(
        url: String,
        fileext: String,
        onComplete: HideListener?
    ): Boolean {
        try {
            if (TextUtils.isEmpty(fileext)) {
                AppLogger.error(
                    ModuleTag.TAG,
                    "fileext is null,hae download check failed"
                )
                onComplete?.onHide()
                return false
            }
            val lcext = fileext.lowercase(Locale.ROOT)
            if (TextUtils.equals(lcext, "hae")) {
                val rootDir = FileUtils.getAEWorksDir()
                // A hae URL inside the local AE works directory gets no dialog. It falls through
                // to the font check with the same extension.
                if (!url.contains(rootDir)) {
                    AppLogger.error(ModuleTag.TAG, "detect hae, try to download")
                    MakerHub.showDownloadDialog(
                        url, R.string.hae_download_content,
                        R.string.hae_download_title, HaeInstallCallback(onComplete, url)
                    )
                    return true
                }
            }

            if (FontManager.isSupportedExtension(lcext)) {
                //字体
                MakerHub.showDownloadDialog(
                    url, R.string.hae_download_font_content,
                    R.string.hae_download_font_title, FontInstallCallback(onComplete, url)
                )
                return true
            }
            onComplete?.onHide()
            return false

        } catch (e: Exception) {
            AppLogger.error(ModuleTag.TAG, e)
        }
        return false
    }

    companion object {
        private fun openDetailPage(fragmentContainerId: Int, uid: String, onComplete: HideListener?) {
            val activity = MakerHub.getActivity();
            UserPageFragment.connectMaster(activity, fragmentContainerId, uid, onComplete);
        }

        private fun openBuyPage(resId: String, shareBy: String, fragmentContainerId: Int) {
            AppLogger.error(
                ModuleTag.TAG,
                "copytextdetect, start buypage resid:%s,shareby:%s", resId, shareBy
            )
            val activity = MakerHub.getActivity();
            AETemplateFlow.downloadAndOpenTemplate(fragmentContainerId, activity, resId, shareBy);

        }

        private fun runCallback(onComplete: HideListener?) {
            onComplete?.apply { onHide() }
        }

        /**
         * Runs on the network pool: the file name comes from the response header for url, and its
         * extension decides the handling. With no extension, only onComplete runs, on the main
         * thread. Otherwise handleFileDownload runs on the main thread with the original url and
         * the header's extension.
         */
        private fun downloadThenHandle(url: String, onComplete: HideListener?, handler: ShareLinkHandler) {
            val filename = HttpManage.getInstance().fetchHeaderFilename(url)
            val ext = FileUtils.getFileExt(filename)
            if (TextUtils.isEmpty(ext)) {
                ThreadPools.postOnMain {
                    runCallback(onComplete)
                }
                return
            }
            ThreadPools.postOnMain {
                handleDownloaded(handler, url, ext, onComplete)
            }
        }

        private fun handleDownloaded(
            handler: ShareLinkHandler,
            url: String,
            ext: String,
            onComplete: HideListener?
        ) {
            handler.handleFileDownload(url, ext, onComplete)
        }
    }
}

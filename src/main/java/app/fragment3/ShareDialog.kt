/*
 * Shows a bottom-anchored sharing dialog for one resource. It displays the promotion commission
 * and its share of the price, then offers copying a link or sharing to QQ or WeChat. The share
 * link and preview bitmap live in two fields: onCreate starts filling them, and requireShareLink
 * and requireQrCode fill in what is missing behind a loading dialog before a share handler runs.
 * After a successful share, each handler tracks a template share event for template items; every
 * handler then cancels the item's download when it is not the user's own and dismisses the dialog.
 */
package app.fragment3

import app.config.MakerHub
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import app.callback.ActionCallback
import com.elrirel.R
import com.elrirel.analytics.ProductAnalytics
import com.elrirel.data.MySize
import com.elrirel.data.TYUserPublicInfo
import com.elrirel.mode.MyImageManage
import app.ui.ClipboardHelper as ClipboardUtils
import app.ui.ToastUtils
import layout.ae.goods.base.UserBaseResource
import layout.ae.goods.template.AETemplateItem
import app.async.HideListener
import app.picker.LoadingDialog
import app.goods.GoodsManageLocator as GoodsServices
import app.share.ShareManage
import app.util2.CancelToken
import app.util2.AppUtils as ScreenUtils
import com.elrirel.utils.ThreadUtils

/**
 * 显示分享资源的弹窗
 */
class ShareDialog : Dialog {
    private val item: UserBaseResource  //要分享的资源
    private val userInfo: TYUserPublicInfo
    /**
     * 分享链接，获取失败时为 noLinkStr
     */
    private var shareLink: String? = null
    /**
     * Preview image used as the WeChat share picture; loadPreviewImage sets it, using a
     * placeholder when loading fails.
     */
    private var qrBitmap: Bitmap? = null

    /**
     * Uses the CustomDialog style as the default theme.
     */
    public constructor(item: UserBaseResource, userInfo: TYUserPublicInfo, context: Context)
            : this(item, userInfo, context, R.style.CustomDialog)

    public constructor(item: UserBaseResource, userInfo: TYUserPublicInfo, context: Context, theme: Int) : super(context, theme) {
        this.item = item
        this.userInfo = userInfo
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.share_to_make_money)
        // A template item may already carry a share URI. When it is empty, a fetch starts now so
        // the link may be ready before a button is pressed. An empty result leaves shareLink
        // empty, and the require methods fetch again.
        if (item is AETemplateItem) {
            this.shareLink = (item as AETemplateItem).shareUri
            if (TextUtils.isEmpty(shareLink))
                GoodsServices.getGoodsManage().loadResContent(
                        item.resId
                ) { link ->
                    shareLink = link
                }
        }
        setOnCancelListener { dialog -> dismiss() }
        val shareToMoney = findViewById<TextView>(R.id.share_to_money)
        //价格格式：假如价格是100分，以元为单位，那么要转成1元
        val money = String.format("%.2f\uffe5", item.promoteCommission / 100.0f)

        // The %.2f format turns a commission of 150 into "1.50￥", which is appended to the label
        // text.
        shareToMoney.text = context.getString(R.string.res_share_makemoney) + money

        val shareDetail = findViewById<TextView>(R.id.share_detail)
        //佣金占售价的百分比
        var rate = if (item.price <= 0) 0 else 100 * item.promoteCommission / item.price
        // A non-positive price yields 0 and avoids a division by zero. Otherwise, a commission of
        // 150 and a price of 1000 give 100*150/1000 = 15, shown as "15%".
        val rateStr = rate.toString() + "%"
        shareDetail.text = context.getString(R.string.res_share_desc) + money + "(" + rateStr + ")"
        // Tapping the outer container or cancel closes the dialog; the four share rows route to
        // their handlers.
        findViewById<ViewGroup>(R.id.container).setOnClickListener { dialog -> dismiss() }
        findViewById<ViewGroup>(R.id.cancel).setOnClickListener { dialog -> dismiss() }
        findViewById<ViewGroup>(R.id.sharebyqq).setOnClickListener { view -> shareToQq() }
        findViewById<ViewGroup>(R.id.sharebywechat).setOnClickListener { view -> shareToWechat() }
        findViewById<ViewGroup>(R.id.sharebywechatcircle).setOnClickListener { view -> shareToWechatCircle() }
        findViewById<ViewGroup>(R.id.copylink).setOnClickListener { view -> copyLink() }
        super.setCancelable(true)

        // The window is anchored at the bottom and stretched to the display width, with its height
        // following the content.
        val window = window!!
        window.setGravity(Gravity.BOTTOM)
        val d = window.windowManager.defaultDisplay // 获取屏幕宽、高用

        val lp = window.attributes
        lp.width = d.width // 宽度设置为屏幕
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT // 高度自适应内容
        window.attributes = lp
        //加载分享的封面图
        loadPreviewImage { }
    }

    //确保分享链接和预览图都加载好后再执行回调
    private fun requireQrCode(onComplete: HideListener) {
        //没有链接或者没有预览图
        if (TextUtils.isEmpty(shareLink) || qrBitmap == null) {
            // At least one value is missing. A loading dialog covers both fetches, and whichever
            // callback arrives second sees the other value present and finishes.
            val progressDialog = LoadingDialog(context)
            progressDialog.setMessageRes(R.string.loadingdialogdefaulttext)
            progressDialog.show()
            // For items that are not AETemplateItem no link is requested: they are marked as a
            // failed lookup, so onComplete runs once the image arrives.
            if (item is AETemplateItem) {
                GoodsServices.getGoodsManage().loadResContent(
                        item.resId
                ) { link ->
                    shareLink = link
                    //获取失败时标记为没有链接
                    if (TextUtils.isEmpty(shareLink)) {
                        // The marker makes the link non-empty so the image callback can still
                        // finish; share handlers then detect the marker and show the failure
                        // toast.
                        shareLink = noLinkStr
                    }
                    // Dialog dismissal and onComplete are posted to the main thread.
                    ThreadUtils.runOnMainThread { if (qrBitmap != null) {
                        progressDialog.dismiss()
                        onComplete.onHide()
                    }  }
                }
            } else {
                shareLink = noLinkStr
            }
            loadPreviewImage { //有可能是先加载的预览图，所以这里两个条件都检查
                if (!TextUtils.isEmpty(shareLink)) {
                    progressDialog.dismiss()
                    onComplete.onHide()
                }
            }
        } else {
            // Both values are already present, so this completes at once without a loading dialog.
            onComplete.onHide()
        }
    }

    private fun loadPreviewImage(onLoaded: HideListener) {
        // Requests a square bitmap for item.previewUri, 600 scaled by density per side. The token
        // lets the loader see that the dialog has closed.
        val w = ScreenUtils.scaleByDensity(600)
        MyImageManage.getInstance().loadBitmap(item.previewUri, MySize(w, w),
                CancelToken { isNotShowing() },
                //下载预览图
                object : MyImageManage.BitmapLoadCallback {
            override fun onError(e: Exception) {
                // A failed load falls back to the image-not-exist bitmap, so qrBitmap is non-null
                // afterwards and requireQrCode can still complete.
                qrBitmap = MyImageManage.getImageNotExistBitmap()
                onLoaded.onHide()
            }

            override fun onSuccess(resource: Bitmap) {
                qrBitmap = resource
                onLoaded.onHide()
            }
        })

    }

    //检查是否关闭了对话框，
    fun isNotShowing(): Boolean {
        return !isShowing

    }

    //确保请求到链接然后再执行回调
    protected fun requireShareLink(onComplete: ActionCallback<String?>) {
        // Copies the field once so the check and the callback see the same value; a cached link
        // returns at once with no dialog.
        val link = shareLink
        if (!TextUtils.isEmpty(link)) {
            onComplete.doAction(link)
            return
        }
        //若没有link的话，那么显示loading弹窗，等待返回url
        val progressDialog = LoadingDialog(context)
        progressDialog.setMessageRes(R.string.loadingdialogdefaulttext)
        progressDialog.show()
        // For items that are not AETemplateItem no link is requested; the loading dialog closes
        // and onComplete runs with no link.
        if (item is AETemplateItem) {
            GoodsServices.getGoodsManage().loadResContent(
                    item.resId
            ) { link ->
                shareLink = link
                // The fetched value is cached even if empty. onComplete receives it on the main
                // thread, and callers treat an empty value as a failure.
                ThreadUtils.runOnMainThread { progressDialog.dismiss()
                    onComplete.doAction(shareLink) }
            }
        } else {
            progressDialog.dismiss()
            onComplete.doAction(null)
        }
    }

    private fun copyLink() {
        requireShareLink(object : ActionCallback<String?> {
            override fun doAction(link: String?) {
                // An empty or null link shows the failure toast. Otherwise the full URL with
                // sharer and resource parameters goes to the clipboard.
                if (TextUtils.isEmpty(link)) {
                    ToastUtils.showShortToast(context, R.string.res_share_failgetlink)
                } else {
                    //复制到剪切板
                    ClipboardUtils.copyText(context, getShareUrl())

                    if (item is AETemplateItem)
                        ProductAnalytics.trackTemplateEvent(
                            event = "template_share",
                            resId = (item as AETemplateItem).resId,
                            subProperties = mapOf("stage" to "initiated")
                        )
                }
                //不是自己的资源，要取消这个资源的下载
                if (!item.isMyItem) {
                    GoodsServices.getGoodsManage().cancelDownload(item.resId)
                }

                // Dismisses on both success and failure.
                dismiss()
            }
        })

    }


    private fun shareToQq() {
        requireShareLink(object : ActionCallback<String?> {
            override fun doAction(link: String?) {
                if (TextUtils.isEmpty(link)) {
                    ToastUtils.showShortToast(context, R.string.res_share_failgetlink)
                } else {

                    val url = getShareUrl()
                    // The description falls back to the title when the resource description is
                    // empty.
                    val des = if (item.resDescription.length > 0) item.resDescription else item.title
                    val template = item as? AETemplateItem
                    // For templates, the initiated event is tracked and its return value kept.
                    // That value is passed back when the QQ share callback fires, so the
                    // platform_confirmed stage is recorded. For other items it stays null and no
                    // confirmation event is sent.
                    val platform = template?.let {
                        ProductAnalytics.trackTemplateEvent(
                            event = "template_share",
                            resId = it.resId,
                            subProperties = mapOf("stage" to "initiated")
                        )
                    }
                    ShareManage.shareToQqApp(url, des, item.title, MakerHub.getCurrentActivity()) {
                        platform?.let {
                            ProductAnalytics.trackTemplateEventStage(
                                "template_share",
                                item.resId,
                                mapOf("stage" to "platform_confirmed"),
                                it
                            )
                        }
                    }
                }
                //不是自己的资源，要取消这个资源的下载
                if (!item.isMyItem) {
                    GoodsServices.getGoodsManage().cancelDownload(item.resId)
                }

                dismiss()
            }
        })
    }

    private fun getShareUrl(): String {
        // Precondition: shareLink is non-null, and callers only reach this after checking the
        // link. Example: link L, user 7 and resource 42 give "L?shareby=7&rid=42".
        return shareLink!! + "?shareby=" + userInfo.userId + "&rid=" + item.resId
    }


    private fun shareToWechatCircle() {
        //链接和预览图都准备好后再分享
        requireQrCode {
            // requireQrCode leaves a non-empty link and a bitmap here, so only the noLinkStr
            // marker signals failure.
            if (shareLink == noLinkStr) {
                //分享失败，因为没有分享链接
                ToastUtils.showShortToast(context, R.string.res_share_failgetlink)
            } else {
                val url = getShareUrl()
                val des = if (item.resDescription.length > 0) item.resDescription else item.title
                ShareManage.shareImageToWechatFriend(MakerHub.getCurrentActivity(), item.title, des, url, qrBitmap)

                (item as? AETemplateItem)?.let {
                    ProductAnalytics.trackTemplateEvent(
                        event = "template_share",
                        resId = it.resId,
                        subProperties = mapOf("stage" to "initiated")
                    )
                }
            }

            //不是自己的资源，要取消这个资源的下载
            if (!item.isMyItem) {
                GoodsServices.getGoodsManage().cancelDownload(item.resId)
            }
            dismiss()

        }
    }

    /**
     * Marker stored in shareLink after a failed lookup. It is initialized during construction,
     * before onCreate or any click handler reads it.
     */
    private val noLinkStr = "no"

    private fun shareToWechat() {
        //链接和预览图都准备好后再分享
        requireQrCode {
            // Same flow as shareToWechatCircle, differing only in the ShareManage call.
            if (shareLink == noLinkStr) {
                //分享失败，因为没有分享链接
                ToastUtils.showShortToast(context, R.string.res_share_failgetlink)
            } else {
                val url = getShareUrl()
                val des = if (item.resDescription.length > 0) item.resDescription else item.title
                ShareManage.shareImageToWechatTimeline(MakerHub.getCurrentActivity(), item.title, des, url, qrBitmap)

                (item as? AETemplateItem)?.let {
                    ProductAnalytics.trackTemplateEvent(
                        event = "template_share",
                        resId = it.resId,
                        subProperties = mapOf("stage" to "initiated")
                    )
                }
            }

            //不是自己的资源，要取消这个资源的下载
            if (!item.isMyItem) {
                GoodsServices.getGoodsManage().cancelDownload(item.resId)
            }
            dismiss()

        }
    }


}

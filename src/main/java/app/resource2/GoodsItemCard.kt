/*
 * Fills a recycler row for a priced resource with its title, price and VIP price, the owner's name
 * and picture, a preview image and a status area. Depending on the item's state, the status area
 * shows a buy icon, a use button, a sold count or a status label. Upload progress reaches the card
 * through a callback that is created once and stored on the item. Each event hops to the main
 * thread, is dropped unless it concerns the current item.resource, and then updates the circular
 * progress bar and tells actionRef. bindHolder must run before any other view method, because it
 * assigns every lateinit view.
 */
package app.resource2

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.callback.ActionCallback
import app.callback.ResourceCallback
import app.catalog.CountFormatter
import app.catalog.ResourceItem
import app.recycler2.CommonViewHolder
import app.ui.ToastUtils
import app.util2.ThreadPools
import com.dinuscxj.progressbar.CircleProgressBar
import com.elrirel.R
import de.hdodenhof.circleimageview.CircleImageView
import java.lang.ref.WeakReference
import layout.ae.goods.base.UserBaseResource
import layout.common.views.MyImageView

/**
 * Subclasses decide the bought state and the click actions. The four flags choose which sections
 * bindHolder fills or hides.
 */
abstract class GoodsItemCard<T : UserBaseResource>(context: Context, item: ResourceItem<T>, private var showStatus: Boolean = true,
                                                   private var showPriceInfo: Boolean = true, private var showUserImage: Boolean = false,
                                                   private var showSellInfo: Boolean = false)
    : ResourceItemBase<T>(context, item) {
    lateinit var useCount: TextView
    lateinit var textView90: TextView
    lateinit var textView91: TextView
    lateinit var preview: MyImageView
    lateinit var status: TextView
    lateinit var progressBar: CircleProgressBar
    lateinit var userPic: CircleImageView
    lateinit var userName: TextView
    lateinit var statusImage: ImageView
    /**
     * Held weakly so the card does not keep its receiver alive. It is called after start, error
     * and finish events.
     */
    var actionRef: WeakReference<ActionCallback<GoodsItemCard<T>>>? = null
    /**
     * Last fraction passed to setProgress3.
     */
    var progress = 0f
    var listener: ResourceCallback<UserBaseResource>? = null
        get() {
            if (field == null) {
                field = object : ResourceCallback<UserBaseResource> {
                    override fun onStart(obj: UserBaseResource) {
                        run {
                            ThreadPools.runOnUiThread {
                                // Events whose object is not equal to item.resource are ignored.
                                if (item.resource == obj) {
                                    setProgressVisible(true)
                                    item.startDownloading()
                                    actionRef?.get()?.doAction(this@GoodsItemCard)
                                }
                            }
                        }
                    }

                    override fun onError(obj: UserBaseResource, error: String?) {
                        ThreadPools.postOnMain {
                            if (item.resource == obj) {
                                // A null error is stored as an empty string.
                                item.errorMessage = error
                                        ?: ""
                                actionRef?.get()?.doAction(this@GoodsItemCard)
                                ToastUtils.showShortToast(context, error)
                            }
                        }
                    }

                    override fun onFinish(obj: UserBaseResource) {

                        ThreadPools.postOnMain {
                            if (item.resource == obj) {
                                setProgressVisible(false)
                                item.finish()
                                // Detaches the callback once the item has finished, so it gets no
                                // more events.
                                item.listener = null
                                actionRef?.get()?.doAction(this@GoodsItemCard)
                            }
                        }
                    }

                    override fun onProgress(obj: UserBaseResource, curr: Long, total: Long) {
                        ThreadPools.runOnUiThread {
                            if (item.resource == obj) {
                                setProgressVisible(true)
                                // Fraction of bytes done, for example 512 of 2048 gives 0.25.
                                setProgress3(curr.toFloat() / total)
                            }

                        }
                    }

                }
            }
            return field
        }

    fun registerListener() {
        // Stores the cached callback on the item so the item's events reach this card.
        item.listener = listener
    }

    open fun refresh() {
        updateStatus()
        if (item.isUploading) setProgressVisible(true) else setProgressVisible(false)
    }

    fun showBuyButton() {
        status.visibility = View.GONE
        statusImage.visibility = View.VISIBLE
        // Replaces the empty listener set by updateStatus.
        statusImage.setOnClickListener { onBuyClick() }
        if (isBought()) statusImage.setImageResource(R.drawable.res_bought) else statusImage.setImageResource(R.drawable.res_buy)
    }

    abstract fun isBought(): Boolean
    abstract fun onBuyClick()
    abstract fun onPreviewClick()

    open fun setProgress3(value: Float) {
        progress = value
        // Scales to the 0–100 range set in setProgressVisible, truncating, so 0.374 becomes 37.
        progressBar.setProgress((100 * value).toInt())
    }

    fun showUseButton(onUse: ActionCallback<GoodsItemCard<T>>?) {
        statusImage.visibility = View.GONE
        status.visibility = View.VISIBLE
        status.setText(R.string.use)
        status.setTextColor(Color.RED)
        status.setOnClickListener {
            // A null onUse makes the click do nothing.
            if (onUse != null) onUse.doAction(this)
        }
    }

    fun setProgressVisible(show: Boolean) {
        if (show) {
            // The maximum is set only when the bar becomes visible, so repeated progress calls do
            // not touch it again.
            if (progressBar.visibility != View.VISIBLE) {
                progressBar.visibility = View.VISIBLE
                progressBar.max = 100
            }
        } else {
            progressBar.visibility = View.GONE
        }
    }


    open fun updateStatus() {
        // Resets the colour and both click handlers first, so handlers from showUseButton or
        // showBuyButton do not stay on a reused view.
        status.setTextColor(context.resources.getColor(R.color.text))
        status.setOnClickListener {}
        statusImage.setOnClickListener {}
        // Checks run in order: on sale beats owned, and owned beats the lifecycle labels below.
        if (item.isOnSale) {
            if (item.resource.price <= 0) {
                status.visibility = View.GONE
            } else {
                status.visibility = View.GONE
            }
            showBuyButton()
            return
        }
        // An owned free item hides both views. Someone else's item gets the buy icon. The seller's
        // own item shows a sold count only when showSellInfo is set and the count is above zero.
        if (item.isOwned) {
            if (item.resource.price <= 0) {
                status.visibility = View.GONE
                statusImage.visibility = View.GONE
                return
            }
            if (!item.resource.isMyItem) {
                status.visibility = View.GONE
                showBuyButton()
                return
            }
            //专门显示有人买了
            if (showSellInfo && item.resource.buyUserCount > 0) {
                status.visibility = View.VISIBLE
                val buy = context.getString(R.string.res_alreadysold)
                status.text = buy + CountFormatter.formatCount(context, item.resource.buyUserCount.toInt(), false)
                return
            }
            status.visibility = View.GONE
            return
        }
        // The first true flag picks the label, in the order editing, uploading, review, rejected,
        // failed, deleted, with the unknown label as the fallback.
        val statusId = if (item.isEditing) R.string.goods_duringEdit else if (item.isUploading) R.string.goods_status_upload else if (item.isInReview) R.string.goods_status_duringReview else if (item.isRejected) R.string.goods_status_reject else if (item.isFailed) R.string.goods_status_error else if (item.isDeleted) R.string.goods_delete else R.string.goods_unknownstatus
        status.visibility = View.VISIBLE
        status.setText(context.getText(statusId))
    }

    override fun bindHolder(holder: CommonViewHolder) {
        useCount = holder.getView(R.id.useCount) as TextView
        preview = holder.getView(R.id.preview) as MyImageView
        status = holder.getView(R.id.status) as TextView
        progressBar = holder.getView(R.id.progressBar) as CircleProgressBar
        // Stays hidden until the upload check near the end of bindHolder.
        progressBar.setVisibility(View.GONE)
        userPic = holder.getView(R.id.userpic) as CircleImageView
        userName = holder.getView(R.id.username) as TextView
        statusImage = holder.getView(R.id.imageView68) as ImageView
        //使用数量
        if (showSellInfo) {
            val useCountText = CountFormatter.formatBuyUserCount(context, item.resource)
            // An empty formatted count hides the view.
            if (useCountText.length < 1) useCount.visibility = View.GONE else {
                useCount.visibility = View.VISIBLE
                useCount.text = useCountText
            }
        } else {
            useCount.visibility = View.GONE
        }
        textView90 = holder.getView(R.id.textView90) as TextView
        textView90.text = item.resource.title
        textView91 = holder.getView(R.id.textView91) as TextView
        if (showPriceInfo) {
            val vipTip = context.getString(R.string.publish_vipprice)
            // Prices are kept in hundredths, so a vipPrice of 1999 is shown as the money unit
            // followed by 19.99.
            val vipInfo = String.format(vipTip + ":" + context.getString(R.string.moneyunit) + "%.2f", item.resource.vipPrice / 100.0f)
            val priceInfo = String.format(context.getString(R.string.moneyunit) + "%.2f", item.resource.price / 100.0f)
            textView91.text = priceInfo + "\n" + vipInfo
        } else {
            textView91.visibility = View.GONE
        }
        // The status is hidden by default and filled only when showStatus is set.
        status.visibility = View.GONE
        if (showStatus) updateStatus()
        //设置用户信息
        if (showUserImage) {
            userPic.visibility = View.VISIBLE
            userName.visibility = View.VISIBLE
            val userInfo = item.resource.userInfo
            // With null userInfo, the name and picture views are made visible but their content is
            // not set.
            if (userInfo != null) {
                userName.text = userInfo.nickName
                val userImageUrl = userInfo.userImageUrl
                if (!TextUtils.isEmpty(userImageUrl)) {
                    MyImageView.loadImageUrl(userPic, userImageUrl)
                }
            }
        } else {
            userPic.visibility = View.GONE
            userName.visibility = View.GONE
        }
        if (item.isUploading) {
            setProgressVisible(true)
        } else {
            setProgressVisible(false)
        }
        // Only uploading or editing items listen for progress.
        if (item.isUploading || item.isEditing) {
            //监听上传完成情况
            registerListener()
        }
        preview.retryOnFail = false
        preview.setImageUrl(item.resource.previewUri, null, false, item.resource.previewFileSize)
        preview.setImageClickListener { onPreviewClick() }
        preview.setImageUrl(item.resource.previewUri, null, false, item.resource.previewFileSize)
        // Any status change on the item re-runs refresh, which redraws the status and the progress
        // bar visibility.
        item.statusListener = ActionCallback { refresh() }
    }

}

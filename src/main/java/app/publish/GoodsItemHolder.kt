/*
 * Binds one template list row from a recycled view holder. The constructor looks up every child
 * view, registers itself on the model through a weak reference, wires the click handlers and then
 * calls bindData to fill in the title, prices, status, author and preview. The model's upload
 * callbacks later reach back through that weak reference to show and advance the progress ring.
 * updateStatus picks the status line from the item's flags and may replace it with a buy button
 * whose click goes to the buy callback.
 */
package app.publish

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.callback.ActionCallback
import callback.ResultCallback
import app.catalog.CountFormatter
import app.catalog.ResourceListFragment
import app.goods.GoodsManageLocator
import app.recycler2.CommonViewHolder
import com.dinuscxj.progressbar.CircleProgressBar
import com.elrirel.R
import de.hdodenhof.circleimageview.CircleImageView
import layout.ae.goods.template.AETemplateItem
import layout.common.views.MyImageView
import java.lang.ref.WeakReference

/**
 * The fragment is held weakly, so once it is collected the callbacks receive null instead of
 * keeping it alive. Constructing the holder is what binds it, so no separate bind call is needed.
 */
open class GoodsItemHolder(val fragWeak: WeakReference<ResourceListFragment<TemplateItemModel>>,
                        val context: Context,
                        holder: CommonViewHolder,
                        val item: TemplateItemModel,
                        val onClickItem: ResultCallback<TemplateItemModel, ResourceListFragment<TemplateItemModel>?>?,
                        val onBuyItem:ResultCallback<ResourceListFragment<TemplateItemModel>?,TemplateItemModel>?) {

    val useCountView: TextView
    val preview: MyImageView
    val statusIcon: ImageView
    val statusContainer: ViewGroup
    val statusText: TextView
    val progressBar: CircleProgressBar
    val userPic:CircleImageView
    val userName: TextView
    val useCountTwoView:TextView
    val titleView:TextView
    val priceView:TextView
    /**
     * Called with this holder when either the avatar or the nickname is tapped; until it is set,
     * those taps do nothing.
     */
    var listener:ActionCallback<GoodsItemHolder>?=null

    init {

        // This lets the model's upload callbacks find the row that currently shows it; a later
        // holder for the same model replaces the reference.
        item.viewHolderRef = WeakReference(this)
        useCountView = holder.getView(R.id.useCount) as TextView
        preview = holder.getView(R.id.preview) as MyImageView
        statusIcon = holder.getView(R.id.imageView68) as ImageView
        statusContainer = holder.getView(R.id.status_container) as ViewGroup
        statusText = holder.getView(R.id.status) as TextView
        progressBar = holder.getView(R.id.progressBar) as CircleProgressBar
        // Starting hidden makes the first setProgressVisible(true) a real transition, so that call
        // also sets the maximum to 100.
        progressBar.visibility = View.GONE
        userPic = holder.getView(R.id.userpic) as CircleImageView
        userName = holder.getView(R.id.username) as TextView
        useCountTwoView = holder.getView(R.id.useCount2) as TextView
        titleView = holder.getView(R.id.textView90) as TextView
        priceView = holder.getView(R.id.textView91) as TextView

        preview.retryOnFail = false
        preview.setImageClickListener { view ->
            performClickItem()
        }

        userPic.setOnClickListener { view -> listener?.doAction(this) }
        userName.setOnClickListener { view-> listener?.doAction(this)}

        bindData()

    }

    fun performBuy(){
        onBuyItem?.let {
            // The fragment comes first here but second in performClickItem, and it is null once
            // the fragment has been collected.
            it.onResult(fragWeak.get(),item)
        }
    }

    fun performClickItem(){
        onClickItem?.let {
            it.onResult(item,fragWeak.get())
        }
    }

    fun bindData(){
        val formattedUsed = CountFormatter.formatCount(context, item.item.item.useCount)
        // An empty formatted count hides the view instead of showing a blank label.
        if(formattedUsed.length < 1){
            useCountView.visibility = View.GONE
        }else{
            useCountView.visibility = View.VISIBLE
            useCountView.setText(formattedUsed)
        }

        // The wrapped item must be an AETemplateItem, or this cast throws.
        val data = item.item.item as AETemplateItem

        titleView.text = data.title

        if(item.showPriceInfo) {
            priceView.visibility = View.VISIBLE
            // 第一行为原价，第二行为会员价
            val vipPriceText = String.format(context.getString(R.string.publish_vipprice).plus(":").plus(context.getString(R.string.moneyunit))
                .plus("%.2f"), data.vipPrice / 100.0f)
            // Stored prices are divided by 100 and shown with two decimals, so a price of 1999
            // renders as the currency unit followed by 19.99.
            val priceText = String.format(context.getString(R.string.moneyunit) + "%.2f", data.price / 100.0f)
            priceView.text = priceText.plus("\n").plus(vipPriceText)
        }else{
            // Both branches set visibility, so a recycled view that was hidden shows prices
            // again when they are enabled.
            priceView.visibility = View.GONE
        }

        if(item.showStatus) {
            updateStatus()
        } else {
            // Clearing the click listener stops a recycled row from still opening the buy flow
            // after status display is turned off.
            statusText.visibility = View.INVISIBLE
            statusIcon.visibility = View.GONE
            statusIcon.setOnClickListener(null)
        }

        if(item.showUserImage){
            userPic.visibility = View.VISIBLE
            userName.visibility = View.VISIBLE
            if(data.userInfo != null){
                userName.text = data.userInfo!!.nickName
                val picUrl = data.userInfo!!.userImageUrl
                // An empty avatar URL clears the previous image rather than loading
                // nothing.
                if(!TextUtils.isEmpty(picUrl)) {
                    MyImageView.loadImageUrl(userPic,picUrl)
                } else {
                    userPic.setImageDrawable(null)
                }
            } else {
                // Without user info, the name and avatar are blanked so a recycled row does not
                // keep showing the previous author.
                userName.text = ""
                userPic.setImageDrawable(null)
            }
        } else {
            userPic.visibility = View.GONE
            userName.visibility = View.GONE
        }

        // Only the ring's visibility follows the upload flag here; the percentage itself changes
        // only through setProgress.
        if(item.item.isUploading){
            setProgressVisible(true)
        } else {
            setProgressVisible(false)
        }

        if(!data.isUpdateProj()) {
            preview.setImageUrl(data.previewUri, null, false, data.previewFileSize)
        }else{
            // An update project previews its pending template; when that template is null, the URL
            // is null and the size falls back to 0.
            preview.setImageUrl(data.updateTemplate?.previewUri,null,false,data.updateTemplate?.previewFileSize ?: 0)
        }
    }

    fun showBuyButton(){
        statusText.visibility = View.GONE
        statusIcon.visibility = View.VISIBLE
        statusIcon.setOnClickListener {
            performBuy()
        }

        // The icon reflects ownership: the bought image when the goods manager already has this
        // resource id, otherwise the buy image. Both versions still call performBuy.
        if(GoodsManageLocator.getGoodsManage().hasResource(item.resId)){
            statusIcon.setImageResource(R.drawable.res_bought)
        } else {
            statusIcon.setImageResource(R.drawable.res_buy)
        }
    }

    fun setProgress(progress:Float){
        // The fraction is scaled to the 0..100 range set in setProgressVisible, so 0.456 becomes
        // 45 after truncation.
        progressBar.setProgress((progress * 100).toInt())
    }

    fun setProgressVisible(visible:Boolean){
        if(visible){
            // The maximum is reset only on the hidden-to-visible transition, so the repeated calls
            // made for every progress event change nothing after the first.
            if (progressBar.visibility != View.VISIBLE) {
                progressBar.visibility = View.VISIBLE
                progressBar.max = 100
            }
        } else{
            progressBar.visibility = View.GONE
        }
    }

    fun updateStatus() {
        // Every call starts from no buy button; only the branch for an on-sale item that is not
        // the user's own turns it back on through showBuyButton.
        statusIcon.visibility = View.GONE
        statusIcon.setOnClickListener(null)
        // Local-only items show no status line at all.
        if(item.item.isLocalOnly){
            statusText.visibility = View.GONE
            return
        }
        val data = item.item.item as AETemplateItem
        if(item.item.isOnSale) {
            if(!data.isMyItem){
                statusText.visibility = View.GONE
                showBuyButton()
            }else {
                statusText.visibility = View.VISIBLE
                if(item.showSellInfo){
                    // 已售出xx份
                    statusText.text = context.getString(R.string.res_alreadysold).plus(CountFormatter.formatCount(context,data.buyUserCount.toInt(),false))
                }else{
                    // With sell info turned off, the status stays visible but blank.
                    statusText.text = ""
                }
            }
        } else {
            // The flags are checked in order and the first true one wins, so an item that is both
            // uploading and rejected reads as uploading.
            val res =
                if (item.item.isEditing)
                    R.string.goods_duringEdit
                else if(item.item.isUploading)
                    R.string.goods_status_upload
                else if (item.item.isInReview)
                    R.string.goods_status_duringReview
                else if (item.item.isRejected)
                    R.string.goods_status_reject
                else if (item.item.isErrored)
                    R.string.goods_status_error
                else
                    R.string.goods_unknownstatus
            statusText.visibility = TextView.VISIBLE
            statusText.text = context.getText(res)
        }
    }
}

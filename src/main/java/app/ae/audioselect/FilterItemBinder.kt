/*
 * Binds one filter into a list holder: the preview thumbnail, the filter's name in the current
 * language, the selection state and the click handlers. It remembers the last ImageView and
 * preview URI so that rebinding the same view skips the thumbnail reload. A tap passes the item's
 * resource to onItemClickAction. A long press goes to onItemLongPress, and only when pressListener
 * is set.
 */
package app.ae.audioselect

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.callback.ActionCallback
import app.recycler2.CommonViewHolder
import app.resource2.ResourceItemBase
import app.ui.language.LanguageUtils
import com.elrirel.R
import layout.ae.filters.AEFilterItem
import layout.ae.goods.data.AECommonResource
import layout.common.views.MyImageView
import java.lang.ref.WeakReference

class FilterItemBinder(
    context: Context,
    private val filter: AEFilterItem,
    item: CommonResourceItem
) : ResourceItemBase<AECommonResource>(context, item) {

    private var onItemClickAction: ActionCallback<AECommonResource>? = null
    private var selected = false
    /**
     * Held weakly so the binder does not keep a recycled holder's ImageView alive.
     */
    private var thumbnailRef: WeakReference<ImageView>? = null
    private var previewUri = ""

    fun setSelected4(selected: Boolean) {
        this.selected = selected
    }

    override fun bindHolder(holder: CommonViewHolder) {
        val iv = holder.getView<ImageView>(R.id.iv_icon)
        val ref = thumbnailRef
        // The thumbnail is reloaded only when the holder's ImageView or the preview URI differs
        // from the last bind, or the view last loaded a different URI. This avoids restarting the
        // load and flickering when the same view is rebound.
        val uriChanged = item.resource.previewUri != previewUri
        if (ref?.get() != iv || uriChanged || iv.getTag(R.id.iv_icon) != previewUri) {
            // Cleared first so the old item's image is not shown while the new one loads.
            iv.setImageDrawable(null)
            MyImageView.loadImageUrl(iv, item.resource.previewUri)
            // The URI is recorded on both the binder and the view's tag. The tag check above also
            // catches a view that another binder has since loaded with a different URI.
            previewUri = item.resource.previewUri
            iv.setTag(R.id.iv_icon, previewUri)
            thumbnailRef = WeakReference(iv)
        }
        val lang = LanguageUtils.getCurrentLanguage()
        val name = filter.getShowName(lang)
        holder.getView<TextView>(R.id.name).text = name

        holder.rootView.isSelected = selected
        holder.rootView.setOnClickListener { handleClick(this, it) }
        // With no press listener, the long-click handler is removed, so a recycled holder does not
        // keep the previous binder's handler.
        if (pressListener != null) {
            holder.rootView.setOnLongClickListener { handleLongClick(this, it) }
        } else {
            holder.rootView.setOnLongClickListener(null)
        }
    }

    override fun onBindHolder(vh: CommonViewHolder) {
        super.onBindHolder(vh)
        thumbnailRef?.get()?.let { MyImageView.tagWithTimestamp(it) }
    }

    fun setOnItemClickAction(action: ActionCallback<AECommonResource>?) {
        onItemClickAction = action
    }

    companion object {

        private fun handleClick(binder: FilterItemBinder, view: View) {
            val invoker = binder.onItemClickAction
            if (invoker != null) {
                val data = binder.item.resource
                invoker.doAction(data)
            }
        }

        /**
         * Returns the result of onItemLongPress, which tells the view whether the long click was
         * consumed.
         */
        private fun handleLongClick(binder: FilterItemBinder, view: View): Boolean {
            return binder.onItemLongPress(view)
        }
    }
}

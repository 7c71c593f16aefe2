/*
 * Renders one transition resource as a list row. bindHolder loads the preview image, shows the
 * name for the current language, copies the selected flag to the row's root view and routes clicks
 * to the listener. TransitionListFragment sets the flag and the listener from outside, and they
 * only show on the next bind. imageRef and lastPreviewUri record what the last bind loaded, so
 * rebinding the same view with the same uri skips the reload.
 */
package ae.soldarex.select

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ae.audioselect.CommonResourceItem
import app.resource2.ResourceItemBase
import app.callback.ActionCallback
import com.elrirel.R
import app.ui.language.LanguageUtils
import java.lang.ref.WeakReference
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.transition.AETransitionItem
import layout.common.views.MyImageView
import app.recycler2.CommonViewHolder

class TransitionViewItem(
    context: Context,
    val transition: AETransitionItem,
    item: CommonResourceItem
) :
    ResourceItemBase<AECommonResource>(context, item) {

    private var onItemClick: ActionCallback<AECommonResource>? = null
    /**
     * A weak reference, so this item does not keep a recycled view alive; it is null until the
     * first bind, so that bind always loads the image.
     */
    private var imageRef = null as WeakReference<ImageView?>?
    private var selected = false
    private var lastPreviewUri: String = ""

    override fun bindHolder(holder: CommonViewHolder) {
        val iv = holder.getView(R.id.iv_icon) as ImageView
        if (imageRef?.get() != iv || lastPreviewUri != item.resource.previewUri) {
            // Reload the preview only when the view or its uri changed
            iv.setImageDrawable(null)
            MyImageView.loadImageUrl(iv, item.resource.previewUri)
            lastPreviewUri = item.resource.previewUri
            imageRef = WeakReference(iv)
        }
        val countryCode = LanguageUtils.getCurrentLanguage()
        val name = transition.getShowName(countryCode)
        val titleView = holder.getView(R.id.name) as TextView
        titleView.text = name
        holder.rootView.isSelected = selected
        holder.rootView.setOnClickListener { v ->
            onItemClicked(
                this,
                v
            )
        }
    }

    /**
     * Runs the parent's bind logic first, then tags the image view this item last loaded into if
     * it is still reachable.
     */
    override fun onBindHolder(vh: CommonViewHolder) {
        super.onBindHolder(vh)
        imageRef?.get()?.let {
            MyImageView.tagWithTimestamp(it)
        }
    }

    fun setItemClickListener(listener: ActionCallback<AECommonResource>?) {
        onItemClick = listener
    }

    /**
     * Only stores the flag; the row shows it once bindHolder runs again.
     */
    fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    companion object {
        /**
         * Passes the row's resource to the listener; with no listener set, the click is ignored.
         */
        private fun onItemClicked(
            viewItem: TransitionViewItem,
            v: View
        ) {
            val clickListener = viewItem.onItemClick
            clickListener?.doAction(viewItem.item.resource)
        }
    }
}

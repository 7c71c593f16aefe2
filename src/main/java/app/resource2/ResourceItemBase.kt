/*
 * Base for list entries that wrap a ResourceItem. It reads the resource id from that item and asks
 * the goods service whether the user owns it. It also wires the holder's root view for long
 * presses. A long press either hands the view to pressListener or opens a popup whose action calls
 * actionListener and closes the window.
 */
package app.resource2

import android.content.Context
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import app.async.HideListener
import app.catalog.ResourceItem
import app.goods.GoodsManageLocator
import app.recycler2.CommonViewHolder
import com.elrirel.R
import app.callback.ActionCallback
import callback.ResultCallback
import popup.PopupUtils
import layout.ae.goods.base.UserBaseResource

/**
 * 所有列表项的基类
 */
abstract class ResourceItemBase<T:UserBaseResource>(
    val context: Context, val item: ResourceItem<T>,
) {
    var itemListener: IListOperation<ResourceItemBase<T>>? = null
    var actionListener: HideListener? = null
    var secondaryListener: HideListener? = null
    var longPressListener: ActionCallback<ResourceItemBase<T>>? = null
    var pressListener: ResultCallback<View, ResourceItemBase<T>>? = null
    /**
     * Read from the wrapped item on every access, so it always reflects the current resource.
     */
    val resId: String
        get() {
            return item.resource.resId
        }

    /** True when the goods service holds this resource, that is, the user has bought it. */
    fun isPurchased(): Boolean {
        return GoodsManageLocator.getGoodsManage().hasResource(resId)
    }

    open fun onRefresh() {

    }

    /**
     * At most one of pressListener and actionListener may be set; having both throws. With neither
     * set it returns false, so the long click is not consumed and Android treats it as unhandled.
     */
    open fun onItemLongPress(v: View): Boolean {
        if (pressListener != null) {
            if (actionListener != null) {
                throw IllegalStateException("show press view and action only can select one")
            } else {
                pressListener!!.onResult(v, this)
                return true
            }
        }
        // The popup is inflated from delete_popview, and bindPopupView receives the window so the
        // action can dismiss it.
        return if (actionListener != null) {
            PopupUtils.showPopup(
                v, R.layout.delete_popview
            ) { window, view -> bindPopupView(this, window, view) }
            true
        } else {
            false
        }
    }

    open fun onBindHolder(vh: CommonViewHolder) {

    }

    open fun bindHolder(holder: CommonViewHolder) {
        // Routes through the companion so the long press reaches onItemLongPress, which subclasses
        // may override.
        holder.rootView.setOnLongClickListener { view -> handleLongClick(this, view) }
    }

    companion object {
        fun <T:UserBaseResource> handleLongClick(item: ResourceItemBase<T>, view: View): Boolean {
            return item.onItemLongPress(view)
        }

        fun <T:UserBaseResource> bindPopupView(
            item: ResourceItemBase<T>,
            window: PopupWindow,
            view: View
        ) {
            // Only this one view in the popup gets a click handler.
            view.findViewById<TextView>(R.id.textView147)
                .setOnClickListener { v -> onPopupActionClick(item, window, v) }
        }

        fun <T:UserBaseResource> onPopupActionClick(
            item: ResourceItemBase<T>,
            window: PopupWindow,
            view: View
        ) {
            // onHide runs before the window is dismissed; if no action listener is set, the click
            // only closes the popup.
            if (item.actionListener != null) {
                item.actionListener!!.onHide()
            }
            window.dismiss()
        }
    }

}

/*
 * Extension functions on MaterialDialog that place a RecyclerView in the dialog's content layout,
 * read back its adapter, and build a themed item selector drawable.
 */
package app.dialog.recycler

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable

import androidx.annotation.CheckResult
import androidx.annotation.RestrictTo
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.R

import com.afollestad.materialdialogs.utils.MDUtil as DrawableResolver

/**
 * Passes the dialog itself along with the adapter and layout manager, then returns the same dialog
 * so calls can be chained.
 */
fun MaterialDialog.setRecyclerAdapter(
    adapter: RecyclerView.Adapter<*>,
    layoutManager: RecyclerView.LayoutManager?
): MaterialDialog {
    view.contentLayout.addRecyclerView(this, adapter, layoutManager)
    return this
}

/** Item selector drawable; a ripple takes the dialog's ripple color when one is set. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun MaterialDialog.createItemSelector(): Drawable? {
    return DrawableResolver.resolveDrawable(context, attr = R.attr.md_item_selector).also { drawable ->
        if (drawable is RippleDrawable) {
            val color = DrawableResolver.resolveColor(context, attr = R.attr.md_ripple_color)
            // A resolved color of 0 counts as unset, so the ripple keeps its own color.
            if (color != 0) {
                drawable.setColor(ColorStateList.valueOf(color))
            }
        }
    }
}

@CheckResult
fun MaterialDialog.getRecyclerAdapter(): RecyclerView.Adapter<*>? {
    // Null when the content layout has no recycler view or the recycler view has no adapter.
    return view.contentLayout.recyclerView?.adapter
}

package app.view3

import android.view.View
import android.view.ViewGroup

/**
 * Small view-tree helpers for panels that add, remove, show and hide their views by hand.
 */
object ViewUtils {
    /**
     * Detaches view from its parent; a view without a parent is left as it is.
     */
    @JvmStatic
    fun removeFromParent(view: View?) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }

    /**
     * Lays out and redraws view after children were added or removed.
     */
    @JvmStatic
    fun refreshLayout(view: View?) {
        view ?: return
        view.requestLayout()
        view.invalidate()
    }

    /**
     * Called after view became visible: its size may have changed while hidden.
     */
    @JvmStatic
    fun onViewShown(view: View?) {
        refreshLayout(view)
    }

    /**
     * Called after view was hidden: a focused child gives its focus back, and the parent lays out
     * again.
     */
    @JvmStatic
    fun onViewHidden(view: View?) {
        view ?: return
        view.findFocus()?.clearFocus()
        refreshLayout(view.parent as? View)
    }
}

/*
 * Wraps StaggeredGridLayoutManager the same way as CustomerLinearLayoutManager. Layout,
 * scroll-state changes and horizontal or vertical scrolling run the superclass inside a try block.
 * Any Exception is logged through AppLogger and swallowed, and the scroll methods then report 0.
 */
package layout.common.recycleview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.util2.AppLogger

class ExpandStaggeredManager : StaggeredGridLayoutManager {
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {

    }

    /**
     * spanCount and orientation go straight to StaggeredGridLayoutManager; for example, 2 and
     * VERTICAL give two columns.
     */
    constructor(spanCount: Int, orientation: Int) : super(spanCount, orientation) {

    }

    /**
     * A layout pass that throws is abandoned after logging, leaving whatever the superclass had
     * done before the throw.
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: Exception) {
            AppLogger.error("ExpandStagger onlayout", e)
        }
    }

    override fun onScrollStateChanged(state: Int) {
        try {
            super.onScrollStateChanged(state)
        } catch (e: Exception) {
            AppLogger.error("ExpandStagger on scroll", e)
        }
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        return try {
            super.scrollHorizontallyBy(dx, recycler, state)
        } catch (e: Exception) {
            AppLogger.error("ExpandStagger on scroll", e)
            // A failed scroll step reports that no distance was consumed.
            0
        }
    }

    override fun scrollVerticallyBy(dt: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        return try {
            super.scrollVerticallyBy(dt, recycler, state)
        } catch (e: Exception) {
            AppLogger.error("ExpandStagger on scroll", e)
            0
        }
    }
}

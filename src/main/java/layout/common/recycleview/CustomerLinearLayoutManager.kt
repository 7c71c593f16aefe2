/*
 * Wraps LinearLayoutManager so that exceptions thrown during layout, scroll-state changes and
 * scrolling are logged through AppLogger instead of propagating. Each override calls the
 * superclass inside a try block and only adds the catch. The log tags read ExpandStagger.
 */
package layout.common.recycleview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util2.AppLogger

class CustomerLinearLayoutManager : LinearLayoutManager {
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
    }

    constructor(context: Context) : super(context) {
    }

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
            // Returning 0 pixels scrolled after a failure tells RecyclerView that nothing moved,
            // so it does not offset its views by an amount that was never applied.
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

    /**
     * Turning off predictive item animations keeps RecyclerView from running the pre-layout pass
     * those animations need.
     */
    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }
}

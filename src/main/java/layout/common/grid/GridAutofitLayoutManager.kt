/*
 * Picks a grid span count from the space along the layout's cross axis. For vertical lists that is
 * width minus horizontal padding; otherwise it is height minus vertical padding. The constructor
 * starts the parent with one span, then init resolves the column width and stores it through
 * setColumnWidth, which flags a relayout. Each onLayoutChildren pass recomputes the span count
 * only when that flag is set or the size has changed, then hands off to the parent layout.
 */
package layout.common.grid

import android.content.Context
import android.util.TypedValue

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.max

/**
 * Grid whose span count is derived from [columnWidthPx] and the column spacing.
 */
class GridAutofitLayoutManager(
    context: Context,
    columnWidth: Int,
    orientation: Int,
    reverseLayout: Boolean
) : GridLayoutManager(context, 1, orientation, reverseLayout) {

    private var columnWidthPx = 0
    private var needsRelayout = true
    private var lastWidth = 0
    private var lastHeight = 0
    private var columnSpacing = 5

    init {
        setColumnWidth(resolveColumnWidth(context, columnWidth))
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        val width = width
        val height = height
        // Skipped while unmeasured (zero width or height); the last size is still recorded below,
        // so a later size change is detected against it.
        if (columnWidthPx > 0 && width > 0 && height > 0 && (needsRelayout || lastWidth != width || lastHeight != height)) {
            val totalSpace = if (this.orientation == LinearLayoutManager.VERTICAL) {
                (width - paddingRight) - paddingLeft
            } else {
                (height - paddingTop) - paddingBottom
            }
            // E.g. space 1000, column width 100, spacing 5: (1000-5)/105 = 9, minus 1 gives 8
            // spans; max keeps at least one.
            val spanCount = max(1, (totalSpace - this.columnSpacing) / (columnWidthPx + this.columnSpacing)-1)
            setSpanCount(spanCount)
            needsRelayout = false
        }
        lastWidth = width
        lastHeight = height
        super.onLayoutChildren(recycler, state)
    }

    fun resolveColumnWidth(context: Context, columnWidth: Int): Int {
        // Zero or negative widths fall back to 48dp converted to pixels for the current display.
        return if (columnWidth <= 0) {
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                48f,
                context.resources.displayMetrics
            ).toInt()
        } else {
            columnWidth
        }
    }

    fun setColumnWidth(newColumnWidth: Int) {
        if (newColumnWidth > 0 && newColumnWidth != columnWidthPx) {
            columnWidthPx = newColumnWidth
            needsRelayout = true
        }
    }

    /**
     * Does not set needsRelayout, so a new spacing takes effect only at the next size change or
     * column-width change.
     */
    fun setColumnSpacing(spacing: Int) {
        this.columnSpacing = spacing
    }
}

/*
 * Draws two vertical divider lines that bracket the centre item of a horizontal picker, placed
 * from the item width and the count of visible items.
 */
package divider2

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView
import divider.BaseValueDivider
import app.picker.ValueItemConfig
import ui.ext.applyBounds
import kotlin.math.ceil
import kotlin.math.floor

internal class HorizontalDivider(
        maxVisibleItems: Int,
        dividerDrawable: Drawable,
        valueItemConfigProvider: () -> ValueItemConfig
) : BaseValueDivider(maxVisibleItems, dividerDrawable, valueItemConfigProvider) {
    override fun drawDivider(canvas: Canvas, parent: RecyclerView) {
        drawStartDivider(canvas, parent)
        drawEndDivider(canvas, parent)
    }

    /**
     * With 5 visible items, floor gives 2, so this divider starts at the middle item's left edge
     * and extends right by the drawable's intrinsic width.
     */
    fun drawStartDivider(canvas: Canvas, parent: RecyclerView) {
        val valueItemConfig = valueItemConfigProvider.invoke()
        val currentVisibleItems = floor(maxVisibleItems / 2f).toInt()
        val left = currentVisibleItems * valueItemConfig.itemSize.width
        val right = left + divider.intrinsicWidth
        divider.applyBounds(left, 0, right, parent.height)
        divider.draw(canvas)
    }

    /**
     * For 5 items, ceil gives 3, so this divider ends at the middle item's right edge. For 4
     * items, floor and ceil both give 2, so the two dividers meet at one boundary.
     */
    fun drawEndDivider(canvas: Canvas, parent: RecyclerView) {
        val valueItemConfig = valueItemConfigProvider.invoke()
        val currentVisibleItems = ceil(maxVisibleItems / 2f).toInt()
        val right = currentVisibleItems * valueItemConfig.itemSize.width
        val left = right - divider.intrinsicWidth
        divider.applyBounds(left, 0, right, parent.height)
        divider.draw(canvas)
    }
}

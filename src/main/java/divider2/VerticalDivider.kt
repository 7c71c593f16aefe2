/*
 * Draws two horizontal divider lines that bracket the centre item of a vertical picker, placed
 * from the item height and the count of visible items.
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

internal class VerticalDivider(
    maxVisibleItems: Int,
    dividerDrawable: Drawable,
    valueItemConfigProvider: () -> ValueItemConfig
) : BaseValueDivider(maxVisibleItems, dividerDrawable, valueItemConfigProvider) {
    override fun drawDivider(canvas: Canvas, parent: RecyclerView) {
        drawStartDivider(canvas, parent)
        drawEndDivider(canvas, parent)
    }

    /**
     * For 5 items, ceil gives 3, so this divider ends at the middle item's bottom edge. For 4
     * items, both halves give 2 and the two dividers meet at one boundary.
     */
    fun drawEndDivider(canvas: Canvas, parent: RecyclerView) {
        val valueItemConfig = valueItemConfigProvider.invoke()
        val currentVisibleItems = ceil(maxVisibleItems / 2f).toInt()
        val bottom = currentVisibleItems * valueItemConfig.itemSize.height
        val top = bottom - divider.intrinsicHeight
        divider.applyBounds(0, top, parent.width, bottom)
        divider.draw(canvas)
    }

    /**
     * With 5 visible items, floor gives 2, so this divider starts at the middle item's top edge
     * and extends down by the drawable's intrinsic height.
     */
    fun drawStartDivider(canvas: Canvas, parent: RecyclerView) {
        val valueItemConfig = valueItemConfigProvider.invoke()
        val currentVisibleItems = floor(maxVisibleItems / 2f).toInt()
        val top = currentVisibleItems * valueItemConfig.itemSize.height
        val bottom = top + divider.intrinsicHeight
        divider.applyBounds(0, top, parent.width, bottom)
        divider.draw(canvas)
    }
}

/*
 * Base RecyclerView item decoration for value-item dividers. onDraw first lets the superclass
 * draw, then calls drawDivider, which each subclass implements using the stored item count,
 * divider drawable and the provider that supplies the ValueItemConfig on demand.
 */
package divider

import android.graphics.Canvas
import android.graphics.drawable.Drawable

import androidx.recyclerview.widget.RecyclerView

import app.picker.ValueItemConfig

abstract class BaseValueDivider(
    val maxVisibleItems: Int, val divider: Drawable,
    val valueItemConfigProvider: () -> ValueItemConfig
) : RecyclerView.ItemDecoration() {

    abstract fun drawDivider(canvas: Canvas, parent: RecyclerView)

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(canvas, parent, state)
        drawDivider(canvas, parent)
    }
}

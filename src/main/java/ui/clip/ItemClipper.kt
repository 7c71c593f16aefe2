package ui.clip

import android.graphics.Rect
import android.view.View
import androidx.annotation.UiThread
import kotlin.math.ceil
import kotlin.math.floor

@UiThread
class ItemClipper(
    /**
     * The target appliance of the clip rect (eg. ItemView).
     */
    private val target: View,
) {

    /**
     * Flag that represents whether a clip bound has been applied to the canvas target.
     */
    var clipApplied = false
        private set

    /**
     * The clip rect applied (in canvas' coordinate system). If its height is zero, the bound item
     * should be skipped in rendering.
     */
    private val clipRect = Rect()

    /**
     * Clear the clip region.
     */
    fun clear() {
        if (clipApplied) {
            clipRect.setEmpty()
            target.clipBounds = null
            clipApplied = false
        }
    }

    fun isSkipDraw(): Boolean {
        // The rect is in the target's own coordinates, so a clip lying wholly below its height or
        // wholly above its top edge leaves nothing to draw.
        return clipRect.isEmpty || clipRect.top >= target.height || clipRect.bottom <= 0
    }

    fun clip(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ) {
        val offsetY = target.y

        // Subtracting target.y moves the bounds from parent to target coordinates. Ceil on
        // left/top and floor on right/bottom keep the clip inside the float bounds, e.g. top 10.2
        // with y 0 gives 11.
        clipRect.set(
            ceil(left).toInt(),
            ceil(top - offsetY).toInt(),
            floor(right).toInt(),
            floor(bottom - offsetY).toInt(),
        )
        target.clipBounds = clipRect
        clipApplied = true
    }

    override fun toString(): String {
        return "ItemClipper(clipRect=$clipRect,skipDraw=${isSkipDraw()})"
    }
}

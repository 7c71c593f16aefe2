/*
 * View helpers for drawables, size and padding. Every padding helper ends in setPaddingRelative,
 * whose defaults leave any side that is not passed unchanged.
 */
package ui.ext

import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.Px

fun View.getDrawable(@DrawableRes drawableId: Int): Drawable? {
    return context.getDrawableCompat(drawableId)
}

fun View.setSize(width: Int, height: Int) {
    // Views without layout params are left unchanged.
    if (!hasLayoutParams) return
    with(checkNotNull(layoutParams)) {
        this.width = width
        this.height = height
        // The params are reassigned so that the view requests a new layout.
        layoutParams = this
    }
}

fun View.setPadding(@Px padding: Int) {
    // Only start and end change here, so clearPadding zeros the horizontal padding alone.
    setPaddingRelative(padding, endPadding = padding)
}

fun View.setVerticalPadding(@Px padding: Int) {
    setPaddingRelative(topPadding = padding, bottomPadding = padding)
}

fun View.clearPadding() {
    setPadding(0)
}

fun View.clearVerticalPadding() {
    setVerticalPadding(0)
}

val View.hasLayoutParams: Boolean
    get() = layoutParams != null

fun View.setPaddingRelative(
    @Px startPadding: Int = paddingStart,
    @Px topPadding: Int = paddingTop,
    @Px endPadding: Int = paddingEnd,
    @Px bottomPadding: Int = paddingBottom
) {
    // With four Int arguments the View member wins over this extension, so the call does not
    // recurse.
    setPaddingRelative(startPadding, topPadding, endPadding, bottomPadding)
}

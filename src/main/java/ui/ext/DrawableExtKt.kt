/*
 * Fluent helpers that return the drawable they change. One sets bounds, and the other tints
 * according to the drawable's kind.
 */
package ui.ext

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import androidx.annotation.ColorInt

fun Drawable.applyBounds(
    left: Int,
    top: Int,
    right: Int,
    bottom: Int
) = apply { setBounds(left, top, right, bottom) }

fun Drawable.tint(@ColorInt color: Int): Drawable {
    // mutate() keeps the tint from reaching other drawables that share this one's state. Ripple
    // and gradient drawables use their own color setters, and any other kind gets an SRC_IN filter
    // that keeps its alpha but replaces its color.
    return when (val mutatedDrawable = mutate()) {
        is RippleDrawable -> mutatedDrawable.apply { setColor(color.toColorStateList()) }
        is GradientDrawable -> mutatedDrawable.apply { setColor(color) }
        else -> mutatedDrawable.apply { colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) }
    }
}

/*
 * Shorthand extensions on Context that fetch color, drawable and dimension resources by id. They
 * delegate to ContextCompat, AppCompatResources and Resources.
 */
package ui.ext

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.appcompat.content.res.AppCompatResources as DrawableResources

fun Context.getColorCompat(@ColorRes colorId: Int): Int = ContextCompat.getColor(this, colorId)

fun Context.getDrawableCompat(@DrawableRes drawableId: Int): Drawable? {
    return DrawableResources.getDrawable(this, drawableId)
}

/**
 * getDimension returns unrounded pixels, whereas getDimensionPixelSize below rounds to an int and
 * gives at least 1 for any nonzero size.
 */
fun Context.getDimen(@DimenRes dimenId: Int): Float = resources.getDimension(dimenId)

fun Context.getDimenPixelSize(@DimenRes dimenId: Int): Int = resources
        .getDimensionPixelSize(dimenId)

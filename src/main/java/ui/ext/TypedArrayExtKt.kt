package ui.ext

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import androidx.annotation.StyleableRes
import androidx.core.content.res.ResourcesCompat
import app.build.BuildFlags

fun TypedArray.getDrawableOrDefault(
    @StyleableRes index: Int,
    drawable: Drawable?
): Drawable? = getDrawable(index) ?: drawable

/**
 * Gets the Typeface value at [index] or [default] when none exists.
 * The type of this Font resource is determined by the Android OS version.
 * For API 26 or above, use getFont(index). For API below 26,
 * use [ResourcesCompat.getFont].
 */
@SuppressLint("NewApi")
fun TypedArray.getFontOrDefault(
    context: Context,
    @StyleableRes index: Int,
    default: Typeface
): Typeface {
    // getFont exists only from API 26, hence the version check and the lint suppression.
    return if (BuildFlags.sdkAtLeast26) {
        getFont(index) ?: default
    } else {
        // -1 marks a missing attribute; it also falls to default when the font cannot be loaded.
        getResourceId(index, -1).takeIf { it != -1 }?.let {
            ResourcesCompat.getFont(context, it)
        } ?: default
    }
}

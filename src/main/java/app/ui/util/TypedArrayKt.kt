/*
 * Reads a color attribute, returning defaultValue whenever getColor yields the -1 sentinel.
 */
package app.ui.util

import android.content.res.TypedArray
import androidx.annotation.StyleableRes

fun TypedArray.getColorOrNull(@StyleableRes id: Int, defaultValue: Int?):Int?{
    return getColor(id, -1).takeIf { it != -1 } ?: defaultValue
}

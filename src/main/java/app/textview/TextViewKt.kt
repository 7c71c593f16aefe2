/*
 * Lets a TextView take its text size in raw pixels instead of scaled units.
 */
package app.textview

import android.util.TypedValue
import android.widget.TextView

fun TextView.setTextSizePx(size: Float) {
    setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
}

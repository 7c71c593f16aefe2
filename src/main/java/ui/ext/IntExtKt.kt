/*
 * Int helpers: parity read from the lowest bit, so -3 counts as odd, and a color wrapped as a
 * single-state ColorStateList.
 */
package ui.ext

import android.content.res.ColorStateList
import androidx.annotation.ColorInt

val ALPHA_RANGE = 1..254

val Int.isEven: Boolean
    get() = (this and 0x01) == 0x00

val Int.isOdd: Boolean
    get() = !isEven

fun @receiver:ColorInt Int.toColorStateList(): ColorStateList = ColorStateList.valueOf(this)

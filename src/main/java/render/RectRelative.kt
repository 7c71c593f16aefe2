package render

import android.graphics.RectF

/**
 * This rect as fractions of a width and height (texture coordinates): a rect 30..50 across a width
 * of 100 gives 0.3..0.5.
 */
fun RectF.toRelative(width: Float, height: Float): RectF {
    return RectF(left / width, top / height, right / width, bottom / height)
}

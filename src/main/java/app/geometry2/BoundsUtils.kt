package app.geometry2

import android.graphics.RectF

/**
 * Bounds handed to the native mesh builder.
 */
object BoundsUtils {
    /** left, top, right, bottom as whole numbers, truncated the way the mesh points are. */
    fun toIntArray(rect: RectF): IntArray =
        intArrayOf(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
}

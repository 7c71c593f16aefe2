/*
 * Clamps floats into a range, 0 to 1 by default, and maps a rectangle in texture pixels to
 * normalized coordinates by converting its top-left and bottom-right corners.
 */
package app.animation.timeline

import android.graphics.PointF
import android.graphics.RectF
import app.data.normalizeUv

/**
 * A NaN value fails both tests and comes back unchanged; clamp(1.5f) gives 1f.
 */
fun clamp(v: Float, min: Float = 0f, max: Float = 1f): Float {
    return if (v < min)
        min
    else if (v > max)
        max
    else
        v
}

/** The same clamp, called on the value. */
@JvmName("clampValue")
fun Float.clamp(min: Float = 0f, max: Float = 1f): Float = clamp(this, min, max)

fun normalizeRect(uirect: RectF, texture_width: Float, texture_height: Float): RectF {
    val leftT = normalizeUv(PointF(uirect.left, uirect.top), texture_width, texture_height)
    val rightB = normalizeUv(PointF(uirect.right, uirect.bottom), texture_width, texture_height)
    return RectF(leftT.x, leftT.y, rightB.x, rightB.y)
}

/*
 * Shifts lists of curve points by whole-pixel amounts, either into copies or in place, and
 * compares or hashes points by pixel; offsetCurvePairs shifts the fill and stroke curves of each
 * pair together.
 */
package app.animation.timeline

import android.graphics.PointF
import android.util.Pair

/** Shifts every point of the curves; with [clone] the input stays untouched and shifted copies are returned. */
fun offsetCurves(
    curve: List<List<PointF>>,
    offsetx: Int,
    offsety: Int,
    clone: Boolean = true
): List<List<PointF>> {
    if (clone) {
        val ret = ArrayList<List<PointF>>(curve.size)
        curve.forEach { item ->
            val sub = ArrayList<PointF>(item.size)
            ret.add(sub)
            item.forEach {
                sub.add(PointF(it.x + offsetx, it.y + offsety))
            }
        }
        return ret
    } else {
        // Without clone, the caller's PointF objects are changed and the same list is returned.
        curve.forEach { item ->
            item.forEach { p -> p.x += offsetx; p.y += offsety }
        }
    }
    return curve
}

fun offsetCurvePairs(
    curve: List<Pair<List<List<PointF>>, List<List<PointF>>>>,
    offsetx: Int,
    offsety: Int
): List<Pair<List<List<PointF>>, List<List<PointF>>>> {
    val target = ArrayList<Pair<List<List<PointF>>, List<List<PointF>>>>()
    // offsetCurves keeps its default clone here, so the input pairs are never modified.
    curve.forEach {
        val fill = offsetCurves(it.first, offsetx, offsety)
        val stroke = offsetCurves(it.second, offsetx, offsety)
        target.add(Pair<List<List<PointF>>, List<List<PointF>>>(fill, stroke))
    }
    return target
}

fun samePixel(src: PointF, dst: PointF): Boolean {
    // Each coordinate is rounded, so (2.4, 3.5) and (2.0, 4.0) count as the same pixel.
    return Math.round(src.x) == Math.round(dst.x) && Math.round(src.y) == Math.round(dst.y)
}

fun hashPoints(pts: List<PointF>): Int {
    var hash = 17
    pts.forEach {
        // Shifting by 5 and subtracting once multiplies by 31, so each step is hash = 31 * (hash +
        // point hash), wrapping on Int overflow; the order of points changes the result.
        hash = ((hash + it.hashCode()) shl 5) - (hash + it.hashCode())
    }
    return hash
}
val cacheKey = "pathcache"

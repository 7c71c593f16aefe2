/*
 * Builds Filament boxes from packed vertex coordinates or from min and max corners, and maps
 * texture pixel positions to y-flipped UV coordinates. Both box builders turn the corners into a
 * center and half extents. atLeastEpsilon raises any half extent that is zero or negative to 1e-4,
 * so flat geometry still gets a box with nonzero size.
 */
package app.data

import android.graphics.PointF
import com.airbnb.lottie.persist.Point3D
import com.google.android.filament.Box

val EPSILON = 1e-4f


fun vertexBox(vertex: FloatArray): Box {
    return computeVertexBox(vertex)
}

fun boxFromMinMax(bmin: Point3D, bmax: Point3D): Box {
    return Box().apply {
        setCenter((bmin.x + bmax.x) / 2f, (bmin.y + bmax.y) / 2f, (bmin.z + bmax.z) / 2f)
        setHalfExtent(
            atLeastEpsilon((bmax.x - bmin.x) / 2f), atLeastEpsilon((bmax.y - bmin.y) / 2f), atLeastEpsilon((bmax.z - bmin.z) / 2f)
        )
    }
}

fun computeVertexBox(vertex: FloatArray): Box {
    // The corners start at opposite extremes so that the first vertex sets both of them. With an
    // empty array they stay inverted, the center becomes 0 and every half extent falls back to
    // EPSILON.
    var bmin = Point3D(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE)
    var bmax = Point3D(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
    var idx = 0
    val total = vertex.size
    // vertex holds packed x, y, z triples
    while (idx < total) {
        // The array length must be a multiple of three; a trailing partial triple indexes past the
        // end and throws.
        expandBounds(bmin, bmax, Point3D(vertex[idx], vertex[idx + 1], vertex[idx + 2]))
        idx += 3
    }
    return Box().apply {
        setCenter((bmin.x + bmax.x) / 2f, (bmin.y + bmax.y) / 2f, (bmin.z + bmax.z) / 2f)
        setHalfExtent(
            atLeastEpsilon((bmax.x - bmin.x) / 2f), atLeastEpsilon((bmax.y - bmin.y) / 2f), atLeastEpsilon((bmax.z - bmin.z) / 2f)
        )
    }
}

/**
 * Example: corners (0,0,0) and (2,0,0) give center (1,0,0) and half extents 1, EPSILON, EPSILON.
 */
fun atLeastEpsilon(x: Float): Float {
    if (x > 0) return x
    return EPSILON
}

// Maps texture pixel coordinates to UV space with the y axis flipped.
fun normalizeUv(uisrc: PointF, texturW: Float, texturH: Float): PointF {
    return PointF(uisrc.x / texturW, 1f - uisrc.y / texturH)
}

fun normalizeUvInt(uisrc: PointF, texturW: Int, texturH: Int): PointF {
    return PointF(uisrc.x / texturW, 1f - uisrc.y / texturH)
}

fun expandBounds(bmin: Point3D, bmax: Point3D, v: Point3D) {
    bmin.min(v)
    bmax.max(v)
}

/*
 * Holds one camera's parameters and compares them by value. equals checks all ten properties in
 * turn, and hashCode folds the same ten, so equal instances hash alike and the class can serve as
 * a change check, as in CameraNode.
 */
package app.graph

import com.airbnb.lottie.persist.Point3D

class CameraInfo(
    val pos: Point3D,
    val rotation: Point3D,
    val direction: Point3D,
    val exposure: Point3D,
    val isOrth: Boolean,
    val fov: Float,

    val worldWidth: Float,
    val worldHeight: Float,
    val nearPlane: Double,
    val farPlane: Double
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Rejects null and objects of any other class before the unchecked cast below.
        if (javaClass != other?.javaClass) return false
        other as CameraInfo
        if (pos != other.pos) return false
        if (rotation != other.rotation) return false
        if (direction != other.direction) return false
        if (exposure != other.exposure) return false
        if (isOrth != other.isOrth) return false
        // Float and double values are compared with ==, so a NaN in any of them makes two distinct
        // instances unequal.
        return fov == other.fov && worldWidth == other.worldWidth && worldHeight == other.worldHeight &&
                nearPlane == other.nearPlane && farPlane == other.farPlane
    }

    override fun hashCode(): Int {
        // Each step multiplies the running hash by 31 before adding the next property, so property
        // order affects the result.
        var result = pos.hashCode()
        result = 31 * result + rotation.hashCode()
        result = 31 * result + direction.hashCode()
        result = 31 * result + exposure.hashCode()
        result = 31 * result + isOrth.hashCode()
        result = 31 * result + fov.hashCode()
        result = 31 * result + worldWidth.hashCode()
        result = 31 * result + worldHeight.hashCode()
        result = 31 * result + nearPlane.hashCode()
        result = 31 * result + farPlane.hashCode()
        return result
    }
}

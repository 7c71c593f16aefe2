package com.sellelix.math

import kotlin.math.cos
import kotlin.math.sin

/**
 * Mutable 3x3 matrix kept column-major in `val` (element row r, column c at index c * 3 + r),
 * the layout renderers take for a mat3. A new matrix is the identity.
 */
class Matrix3 {
    @JvmField
    val `val` = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)

    /**
     * Makes this a rotation of degrees about the unit axis (right-handed: positive turns
     * counter-clockwise when the axis points at the viewer) and returns this.
     */
    fun setToRotation(axis: Vector3, degrees: Float): Matrix3 {
        val radians = Math.toRadians(degrees.toDouble())
        val c = cos(radians).toFloat()
        val s = sin(radians).toFloat()
        val oc = 1f - c
        val m = `val`
        m[0] = oc * axis.x * axis.x + c
        m[1] = oc * axis.x * axis.y + axis.z * s
        m[2] = oc * axis.z * axis.x - axis.y * s
        m[3] = oc * axis.x * axis.y - axis.z * s
        m[4] = oc * axis.y * axis.y + c
        m[5] = oc * axis.y * axis.z + axis.x * s
        m[6] = oc * axis.z * axis.x + axis.y * s
        m[7] = oc * axis.y * axis.z - axis.x * s
        m[8] = oc * axis.z * axis.z + c
        return this
    }
}

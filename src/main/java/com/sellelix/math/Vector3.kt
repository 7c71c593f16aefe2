/*
 * A mutable three-component float vector in the same in-place, chainable style: each mutator
 * writes through set(x, y, z) or scl and returns this. Beyond plain arithmetic it computes cross
 * products and applies affine and projective transforms read from a Matrix4's 16-element `val`
 * array. It rotates by filling a rotation matrix held in a shared scratch object and passing it to
 * mul. The companion holds unit-axis and zero instances.
 */
package com.sellelix.math

import kotlin.jvm.JvmField
import kotlin.math.sqrt

class Vector3 {
    companion object {
        @JvmField val X: Vector3 = Vector3(1f, 0f, 0f)
        @JvmField val Y: Vector3 = Vector3(0f, 1f, 0f)
        @JvmField val Z: Vector3 = Vector3(0f, 0f, 1f)
        @JvmField val Zero: Vector3 = Vector3(0f, 0f, 0f)
    }

    @JvmField
    var x: Float = 0f
    @JvmField
    var y: Float = 0f
    @JvmField
    var z: Float = 0f

    constructor()

    constructor(x: Float, y: Float, z: Float) {
        this.x = x
        this.y = y
        this.z = z
    }

    constructor(other: Vector3) {
        x = other.x
        y = other.y
        z = other.z
    }

    /**
     * Reads values[0] to values[2] only; extra elements are ignored, and an array shorter than
     * three throws ArrayIndexOutOfBoundsException.
     */
    constructor(values: FloatArray) {
        this.x = values[0]
        this.y = values[1]
        this.z = values[2]
    }

    fun cpy(): Vector3 = Vector3(this)

    fun set(x: Float, y: Float, z: Float): Vector3 {
        this.x = x
        this.y = y
        this.z = z
        return this
    }

    fun set(values: FloatArray): Vector3 = set(values[0], values[1], values[2])

    fun set(other: Vector3): Vector3 = set(other.x, other.y, other.z)

    fun add(x: Float, y: Float, z: Float): Vector3 = set(this.x + x, this.y + y, this.z + z)

    fun add(value: Float): Vector3 = set(x + value, y + value, z + value)

    fun add(other: Vector3): Vector3 = set(x + other.x, y + other.y, z + other.z)

    fun sub(x: Float, y: Float, z: Float): Vector3 = set(this.x - x, this.y - y, this.z - z)

    fun sub(other: Vector3): Vector3 = set(x - other.x, y - other.y, z - other.z)

    fun scl(factor: Float): Vector3 = set(x * factor, y * factor, z * factor)

    fun scl(x: Float, y: Float, z: Float): Vector3 = set(this.x * x, this.y * y, this.z * z)

    fun scl(other: Vector3): Vector3 = set(x * other.x, y * other.y, z * other.z)

    fun dot(x: Float, y: Float, z: Float): Float = this.x * x + this.y * y + this.z * z

    fun dot(other: Vector3): Float = x * other.x + y * other.y + z * other.z

    fun crs(x: Float, y: Float, z: Float): Vector3 =
        set(
            this.y * z - this.z * y,
            this.z * x - z * this.x,
            this.x * y - this.y * x
        )

    /**
     * Cross product stored into this, e.g. (1,0,0) crs (0,1,0): y*0 - z*1 = 0, z*0 - 0*x = 0, x*1
     * - y*0 = 1, giving (0,0,1).
     */
    fun crs(other: Vector3): Vector3 =
        set(
            y * other.z - z * other.y,
            z * other.x - other.z * x,
            x * other.y - y * other.x
        )

    fun len(): Float = sqrt((x * x + y * y + z * z).toDouble()).toFloat()

    fun len2(): Float = x * x + y * y + z * z

    fun nor(): Vector3 {
        val len2 = len2()
        if (len2 == 0f) return this
        // A vector whose squared length is exactly 1 skips the square root and scaling.
        if (len2 == 1f) return this
        return scl(1f / sqrt(len2.toDouble()).toFloat())
    }

    /**
     * Treats the vector as a point with w = 1, so indices 12, 13 and 14 add translation. The
     * bottom-row entries 3, 7, 11 and 15 are never read, so there is no perspective divide.
     */
    fun mul(matrix: Matrix4): Vector3 {
        val values = matrix.`val`
        return set(
            x * values[0] + y * values[4] + z * values[8] + values[12],
            x * values[1] + y * values[5] + z * values[9] + values[13],
            x * values[2] + y * values[6] + z * values[10] + values[14]
        )
    }

    fun prj(matrix: Matrix4): Vector3 {
        val values = matrix.`val`
        // w comes from the bottom-row entries. If it is 0, the reciprocal is Infinity and the
        // resulting components become infinite or NaN.
        val mul = 1f / (x * values[3] + y * values[7] + z * values[11] + values[15])
        return set(
            (x * values[0] + y * values[4] + z * values[8] + values[12]) * mul,
            (x * values[1] + y * values[5] + z * values[9] + values[13]) * mul,
            (x * values[2] + y * values[6] + z * values[10] + values[14]) * mul
        )
    }

    fun rotate(axis: Vector3, degrees: Float): Vector3 =
        mul(RotationScratch.matrix.setToRotation(axis, degrees))

    /**
     * Squaring drops the sign, so a negative length gives the same result as its absolute value.
     */
    fun setLength(length: Float): Vector3 = setLength2(length * length)

    fun setLength2(length2: Float): Vector3 {
        val currentLen2 = len2()
        if (currentLen2 == 0f) return this
        if (currentLen2 == length2) return this
        // Scales by the square root of the ratio of squared lengths. For (3,4,0) with target
        // length 10, 100 / 25 = 4, whose root is 2, giving (6,8,0). A zero vector has no direction
        // and stays zero.
        return scl(sqrt((length2 / currentLen2).toDouble()).toFloat())
    }

    override fun toString(): String = "($x,$y,$z)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Vector3) return false
        val vector = other
        return x == vector.x && y == vector.y && z == vector.z
    }

    override fun hashCode(): Int {
        // Adding 0f turns -0f into +0f, so values that equals treats as equal also hash alike.
        var result = (x + 0f).toRawBits()
        result = 31 * result + (y + 0f).toRawBits()
        result = 31 * result + (z + 0f).toRawBits()
        return result
    }

    // Shared matrix reused by rotate() to avoid allocating per call
    object RotationScratch {
        val matrix: Matrix4 = Matrix4()
    }
}

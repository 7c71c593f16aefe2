/*
 * A mutable two-component float vector. Its arithmetic methods overwrite x and y in place and
 * return the same instance, so calls chain without allocating, and cpy makes an independent copy.
 * Most mutators funnel through set(x, y), so that is the one place where both components are
 * written.
 */
package com.sellelix.math

import kotlin.jvm.JvmField
import kotlin.math.sqrt

class Vector2 {
    @JvmField
    var x: Float = 0f
    @JvmField
    var y: Float = 0f

    constructor()

    constructor(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    constructor(other: Vector2) {
        x = other.x
        y = other.y
    }

    fun cpy(): Vector2 = Vector2(this)

    fun set(x: Float, y: Float): Vector2 {
        this.x = x
        this.y = y
        return this
    }

    fun set(other: Vector2): Vector2 = set(other.x, other.y)

    fun add(x: Float, y: Float): Vector2 = set(this.x + x, this.y + y)

    fun add(other: Vector2): Vector2 = set(x + other.x, y + other.y)

    fun sub(x: Float, y: Float): Vector2 = set(this.x - x, this.y - y)

    fun sub(other: Vector2): Vector2 = set(x - other.x, y - other.y)

    fun scl(scalar: Float): Vector2 = set(x * scalar, y * scalar)

    fun scl(x: Float, y: Float): Vector2 = set(this.x * x, this.y * y)

    /**
     * The sum of squares is widened to Double for sqrt and narrowed back to Float. len2 skips the
     * root and is cheaper when only comparing lengths.
     */
    fun len(): Float = sqrt((x * x + y * y).toDouble()).toFloat()

    fun len2(): Float = x * x + y * y

    fun nor(): Vector2 {
        val len = len()
        // Dividing a zero vector by its length would give 0/0 = NaN in both components, so it is
        // returned unchanged instead.
        if (len == 0f) return this
        x /= len
        y /= len
        return this
    }

    fun dot(other: Vector2): Float = x * other.x + y * other.y

    override fun toString(): String = "($x,$y)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Vector2) return false
        val vector = other
        // Non-null Float == compares IEEE values, so 0f equals -0f. A NaN component makes a vector
        // unequal to any separate copy of itself, and only the identity check above returns true
        // for it.
        return x == vector.x && y == vector.y
    }

    override fun hashCode(): Int {
        // 0f and -0f are hashed alike, since equals treats them as equal.
        var result = if (x == 0f) 0 else x.toRawBits()
        result = 31 * result + (if (y == 0f) 0 else y.toRawBits())
        return result
    }
}

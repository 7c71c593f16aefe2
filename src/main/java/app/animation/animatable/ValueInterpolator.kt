/*
 * Blends a start and end value of one type by a progress fraction.
 */
package app.animation.animatable

interface ValueInterpolator<T> {
    fun interpolate(startValue: T, endValue: T, percentage: Float): T
}

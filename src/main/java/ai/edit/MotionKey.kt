/*
 * Pairs a time in milliseconds with an optional vector or scalar value.
 */
package ai.edit

data class MotionKey(val timeMs: Double, val vector: Vec3? = null, val scalar: Float? = null)

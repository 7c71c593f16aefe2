/*
 * Holds optional motion fields, any of which may be null; isEmpty is true only when all eight
 * fields are null.
 */
package ai.edit

import layout.ae.ai.motion.MotionAxis
import layout.ae.ai.motion.MotionEasing

data class MotionPatch(
    val startMs: Double?,
    val durationMs: Double?,
    val factor: Float?,
    val turns: Float?,
    val axis: MotionAxis?,
    val easing: MotionEasing?,
    val value: List<Float>?,
    val fromValue: List<Float>?,
) {
    val isEmpty: Boolean
        get() = listOf<Any?>(startMs, durationMs, factor, turns, axis, easing, value, fromValue).all { it == null }
}

/*
 * Describes a requested motion; planAnimation reads property, value, fromValue, startMs and
 * durationMs, treating a null startMs as the visible start and a null durationMs as a single key.
 */
package ai.edit

import layout.ae.ai.motion.AiProperty
import layout.ae.ai.motion.MotionAxis
import layout.ae.ai.motion.MotionEasing
import layout.ae.ai.motion.MotionRecipe

data class MotionIntent(
    val recipe: MotionRecipe,
    val startMs: Double? = null,
    val durationMs: Double? = null,
    val factor: Float = 1.15f,
    val turns: Float = 1f,
    val axis: MotionAxis = MotionAxis.Y,
    val easing: MotionEasing = MotionEasing.LINEAR,
    val property: AiProperty? = null,
    val value: List<Float>? = null,
    val fromValue: List<Float>? = null,
)

/*
 * Target's current vector and opacity, visible range in milliseconds, frame rate and
 * existing-animation flag.
 */
package ai.edit

import layout.ae.ai.motion.TargetRef

data class MotionInput(
    val target: TargetRef,
    val vector: Vec3,
    val opacityPercent: Float,
    val visibleStartMs: Double,
    val visibleEndMs: Double,
    val frameRate: Double,
    val hasAnimation: Boolean,
)

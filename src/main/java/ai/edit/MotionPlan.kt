/*
 * Groups a motion target, intent, requested end time and keys.
 */
package ai.edit

import layout.ae.ai.motion.TargetRef

data class MotionPlan(
    val target: TargetRef,
    val intent: MotionIntent,
    val requestedEndMs: Double,
    val keys: List<MotionKey>,
)

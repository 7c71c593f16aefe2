/*
 * Turns a motion plan into a flat value record by copying its intent fields and its target, with
 * the target id cut back to the part before any property marker.
 */
package layout.aftereffects.ai

import ai.edit.MotionPlan
import layout.ae.ai.motion.AiProperty
import layout.ae.ai.motion.MotionAxis
import layout.ae.ai.motion.MotionEasing
import layout.ae.ai.motion.MotionRecipe
import layout.ae.ai.motion.TargetRef

/**
 * Data-class equality compares all eleven fields, including the value lists.
 */
data class AiMotionSummary(
    val target: TargetRef,
    val recipe: MotionRecipe,
    val startMs: Double?,
    val durationMs: Double?,
    val factor: Float,
    val turns: Float,
    val axis: MotionAxis,
    val easing: MotionEasing,
    val property: AiProperty?,
    val value: List<Float>?,
    val fromValue: List<Float>?,
) {
    /**
     * For example, "layer:3/property:opacity" becomes "layer:3". An id without the marker stays
     * whole, because substringBefore returns the full string when the delimiter is missing.
     */
    constructor(plan: MotionPlan) : this(
        plan.target.copy(id = plan.target.id.substringBefore("/property:")),
        plan.intent.recipe,
        plan.intent.startMs,
        plan.intent.durationMs,
        plan.intent.factor,
        plan.intent.turns,
        plan.intent.axis,
        plan.intent.easing,
        plan.intent.property,
        plan.intent.value,
        plan.intent.fromValue,
    )
}

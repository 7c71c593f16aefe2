/*
 * Describes one AI target: its reference, name, selection state, time span in milliseconds, and
 * optional properties with their float values.
 */
package layout.aftereffects.ai

import layout.ae.ai.motion.AiProperty
import layout.ae.ai.motion.TargetRef

data class AiTargetSummary(val target: TargetRef, val name: String, val selected: Boolean,
    val startMs: Double, val endMs: Double, val properties: List<AiProperty> = emptyList(),
    val values: Map<AiProperty, List<Float>> = emptyMap())

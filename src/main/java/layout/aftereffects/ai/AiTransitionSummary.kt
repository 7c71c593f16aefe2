/*
 * Immutable record of one transition from a target to its next target.
 */
package layout.aftereffects.ai

data class AiTransitionSummary(
    val targetId: String,
    val nextTargetId: String,
    val catalogId: String,
    val durationMs: Double,
    val editable: Boolean,
)

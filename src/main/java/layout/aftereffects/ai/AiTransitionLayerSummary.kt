/*
 * Immutable record of a target's root index, eligibility and following target ids.
 */
package layout.aftereffects.ai

data class AiTransitionLayerSummary(
    val targetId: String,
    val rootIndex: Int,
    val eligible: Boolean,
    val nextTargetIds: List<String>,
)

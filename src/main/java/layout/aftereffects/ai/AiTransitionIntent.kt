/*
 * Immutable transition request; nextTargetId, catalogId and durationMs may be null.
 */
package layout.aftereffects.ai

data class AiTransitionIntent(
    val operation: AiTransitionOperation,
    val targetId: String,
    val nextTargetId: String?,
    val catalogId: String?,
    val durationMs: Double?,
)

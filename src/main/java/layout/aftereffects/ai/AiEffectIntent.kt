package layout.aftereffects.ai

/**
 * An effect edit from the AI plan: add the catalog effect catalogId to the layer targetId, over
 * startMs..endMs when given, or remove the effect effectId from it.
 */
data class AiEffectIntent(
    val operation: AiEffectOperation,
    val targetId: String?,
    val catalogId: String?,
    val effectId: String?,
    val startMs: Double?,
    val endMs: Double?,
)

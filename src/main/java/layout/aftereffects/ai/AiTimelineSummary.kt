package layout.aftereffects.ai

/**
 * One timeline operation on a target between startMs and endMs.
 */
internal data class AiTimelineSummary(
    val targetId: String,
    val operation: AiTimelineOperation,
    val startMs: Double,
    val endMs: Double,
)

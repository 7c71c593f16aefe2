/*
 * Pairs a target id with a timeline operation over a millisecond range.
 */
package layout.aftereffects.ai

data class AiTimelineSummary(
    val targetId: String,
    val operation: AiTimelineOperation,
    val startMs: Double,
    val endMs: Double,
)

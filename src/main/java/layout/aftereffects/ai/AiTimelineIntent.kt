/*
 * Holds one timeline operation with an optional target and nullable millisecond values.
 */
package layout.aftereffects.ai

data class AiTimelineIntent(
  val operation: AiTimelineOperation,
  val targetId: String?,
  val startMs: Double?,
  val endMs: Double?,
  val offsetMs: Double?,
)

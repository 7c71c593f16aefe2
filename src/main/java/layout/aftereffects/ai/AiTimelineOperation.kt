package layout.aftereffects.ai

/** Timeline edits of a layer: trim its range, or shift it in time. */
enum class AiTimelineOperation {
    TRIM,
    SHIFT,
}

package layout.ae.ai.motion

/** Kind of layer an AI motion targets. */
enum class TargetKind {
    IMAGE,
    TITLE,
    MODEL,
    LAYER,
}

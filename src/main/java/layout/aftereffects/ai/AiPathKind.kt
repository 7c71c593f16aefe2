package layout.aftereffects.ai

/** Shape of a path an AI edit creates: a rectangle or an ellipse in its bounds, or free bezier vertices. */
enum class AiPathKind {
    RECTANGLE,
    ELLIPSE,
    BEZIER,
}

package layout.aftereffects.ai

/** How an AI edit changes an attribute: set its value now, make it static, animate it between two values, add or remove a keyframe, or revise the last edit. */
enum class AiAttributeOperation {
    SET,
    STATIC,
    ANIMATE,
    KEYFRAME,
    REMOVE_KEYFRAME,
    REVISE,
}

package layout.aftereffects.ai

/** Edits of the transition between two image layers. */
enum class AiTransitionOperation {
    ADD,
    UPDATE,
    REMOVE,
}

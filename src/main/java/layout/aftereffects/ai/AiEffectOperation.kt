package layout.aftereffects.ai

/** Effect edits of a layer. */
enum class AiEffectOperation {
    ADD,
    REMOVE,
}

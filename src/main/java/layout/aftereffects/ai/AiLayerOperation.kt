package layout.aftereffects.ai

/** Layer edits an AI plan can make. */
enum class AiLayerOperation {
    CREATE,
    DUPLICATE,
    DELETE,
}

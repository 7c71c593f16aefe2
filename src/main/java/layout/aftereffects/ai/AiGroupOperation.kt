package layout.aftereffects.ai

/** Edits of a layer group. */
enum class AiGroupOperation {
    GROUP,
    UNGROUP,
    DUPLICATE,
    DELETE,
}

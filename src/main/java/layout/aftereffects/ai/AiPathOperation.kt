package layout.aftereffects.ai

/** Edits of a shape path or mask: create or delete it, split a segment or remove a vertex. */
enum class AiPathOperation {
    CREATE,
    DELETE,
    SPLIT_SEGMENT,
    REMOVE_VERTEX,
}

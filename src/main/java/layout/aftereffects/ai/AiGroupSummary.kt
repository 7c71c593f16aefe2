/*
 * Immutable record of one group target: its children, descendant count, editability, and an
 * optional reason.
 */
package layout.aftereffects.ai

data class AiGroupSummary(
    val targetId: String,
    val nativeKind: String,
    val childTargetIds: List<String>,
    val descendantCount: Int,
    val editable: Boolean,
    val reason: String? = null
)

/*
 * Describes geometry by id, target, name and kind, with vertex ids, closed and editable flags.
 */
package layout.aftereffects.ai

data class AiGeometrySummary(
    val id: String,
    val targetId: String,
    val name: String,
    val kind: String,
    val vertexIds: List<Int>,
    val closed: Boolean,
    val editable: Boolean
)

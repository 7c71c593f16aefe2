/*
 * Holds one parsed group edit: an operation plus optional targets and a name.
 */
package layout.aftereffects.ai

data class AiGroupIntent(val operation: AiGroupOperation, val targetIds: List<String>?, val targetId: String?, val name: String?)

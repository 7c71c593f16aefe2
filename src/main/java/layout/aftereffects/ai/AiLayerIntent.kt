/*
 * Holds one layer edit: an operation plus optional target, content, timing and source fields.
 */
package layout.aftereffects.ai

data class AiLayerIntent(val operation: AiLayerOperation, val targetId: String?, val type: String?, val text: String?, val name: String?, val color: String?, val startMs: Double?, val endMs: Double?, val sourceTargetId: String?)

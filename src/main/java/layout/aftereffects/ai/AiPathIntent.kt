/*
 * Holds one AI path edit; only the operation is required, and callers must check which nullable
 * fields each operation needs.
 */
package layout.aftereffects.ai

import com.google.gson.JsonElement

data class AiPathIntent(
	val operation: AiPathOperation,
	val pathId: String?,
	val kind: AiPathKind?,
	val bounds: List<Float>?,
	val geometry: JsonElement?,
	val fillColor: String?,
	val strokeColor: String?,
	val strokeWidth: Float?,
	val vertexId: Int?,
	val splitT: Float?,
)

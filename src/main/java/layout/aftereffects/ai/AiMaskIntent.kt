/*
 * Describes one mask path operation; every other field is nullable, so each may be absent.
 */
package layout.aftereffects.ai

import com.google.gson.JsonElement

data class AiMaskIntent(
    val operation: AiPathOperation,
    val maskId: String?,
    val kind: AiPathKind?,
    val bounds: List<Float>?,
    val geometry: JsonElement?,
    val mode: String?,
    val vertexId: Int?,
    val splitT: Float?
)

/*
 * Immutable snapshot of one attribute's state, with its value kept as raw JSON and keyframe times
 * in milliseconds.
 */
package layout.aftereffects.ai

import com.google.gson.JsonElement

/**
 * min and max may be null; choices and canRevise default to empty and false.
 */
data class AiAttributeSummary(
    val id: String,
    val targetId: String,
    val name: String,
    val kind: String,
    val unit: String,
    val min: Float?,
    val max: Float?,
    val value: JsonElement,
    val animated: Boolean,
    val keyTimesMs: List<Double>,
    val keyframeCount: Int,
    val animationMode: String,
    val choices: Map<String, String> = emptyMap(),
    val canRevise: Boolean = false,
)

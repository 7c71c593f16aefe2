/*
 * Holds one AI-requested attribute change: its operation, an optional target and start value, and
 * optional timing and easing.
 */
package layout.aftereffects.ai

import com.google.gson.JsonElement
import layout.ae.ai.motion.MotionEasing

data class AiAttributeIntent(
    val attributeId: String,
    val operation: AiAttributeOperation,
    val value: JsonElement? = null,
    val fromValue: JsonElement? = null,
    val atMs: Double? = null,
    val durationMs: Double? = null,
    val easing: MotionEasing? = null,
)

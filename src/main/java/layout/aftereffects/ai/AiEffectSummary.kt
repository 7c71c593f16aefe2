/*
 * Describes one applied effect, its target and catalog ids, name, and Double start and end.
 */
package layout.aftereffects.ai

data class AiEffectSummary(
    val id: String,
    val targetId: String,
    val catalogId: String,
    val name: String,
    val startMs: Double,
    val endMs: Double
)

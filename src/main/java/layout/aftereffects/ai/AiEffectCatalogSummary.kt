/*
 * Holds an effect catalog entry's id together with its display name.
 */
package layout.aftereffects.ai

data class AiEffectCatalogSummary(
    val id: String,
    val name: String
)

/*
 * Holds a transition catalog entry's id and display name.
 */
package layout.aftereffects.ai

data class AiTransitionCatalogSummary(val id: String, val name: String)

/*
 * Bundles a snapshot of editing state into one immutable value: a token, a selection version, a
 * fingerprint, the required target summaries, and optional summaries of motion, playhead,
 * timeline, attributes, geometry, groups, effects and transitions.
 */
package layout.aftereffects.ai

/**
 * Only the first four properties must be passed; the rest default to null or an empty list, so a
 * caller can leave out any section. Being a data class, equality compares every property,
 * including list contents.
 */
data class AiEditContext(
    val token: String,
    val selectionVersion: Long,
    val fingerprint: String,
    val targets: List<AiTargetSummary>,
    val recentMotion: AiMotionSummary? = null,
    val playheadMs: Double? = null,
    val recentTimeline: AiTimelineSummary? = null,
    val attributes: List<AiAttributeSummary> = emptyList(),
    val recentAttribute: AiAttributeSummary? = null,
    val paths: List<AiGeometrySummary> = emptyList(),
    val masks: List<AiGeometrySummary> = emptyList(),
    val groups: List<AiGroupSummary> = emptyList(),
    val effects: List<AiEffectSummary> = emptyList(),
    val effectCatalog: List<AiEffectCatalogSummary> = emptyList(),
    val transitionLayers: List<AiTransitionLayerSummary> = emptyList(),
    val transitions: List<AiTransitionSummary> = emptyList(),
    val transitionCatalog: List<AiTransitionCatalogSummary> = emptyList()
)

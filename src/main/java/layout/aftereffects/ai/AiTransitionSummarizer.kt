/*
 * Builds AI-facing summaries for one CompositionModel scope: a list of image layers with
 * eligibility and neighbouring targets, and a list of the transitions in a timeline snapshot of
 * the scope. Eligibility needs all layers of the scope visible, the layer placed directly in the
 * scope and a requirement of 0 from ImageLayerTransitions. Neighbours are only the positions just
 * before and after in the full layer list.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.model.layer.ImageLayer

import layout.ae.transitions.ImageLayerTransitions
import layout.ae.transitions.TransitionPlanner

/**
 * Summarizes media layers and their transitions inside one composition scope.
 */
class AiTransitionSummarizer(
    composition: LottieComposition,
    private val catalog: AiTransitionCatalog,
    private val scope: CompositionModel,
) {
    /**
     * Only media layers placed directly in this scope are listed, excluding those where
     * isMusicOrTimeStretched() is true. The order value is the position among all layers of the scope, not among the listed
     * ones.
     */
    fun summarizeLayers(): List<AiTransitionLayerSummary> {
        // The full list is kept so neighbour indices point into all layers, not only the listed
        // ones.
        val layers = scope.getLayerList().toList()
        val full = scope.allLayersVisible()
        return layers.withIndex().filter {
            it.value is ImageLayer && it.value.getContainerParent() === scope &&
                !(it.value as ImageLayer).isMusicOrTimeStretched()
        }.map { (i, layer) ->
            val edits = i.isEligibleIndex(full, layers)
            AiTransitionLayerSummary(
                targetId = "layer:${layer.getLayerId()}",
                rootIndex = i,
                eligible = edits,
                nextTargetIds = if (!i.isEligibleIndex(full, layers)) emptyList()
                else listOf(i - 1, i + 1).filter { it.isEligibleIndex(full, layers) }
                    .map { j -> "layer:${layers[j].getLayerId()}" },
            )
        }
    }

    fun summarizeTransitions(): List<AiTransitionSummary> {
        val timeline = ImageLayerTransitions.snapshotTimeline(scope)
        // Images without a transition are skipped, and editable is whatever the planner says about
        // the chain for this image id.
        return timeline.images.mapNotNull { image ->
            image.transition?.let { transition ->
                AiTransitionSummary(
                    targetId = "layer:${image.id}",
                    nextTargetId = "layer:${transition.targetId}",
                    catalogId = catalog.linkToId(transition),
                    durationMs = transition.duration,
                    editable = TransitionPlanner.isValidChain(timeline, image.id),
                )
            }
        }
    }

    /**
     * Out-of-range indices such as -1 for the first layer fail here, so the first and last layers
     * have at most one neighbour.
     */
    private fun Int.isEligibleIndex(full: Boolean, layers: List<Layer>) =
        full && this in layers.indices && layers[this].getContainerParent() === scope &&
            ImageLayerTransitions.requirementOf(layers[this]) == 0
}

/*
 * Builds a tree of adjustment-layer groups over a flat list in which each group is directly
 * followed by its children's subtrees, and validates it. The constructor walks the list with
 * fillGroup, which recursively consumes each group's children and records three things: the group
 * each layer belongs to, each group's direct children, and the index just past each layer's
 * subtree. getSubtree uses that recorded end to return a contiguous slice of the list. When
 * checkNative is set, the recorded structure must match each layer's own getAdjustParent and fa()
 * data.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.AdjustmentLayer
import com.airbnb.lottie.model.layer.CompositionModel

class LayerGroupGraph(
    flat: List<Layer>,
    scope: CompositionModel,
    checkNative: Boolean = true,
    counts: Map<AdjustmentLayer, Int> = emptyMap(),
) {
    val layers = flat
    val layerGroups = LinkedHashMap<Layer, AdjustmentLayer?>()
    val groupChildren = LinkedHashMap<AdjustmentLayer, List<Layer>>()
    private val layerEndIndices = HashMap<Layer, Int>()
    init {
        // Both layers and their getLayerId values must be unique, because maps are keyed by layer and
        // subtrees are found with indexOf.
        ensure(
            layers.map { it.getLayerId() }.distinct().size == layers.size && layers.distinct().size == layers.size,
            "group_graph_invalid"
        )
        // Each pass consumes one root layer and its whole subtree, so the loop either stops
        // exactly at the list's end or fails inside fillGroup.
        var index = 0
        while (index < layers.size) {
            index = fillGroup(this, scope, counts, index, null, 0)
        }
        if (checkNative) {
            layerGroups.forEach { (layer, group) ->
                ensure(layer.getAdjustParent() === group, "group_graph_invalid")
            }
            groupChildren.forEach { (group, children) ->
                ensure(group.fa().sameLayers(children), "group_graph_invalid")
            }
        }
    }
    fun getSubtree(layer: Layer): List<Layer> {
        val index = layers.indexOf(layer)
        ensure(index >= 0, "no_matching_target")
        // The end index is exclusive; for example, a group at 2 with two leaf children ends at 5,
        // giving subList(2, 5).
        return layers.subList(index, checkNotNull(layerEndIndices[layer]))
    }
    companion object {
        // Registers the layer at [index] and, for a group, its child subtrees; returns the index just past it.
        private fun fillGroup(
            graph: LayerGroupGraph,
            scope: CompositionModel,
            counts: Map<AdjustmentLayer, Int>,
            index: Int,
            group: AdjustmentLayer?,
            depth: Int,
        ): Int {
            // An index past the end means a declared child count exceeds the remaining layers;
            // nesting deeper than 16 below a root is rejected.
            ensure(index < graph.layers.size && depth <= 16, "group_graph_invalid")
            val layer = graph.layers[index]
            ensure(layer.getContainerParent() === scope, "group_graph_invalid")
            graph.layerGroups[layer] = group
            var cursor = index + 1
            if (layer !is AdjustmentLayer) return cursor.also { graph.layerEndIndices[layer] = it }
            // An entry in counts takes precedence over the layer's own ga() value.
            val childCount = counts[layer] ?: layer.ga()
            ensure(childCount >= 0 && childCount <= graph.layers.size, "group_graph_invalid")
            val children = ArrayList<Layer>()
            repeat(childCount) {
                ensure(cursor < graph.layers.size, "group_graph_invalid")
                children += graph.layers[cursor]
                cursor = fillGroup(graph, scope, counts, cursor, layer, depth + 1)
            }
            graph.groupChildren[layer] = children
            return cursor.also { graph.layerEndIndices[layer] = it }
        }
    }
}

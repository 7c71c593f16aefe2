/*
 * Connects AI layer callbacks to a Lottie composition. Insertions go into the composition's root
 * model at the given index, removals go through the layer itself, and new layers come from a
 * factory bound to the same composition.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.Layer

class CompositionLayerAdapter(
    private val composition: LottieComposition
) : AiLayerCallback {

    private val layerTree = composition.getRootModel()
    private val layerFactory = LayerFactory(composition)

    override fun onLayerInserted(layer: Layer, index: Int) {
        layerTree.insertLayer(layer, index)
    }

    override fun onLayerRemoved(layer: Layer) {
        layer.removeFromComposition(true, false)
    }

    override fun createLayer(intent: AiLayerIntent): Layer {
        return layerFactory.create(intent)
    }
}

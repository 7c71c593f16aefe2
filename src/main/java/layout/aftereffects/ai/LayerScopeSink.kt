/*
 * Listener that applies layer events to scope: onLayersChanged removes the given layers through
 * removeLayerList, and onLayerInserted passes the layers and index to ed.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.CompositionModel

class LayerScopeSink @JvmOverloads constructor(
    composition: LottieComposition,
    @JvmField val scope: CompositionModel,
) : LayerChangeListener {
    override fun onLayersChanged(layers: List<Layer>) = scope.removeLayerList(layers)
    override fun onLayerInserted(layers: List<Layer>, index: Int) =
        scope.ed(layers, index)
}

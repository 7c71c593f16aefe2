/*
 * Callbacks that receive a changed layer list, or inserted layers with their index.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.model.layer.Layer

interface LayerChangeListener {
    fun onLayersChanged(layers: List<Layer>)
    fun onLayerInserted(layers: List<Layer>, index: Int)
}

package layout.aftereffects.ai

import com.airbnb.lottie.model.layer.Layer

/** Creates layers for AI edits and is told when they are inserted or removed. */
internal interface AiLayerCallback {
    fun createLayer(intent: AiLayerIntent): Layer
    /**
     * index is the position at which the layer was inserted.
     */
    fun onLayerInserted(layer: Layer, index: Int)

    fun onLayerRemoved(layer: Layer)
}

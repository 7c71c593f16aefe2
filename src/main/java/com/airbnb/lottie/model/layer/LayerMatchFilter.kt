/*
 * Matches a non-null render layer whose layer's ownerLayer equals the given layer, calling Sa on
 * the composition model with each match before returning true.
 */
package com.airbnb.lottie.model.layer

import app.async.Predicate

class LayerMatchFilter(
    private val layer: Layer,
    private val compositionModel: CompositionModel
) : Predicate<Boolean, BaseLayer> {

    override fun Func1(baseRenderLayer: BaseLayer?): Boolean {
        if (baseRenderLayer != null && baseRenderLayer.layer.ownerLayer == layer) {
            compositionModel.Sa(baseRenderLayer)
            return true
        }
        return false
    }
}

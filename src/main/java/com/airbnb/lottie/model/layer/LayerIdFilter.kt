/*
 * Matches a render layer when its layer's id equals the id given at construction.
 */
package com.airbnb.lottie.model.layer

import app.async.Predicate

class LayerIdFilter(private val layerId: Long) : Predicate<Boolean, BaseLayer> {
    override fun Func1(baseRenderLayer: BaseLayer): Boolean = baseRenderLayer.layer.getLayerId() == layerId
}

package com.airbnb.lottie.model

import app.animation.animatable.AnimatableValue
import app.lottie.LayerInfo
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.persist.AnimatableState
import com.airbnb.lottie.persist.BaseAnimatablesState

/**
 * Named animatable values of a layer (the composition's IBL intensity and rotation): each is
 * kept in the layer's state under its name, so it is saved and loaded with the layer, and is
 * built once per name.
 */
class NamedAnimatables(val layer: Layer, val state: BaseAnimatablesState) {

    private val values = HashMap<String, AnimatableValue<*, *>>()

    /**
     * The value under [name]. A state saved under the name is loaded by [restore], or without one
     * through the created value's class (its (LayerInfo, AnimatableState) constructor, which every
     * animatable has); with no saved state [create] makes the value and its state is registered
     * under the name.
     */
    @Suppress("UNCHECKED_CAST")
    fun <V, A> a(
        name: String,
        restore: ((LayerInfo, AnimatableState<V>) -> AnimatableValue<V, A>)?,
        layerInfo: () -> LayerInfo,
        create: (Layer) -> AnimatableValue<V, A>
    ): AnimatableValue<V, A> = synchronized(values) {
        values[name]?.let { return it as AnimatableValue<V, A> }
        val saved = state.findAnimatableState(name) as AnimatableState<V>?
        val value = if (saved == null) {
            create(layer).also { state.addAnimatableState(name, it) }
        } else if (restore != null) {
            restore(layerInfo(), saved)
        } else {
            val fresh = create(layer)
            fresh.javaClass.getConstructor(LayerInfo::class.java, AnimatableState::class.java)
                .newInstance(layerInfo(), saved)
        }
        values[name] = value
        value
    }
}

/*
 * Maps a layer type to the Java class of the state object stored for that layer type. The state
 * classes come from the persist package, except PreComp, which maps to CompositionModeState. A
 * null type, or any type without a branch here, yields null, so callers must handle a missing
 * class.
 */
package com.airbnb.lottie.model.layer

import com.airbnb.lottie.persist.AdjustModeState
import com.airbnb.lottie.persist.ImageLayerState
import com.airbnb.lottie.persist.ParticleLayerState
import com.airbnb.lottie.persist.Pure3DLayerState
import com.airbnb.lottie.persist.Scene3DLayerState
import com.airbnb.lottie.persist.ShapeLayerState
import com.airbnb.lottie.persist.SolidLayerState
import com.airbnb.lottie.persist.TextLayerState
import com.airbnb.lottie.persist.TransitionLayerState

object LayerStateClasses {
    /**
     * Always returns this exact string, so any code comparing against it must use the same
     * spelling.
     */
    val compositeStateKey: String
        get() = "CompoisteState"

    /**
     * Each branch compares the type by reference. A new layer type gets no state class until a
     * branch is added here.
     */
    fun getStateClass(layerType: Layer.LayerType?): Any? =
        if (layerType == null) null
        else if (layerType === Layer.LayerType.Adjust) AdjustModeState::class.java
        else if (layerType === Layer.LayerType.Image) ImageLayerState::class.java
        else if (layerType === Layer.LayerType.PreComp) CompositionModeState::class.java
        else if (layerType === Layer.LayerType.Scene3D) Scene3DLayerState::class.java
        else if (layerType === Layer.LayerType.Shape) ShapeLayerState::class.java
        else if (layerType === Layer.LayerType.Solid) SolidLayerState::class.java
        else if (layerType === Layer.LayerType.Text) TextLayerState::class.java
        else if (layerType === Layer.LayerType.Transition) TransitionLayerState::class.java
        else if (layerType === Layer.LayerType.Pure3D) Pure3DLayerState::class.java
        else if (layerType === Layer.LayerType.Particle) ParticleLayerState::class.java
        else null
}

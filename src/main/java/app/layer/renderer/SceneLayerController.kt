package app.layer.renderer

import app.keyframe.LayerOptionAdapter.OptionItem
import com.airbnb.lottie.model.layer.Layer

/**
 * The option bar of one kind of layer (scene, precomp, transition, 3D model, particles), made by
 * RendererFactory. The text edit panel keeps the controllers it was given, asks each whether it
 * can handle the selected layer, binds it and shows its options.
 */
interface SceneLayerController {
    /** The options to show; asTexture is set when the layer is edited as another layer's texture. */
    fun getOptions(asTexture: Boolean): List<OptionItem>

    fun canHandle(layer: Layer?): Boolean

    fun bind(layer: Layer?)
}

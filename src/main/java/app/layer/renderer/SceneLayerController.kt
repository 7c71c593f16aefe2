package app.layer.renderer

import app.keyframe.LayerOptionAdapter.OptionItem
import com.airbnb.lottie.model.layer.Layer

/**
 * The option bar of a kind of layer that brings its own menu (3D scene, precomposition,
 * transition, 3D model, particles): the layer panel asks each controller whether it takes the
 * selected layer, binds it, and shows its menu items.
 */
interface SceneLayerController {
    /** The items of the bar; asTexture when the layer is shown as the texture of another. */
    fun getMenuItems(asTexture: Boolean): List<OptionItem>

    fun bindLayer(layer: Layer?)

    fun acceptsLayer(layer: Layer?): Boolean
}

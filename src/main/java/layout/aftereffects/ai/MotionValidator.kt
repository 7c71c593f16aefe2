/*
 * Decides whether a layer can be handled and throws MotionRejected carrying a reason code as soon
 * as one condition fails. The checks run in a fixed order, so the reported code is that of the
 * earliest failing rule.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.AdjustmentLayer
import com.airbnb.lottie.model.layer.ImageLayer
import layout.ae.ai.motion.MotionRejected

fun validateLayer(layer: Layer, layers: List<Layer>) {
    // Rejects a layer that has an adjust parent or an owner, or is marked as a sub-layer.
    checkCondition(layer.getAdjustParent() == null && layer.getOwnerLayer() == null && !layer.getLayerState().asSubLayer, "layer_dependencies_not_supported")
    // Rejects the layer when any layer in the list refers to it through getAdjustParent or getOwnerLayer by identity.
    checkCondition(layers.none { it.getAdjustParent() === layer || it.getOwnerLayer() === layer }, "layer_dependencies_not_supported")
    // Only these layer types are accepted.
    checkCondition(layer.getLayerType() in setOf(
        Layer.LayerType.Image,
        Layer.LayerType.Text,
        Layer.LayerType.Shape,
        Layer.LayerType.Solid,
        Layer.LayerType.Adjust,
        Layer.LayerType.Pure3D,
        Layer.LayerType.Particle,
    ), "layer_type_not_supported")
    // An adjustment layer passes only when ga() returns 0.
    checkCondition(layer !is AdjustmentLayer || layer.ga() == 0, "layer_group_not_supported")
    // A matte on any layer in the list rejects this layer, even when it has no matte itself.
    checkCondition(layers.none { it.getMatteType() != Layer.MatteType.None } && layer.getMatteType() == Layer.MatteType.None, "layer_matte_not_supported")
    // Every other adjustment layer in the list must also have ga() equal to 0.
    checkCondition(layers.none { it is AdjustmentLayer && it !== layer && it.ga() != 0 }, "layer_group_not_supported")
    // Texture ids and texture states must match in count. Each state must have draw type 0, 2 or
    // 3, no embedded layer state and a layerStateId of zero or less.
    checkCondition(
        layer.getLayerState().meshTextureIds.orEmpty().size == layer.getLayerState().meshTextureStates.orEmpty().size &&
            layer.getLayerState().meshTextureStates.orEmpty().all { it.drawType in listOf(0, 2, 3) && it.layerState == null && it.layerStateId <= 0 },
        "layer_embedded_source_not_supported",
    )
    if (layer is ImageLayer) {
        // An image layer needs a non-null resource behind its audio resource.
        checkCondition(layer.getAudioResource()?.getResource() != null, "no_source")
    }
}

/**
 * Throws MotionRejected with the message as the reason code when the condition is false.
 */
fun checkCondition(condition: Boolean, message: String) { if (!condition) throw MotionRejected(message) }

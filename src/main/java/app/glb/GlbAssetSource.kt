/*
 * Abstracts loading GLB models into Filament assets and obtaining a model's entities node, so
 * callers need not depend on the render manager directly.
 */
package app.glb


import com.airbnb.lottie.model.pure3d.GlbModel
import app.async.Supplier2
import com.google.android.filament.gltfio.FilamentAsset
import layout.animation.nodes.filament.FiGlbEntitiesNode

interface GlbAssetSource {
    fun loadModel(
        modelPath: String,
        modelId: Long,
        materialVariant: Int,
        canRemove: Supplier2<Boolean>,
    ): FilamentAsset?

    fun getEntitiesNode(model: GlbModel): FiGlbEntitiesNode
}

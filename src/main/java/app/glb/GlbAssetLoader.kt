/*
 * Implements GlbAssetSource by delegating to a Filament3DManager. Model loading hands the manager
 * the path, id and material variant. Entities nodes are requested as named resources, keyed by the
 * model's m() value.
 */
package app.glb


import com.airbnb.lottie.model.pure3d.GlbModel
import app.async.Supplier2
import app.render2.Filament3DManager
import com.google.android.filament.gltfio.FilamentAsset
import layout.animation.nodes.filament.FiGlbEntitiesNode

class GlbAssetLoader(
    private val renderManager: Filament3DManager,
) : GlbAssetSource {
    /**
     * canRemove is read lazily, each time the manager invokes the lambda, not once when loading
     * starts.
     */
    override fun loadModel(
        modelPath: String,
        modelId: Long,
        materialVariant: Int,
        canRemove: Supplier2<Boolean>,
    ): FilamentAsset? = renderManager.loadGlbAsset(modelPath, modelId, materialVariant) { canRemove.get() }

    override fun getEntitiesNode(model: GlbModel): FiGlbEntitiesNode {
        return renderManager.getOrCreateNamedResource("glb root model_" + model.m()) {
            FiGlbEntitiesNode(model)
        }
    }
}

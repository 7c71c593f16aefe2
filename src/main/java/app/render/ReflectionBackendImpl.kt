/*
 * Serves a reflection texture for one material slot of a model through one MediaTextureNode, whose
 * name holds the slot's part state id and whose convert and autoResize are off. Resources are
 * looked up on the model. Prepare and start are passed to the owner node. The output is the node's
 * current input texture.
 */
package app.render

import com.airbnb.lottie.model.layer.Pure3DMeshModel
import com.airbnb.lottie.model.pure3d.PureMaterialSlotKey
import layout.animation.nodes.filament.FiPureModelEntitiesNode
import ae.melvinor.ResourceHolder
import ae.melvinor.ResourceClip
import layout.ae.resourcemanage.ui.CropInfo

internal class ReflectionBackendImpl(
    val owner: FiPureModelEntitiesNode,
    val model: Pure3DMeshModel,
    key: PureMaterialSlotKey,
) : ResourceSource {
    val reflection = MediaTextureNode("pure-reflection:${key.partStateId}")
        .also {
            it.convert = false
            it.autoResize = false
        }

    override fun createTexture(
        resource: ResolvedReflectionResource,
        cropInfo: CropInfo?
    ): Any {
        // The source must be a ResourceHolder, or the cast throws. The crop is set on a copy, so
        // the holder's own clip keeps its crop.
        return (resource.source as ResourceHolder).resource.copy().also {
            it.setCropInfo(copyCropInfo(cropInfo))
        }
    }

    override fun getResource(resId: Long): ResolvedReflectionResource? {
        // Returns null for an unknown id. Otherwise the same found object fills both the source
        // and resource fields.
        val resource = model.b0().findResource(resId) ?: return null
        return ResolvedReflectionResource(resource, resource, resource.resource.getDuration(), resource.getRefCount())
    }

    /**
     * Null when the node has no texture input yet.
     */
    override fun getOutput() = reflection.textureInput?.texture

    override fun prepare() {
        owner.prepareTask(reflection)
    }

    override fun dispose() {
        reflection.destroy2()
    }

    override fun start() {
        owner.startTask(reflection)
    }

    override fun toSourceTime(resourceDurationMs: Double, layerTimeMs: Double): Long {
        // Maps layer time with loopIntoRange over 0 to the resource duration, then truncates to
        // whole milliseconds.
        return model.n().loopIntoRange(0.0, resourceDurationMs, layerTimeMs).toLong()
    }

    override fun setSource(source: Any, timeMs: Long) {
        // The source must be a ResourceClip, or the cast throws.
        reflection.setResource(source as ResourceClip, timeMs)
    }
}

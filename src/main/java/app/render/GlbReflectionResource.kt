/*
 * Adapts a GLB model's resolved resources for a reflection task: getResource looks them up in the
 * model, createTexture copies a held clip with a crop, setSource feeds a clip into one private
 * MediaTextureNode, and the owner prepares and starts work on that node, whose texture getOutput
 * returns.
 */
package app.render

import ae.melvinor.ResourceClip
import ae.melvinor.ResourceHolder
import com.airbnb.lottie.model.pure3d.GlbModel
import layout.animation.nodes.filament.FiGlbEntitiesNode
import layout.ae.resourcemanage.ui.CropInfo

/**
 * Exposes the resources of a GLB model layer to a reflection task that
 * [owner] prepares and starts.
 */
internal class GlbReflectionResource(
    private val owner: FiGlbEntitiesNode,
    private val model: GlbModel,
    key: GlbMaterialRenderKey,
) : ExtendedResourceSource {
    /**
     * The node name embeds the key's entity and primitive indices, e.g. entity 2, primitive 0
     * gives glb-reflection:2:0.
     */
    private val layer = MediaTextureNode(
        "glb-reflection:${key.entityIndex}:${key.primitiveIndex}",
    ).apply {
        convert = false
        autoResize = false
    }

    override fun getResource(resId: Long): ResolvedReflectionResource? =
        model.findResolvedResource(resId)?.let {
            ResolvedReflectionResource(it, it, it.resource.getDuration(), it.getRefCount())
        }

    override fun createTexture(resource: ResolvedReflectionResource, cropInfo: CropInfo?): Any {
        // Throws ClassCastException when the source is not a ResourceHolder; the crop is set on
        // the copy, not on the held template.
        val template = (resource.source as ResourceHolder).resource
        val clip = template.copy()
        clip.setCropInfo(copyCropInfo(cropInfo))
        return clip
    }

    override fun getOutput(): Any? = layer.textureInput?.texture

    override fun toSourceTime(resourceDurationMs: Double, layerTimeMs: Double): Long =
        model.n().loopIntoRange(0.0, resourceDurationMs, layerTimeMs).toLong()

    override fun setSource(source: Any, timeMs: Long) {
        layer.setResource(source as ResourceClip, timeMs)
    }

    override fun prepare() = owner.prepareTask(layer)

    override fun dispose() = layer.destroy2()

    override fun start() = owner.startTask(layer)
}

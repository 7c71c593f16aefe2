/*
 * Draws the mesh nodes found under an adjustment layer into a scene tree and exposes that tree's
 * texture as this node's input. The scene tree is a dependency from construction. onPrepare sizes
 * the node from the layer's clamped size, walks the adjustment layer's children for renderables
 * and sets them on the tree. completeWait runs after the base wait succeeds: it sizes the tree for
 * the round and uses its cached texture, or the scene's dummy texture when nothing was collected.
 */
package app.render

import animation.keyframe.SceneHost
import animation.keyframe.WorldCoordinates
import app.animation.timeline.RenderLayer
import app.graph.MeshNode
import com.airbnb.lottie.model.layer.AdjustmentLayer
import com.google.android.filament.Texture

class SceneTextureNode (val renderLayer: RenderLayer): PartTexture(renderLayer.contentName+"_texture",0,0) {
    val sceneTree = GroupRenderNode(false,renderLayer.contentName+"_scentree", false)

    init {
        addDependency(sceneTree)
    }

    override  fun completeWait(roundId: Long): Boolean {
        if (!super.completeWait(roundId)) {
            return false
        }

        if(sceneTree.entities.size > 0) {
            if (sceneTree.entities.size > 0) {
                // setSize runs before the cached texture is read; a null sceneRender, cached
                // texture or texture value throws here.
                sceneTree.setSize(roundId, width, height, sceneRender!!)
                val texture = sceneTree.cachedTexture!!.get()!! as Texture
                textureInput = TextureDrawParams(texture, false, selectSampler(), matrix, true)
            } else {
                throw IllegalStateException("scene tree is empty")
            }
        }
        else {
            // The fallback passes true as the second draw-param flag, unlike the scene-tree
            // texture path.
            textureInput = TextureDrawParams(renderScene.dummyTexture, true, selectSampler(), matrix)
        }
        return  true
    }

    override fun onPrepare(sceneRender:SceneHost, paras:Map<String,Any>) {
        super.onPrepare(sceneRender,paras)
        val size = renderLayer.clampedSize
        width = size.width
        height = size.height
        var sceneNodes = arrayListOf<MeshNode>()
        // The cast throws if the layer is not an AdjustmentLayer; la() must also be true or preparation
        // stops with an exception.
        val layer = renderLayer.getLayer() as AdjustmentLayer
        if(!layer.la()) {
            throw IllegalStateException("should be draw surface")
        }
        collectNodes(layer,sceneNodes,sceneRender.coordinates)
        sceneTree.setEntities(sceneNodes)
    }

    fun collectNodes(adjustModel: AdjustmentLayer, nodes:MutableList<MeshNode>, sceneRender:WorldCoordinates) {
        // The walk goes through fa() reversed: children [a, b, c] are visited c, b, a and append
        // nodes in that order.
        val layers = ArrayList(adjustModel.fa().reversed())
        layers.forEach { model ->
            if(!model.isVisible()) {
                return@forEach
            }
            val renderLayer = model.getRenderer()
            if (!renderLayer.isInRange()) {
                return@forEach
            }
            // Nested adjust layers that are not draw surfaces are flattened into the same node list.
            if (model is AdjustmentLayer && !model.la()) {
                collectNodes(model,nodes,sceneRender)
            }
            else {
                // Any other child, including an adjustment layer that is a draw surface, adds its
                // own renderables.
                renderLayer.collectRenderables(sceneRender, nodes)
            }
        }
    }
}

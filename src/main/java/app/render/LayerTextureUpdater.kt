/*
 * Sizes layerTexture and fills its scene tree with the renderables that renderLayer collects
 * through a ViewportMapper of the chosen size, then returns the same node.
 */
package app.render

import animation.keyframe.SceneHost
import app.animation.timeline.ViewportMapper
import app.graph.MeshNode
import app.render2.FilamentRenderer
import com.airbnb.lottie.model.layer.BaseLayer
import com.elrirel.data.MySize

/**
 * 根据Layer生成矩阵，然后更新SceneLayer Texture
 * 根据LayerTree生成Entity，做为该SceneLayerTexture的SubNode
 */
fun updateLayerTexture(
    layerTexture: SceneTextureNode2,
    sceneRender: SceneHost,
    renderLayer: BaseLayer,
    size: MySize?,
): SceneTextureNode2 {
    val renderer = sceneRender as FilamentRenderer
    renderer.engine
    // An explicit size wins. Otherwise the layer's clampedSize is used for both the mapper and the
    // texture.
    val renderSize = size ?: renderLayer.clampedSize
    val matrix = ViewportMapper(renderSize.width, renderSize.height)
    layerTexture.width = renderSize.width
    layerTexture.height = renderSize.height

    val subEntities: MutableList<MeshNode> = ArrayList()

    renderLayer.collectRenderables(matrix, subEntities)

    // The !! throws if the texture node has no scene tree.
    val entityGroup = layerTexture.sceneTree!!

    entityGroup.setEntities(subEntities)

    return layerTexture
}

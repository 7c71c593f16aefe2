package com.airbnb.lottie.model.layer

import animation.keyframe.WorldCoordinates
import app.graph.MeshNode

/**
 * Renders a 3D text layer that has no thickness: the text, drawn by the layer into its 2D
 * texture, is shown on one two-sided plane placed by the layer's 3D transform, through the
 * surface path of the flat 3D layers. Thick text is built per character by ThickText3DRenderer.
 */
class FlatText3DRenderer(private val renderLayer: TextRenderLayer) {

    /** Adds the plane to allNodes and refreshes its transform, materials and textures. */
    fun c(sceneRender: WorldCoordinates, allNodes: MutableList<MeshNode>) {
        val plane = renderLayer.getContent3DNonThick()
        allNodes.add(plane as MeshNode)
        renderLayer.updateSurfaceLayer(sceneRender, plane)
    }
}

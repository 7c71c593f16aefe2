package animation.content3d

import animation.keyframe.WorldCoordinates
import app.animation.timeline.RenderLayer2
import app.model3d.Face
import app.graph.FilterNode
import app.render.MaskEffectLayer
import app.render.MeshPartTexture
import app.render.PartTexture
import app.render.RawTextureLayer

/**
 * Holds one texture per face of a content group's extruded fill. Faces that are not animated show
 * the group drawn flat (rawTexture); animated front and back faces use the layer's face renderers
 * over that drawing, and animated side faces the side renderers with the layer's effects.
 */
class FaceTextureManager(val contentGroup: ContentGroup, val renderLayer: RenderLayer2) {
    var rawTexture: RawTextureLayer? = null
    var frontTexture: MeshPartTexture? = null
    var backTexture: MeshPartTexture? = null
    val leftTexture = MaskEffectLayer("fill_left_texture", renderLayer.composition.getEffectsDir())
    val rightTexture = MaskEffectLayer("fill_right_texture", renderLayer.composition.getEffectsDir())
    val topTexture = MaskEffectLayer("fill_top_texture", renderLayer.composition.getEffectsDir())
    val bottomTexture = MaskEffectLayer("fill_bottom_texture", renderLayer.composition.getEffectsDir())

    /**
     * updateTextures must run first: the raw texture is only created there.
     */
    fun getFaceTexture(faceIndex: Int): PartTexture {
        val model = contentGroup.layer.getLayerProperties()
        val raw: PartTexture = rawTexture!!
        return when (faceIndex) {
            Face.FRONT -> if (model.isFrontFaceAnimated()) frontTexture!! else raw
            Face.BACK -> if (model.isBackFaceAnimated()) backTexture!! else raw
            Face.LEFT -> if (model.isLeftFaceAnimated()) leftTexture else raw
            Face.RIGHT -> if (model.isRightFaceAnimated()) rightTexture else raw
            Face.TOP -> if (model.isTopFaceAnimated()) topTexture else raw
            Face.BOTTOM -> if (model.isBottomFaceAnimated()) bottomTexture else raw
            else -> error("invalid faceindex:$faceIndex")
        }
    }

    /**
     * Sizes are rounded to whole pixels. Left and right faces are thickness by height; top and
     * bottom faces are width by thickness.
     */
    fun updateTextures(sceneRender: WorldCoordinates) {
        val bound = contentGroup.getStrokeBounds()
        val raw = rawTexture ?: RawTextureLayer(renderLayer, contentGroup).also { rawTexture = it }
        raw.setSelectedGroup(contentGroup.toDrawingModel(sceneRender))
        raw.setUiBounds(bound)

        val model = contentGroup.layer.getLayerProperties()
        val width = Math.round(bound.width())
        val height = Math.round(bound.height())
        val thickness = (model.getThicknessX() + model.getThicknessY() + 0.5).toInt()

        if (model.isFrontFaceAnimated()) {
            frontTexture = model.updateFrontRenderer(sceneRender, frontTexture, raw, width, height)
        }
        if (model.isBackFaceAnimated()) {
            backTexture = model.updateBackRenderer(sceneRender, backTexture, raw, width, height)
        }
        val effects = renderLayer.getEffects()
        if (model.isLeftFaceAnimated()) {
            updateSideTexture(leftTexture, effects, model.getLeftRenderer(sceneRender, thickness, height), thickness, height)
        }
        if (model.isRightFaceAnimated()) {
            updateSideTexture(rightTexture, effects, model.getRightRenderer(sceneRender, thickness, height), thickness, height)
        }
        if (model.isTopFaceAnimated()) {
            updateSideTexture(topTexture, effects, model.getTopRenderer(sceneRender, width, thickness), width, thickness)
        }
        if (model.isBottomFaceAnimated()) {
            updateSideTexture(bottomTexture, effects, model.getBottomRenderer(sceneRender, width, thickness), width, thickness)
        }
    }

    /** A side face shows its renderer's drawing with the layer's effects over it. */
    private fun updateSideTexture(texture: MaskEffectLayer, effects: List<FilterNode>, renderer: PartTexture, width: Int, height: Int) {
        val layer = renderLayer.layer
        texture.rawTexture = renderer
        texture.updateEffects(effects, layer.getTimeSinceInPoint().toFloat(), layer.getVisibleLength().toFloat(), layer.getFrameRate())
        texture.width = width
        texture.height = height
    }
}

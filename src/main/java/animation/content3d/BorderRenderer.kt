/*
 * Supplies the textures drawn on the six faces of a bordered 3D box and refreshes them each frame.
 * updateBorder creates the shared raw border texture and the front and back mesh textures on first
 * need, sizes them to the border bounds, and refills the side-face effect layers for animated
 * sides. getFaceTexture then maps a face slot to its texture, falling back to the raw texture when
 * a face has no border or animation of its own, so updateBorder must run first or the !! on
 * rawTexture throws.
 */
package animation.content3d

import android.graphics.RectF
import animation.keyframe.WorldCoordinates
import app.animation.timeline.RenderLayer2
import app.render.BorderGroupLayer
import app.render.MaskEffectLayer
import app.render.MeshTextureItem
import app.render.PartTexture
import app.render2.getColorSlot
import app.render2.getIndexSlot
import app.render2.getNormalSlot
import app.render2.getPositionSlot
import app.render2.getTangentSlot
import app.render2.getUvSlot

class BorderRenderer(@JvmField val border : BaseStrokeContent, @JvmField val contentGroup : ContentGroup, @JvmField val renderLayer: RenderLayer2){
    @JvmField
    var rawTexture: BorderGroupLayer? = null
    @JvmField
    var frontTexture : MeshTextureItem? = null
    @JvmField
    var backTexture : MeshTextureItem? = null
    /**
     * The four side layers are built eagerly with fixed names and the composition's effects
     * directory, and are filled in updateBorder only when their face is animated.
     */
    @JvmField
    var leftTexture = MaskEffectLayer("border_left_texture", renderLayer.composition.getEffectsDir())
    @JvmField
    var rightTexture = MaskEffectLayer("border_right_texture", renderLayer.composition.getEffectsDir())
    @JvmField
    var topTexture = MaskEffectLayer("border_top_texture", renderLayer.composition.getEffectsDir())
    @JvmField
    var bottomTexture = MaskEffectLayer("border_bottom_texture", renderLayer.composition.getEffectsDir())

    fun getFaceTexture(faceIndex: Int): PartTexture {
        val strokeContent = border.getStrokeContent()
        // The front face uses the slot from getPositionSlot and the back face the one from
        // getNormalSlot; the side faces follow from the UV, color, tangent and index slots.
        return if(faceIndex == getPositionSlot()){
            if(strokeContent.hasFrontBorder())
                frontTexture!!
            else
                rawTexture!!
        }else if(faceIndex == getNormalSlot()){
            if(strokeContent.hasBackBorder())
                backTexture!!
            else
                rawTexture!!
        }else{
            val model = contentGroup.layer.getLayerProperties()
            if(faceIndex == getUvSlot()){
                if(model.isLeftFaceAnimated())
                    leftTexture
                else
                    rawTexture!!
            }else if(faceIndex == getColorSlot()){
                if(model.isRightFaceAnimated())
                    rightTexture
                else
                    rawTexture!!
            }else if(faceIndex == getTangentSlot()){
                if(model.isTopFaceAnimated())
                    topTexture
                else
                    rawTexture!!
            }else if(faceIndex == getIndexSlot()){
                if(model.isBottomFaceAnimated())
                    bottomTexture
                else
                    rawTexture!!
            }else{
                // An index matching none of the six slots throws IllegalStateException via error.
                error("invalid faceindex:$faceIndex")
            }
        }
    }

    fun updateBorder(borderBound : RectF, sceneRender: WorldCoordinates){
        val model = contentGroup.layer.getLayerProperties()
        // Math.round on a Float gives the nearest Int, so a 120.6 by 40.4 bound becomes 121 by 40.
        val borderWidth = Math.round(borderBound.width())
        val borderHeight = Math.round(borderBound.height())
        // depth of the side faces
        val thickness = (model.getThicknessX() + model.getThicknessY() + 0.5).toInt()
        val list = renderLayer.getEffects()

        // The raw texture is created once and reused; it is the fallback for every face, so it
        // must exist before the front or back texture points to it.
        if(rawTexture == null){
            rawTexture = BorderGroupLayer("border_raw_texture", border, contentGroup, renderLayer)
        }
        val strokeContent = border.getStrokeContent()
        if(strokeContent.hasFrontBorder()){
            if(frontTexture == null){
                frontTexture = MeshTextureItem("border_${border.getId()}_fronttexture", strokeContent.getFrontBorderTexture())
            }
            // Fallback and size are reapplied on every call, not only at creation, so a change in
            // the bound reaches the front texture each frame.
            frontTexture!!.setFallbackTexture(rawTexture)
            frontTexture!!.setWidth2(borderWidth)
            frontTexture!!.setHeight2(borderHeight)
        }
        if(strokeContent.hasBackBorder()){
            if(backTexture == null){
                backTexture = MeshTextureItem("border_${border.getId()}_backtexture", strokeContent.getBackBorderTexture())
            }
            backTexture!!.setFallbackTexture(rawTexture)
            backTexture!!.setWidth2(borderWidth)
            backTexture!!.setHeight2(borderHeight)
        }
        // The raw texture takes the float bound itself, while the front, back and side textures
        // get the rounded pixel sizes.
        rawTexture!!.uiBound = borderBound

        if(model.isLeftFaceAnimated()){
            // Left and right faces are thickness wide and borderHeight tall, while top and bottom
            // are borderWidth wide and thickness tall, so a 121 by 40 border 4 deep gives 4×40
            // sides and a 121×4 top and bottom.
            leftTexture.rawTexture = model.getLeftRenderer(sceneRender, thickness, borderHeight)
            // Each side texture gets the layer's effects with its progress, length and frame rate.
            leftTexture.updateEffects(list, renderLayer.layer.getTimeSinceInPoint().toFloat(), renderLayer.layer.getVisibleLength().toFloat(), renderLayer.layer.getFrameRate())
            leftTexture.width = thickness
            leftTexture.height = borderHeight
        }
        if(model.isRightFaceAnimated()){
            rightTexture.rawTexture = model.getRightRenderer(sceneRender, thickness, borderHeight)
            rightTexture.updateEffects(list, renderLayer.layer.getTimeSinceInPoint().toFloat(), renderLayer.layer.getVisibleLength().toFloat(), renderLayer.layer.getFrameRate())
            rightTexture.width = thickness
            rightTexture.height = borderHeight
        }
        if(model.isTopFaceAnimated()){
            topTexture.rawTexture = model.getTopRenderer(sceneRender, borderWidth, thickness)
            topTexture.updateEffects(list, renderLayer.layer.getTimeSinceInPoint().toFloat(), renderLayer.layer.getVisibleLength().toFloat(), renderLayer.layer.getFrameRate())
            topTexture.width = borderWidth
            topTexture.height = thickness
        }
        if(model.isBottomFaceAnimated()){
            bottomTexture.rawTexture = model.getBottomRenderer(sceneRender, borderWidth, thickness)
            bottomTexture.updateEffects(list, renderLayer.layer.getTimeSinceInPoint().toFloat(), renderLayer.layer.getVisibleLength().toFloat(), renderLayer.layer.getFrameRate())
            bottomTexture.width = borderWidth
            bottomTexture.height = thickness
        }
    }
}

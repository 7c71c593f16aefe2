/*
 * Renders a content group without thickness as a two-sided plane. render creates the
 * TwoSidedPlaneNode once, then on each call pushes render state, the matrix, per-side materials
 * and opacity. updateCurvesAndEffects then chooses each side's texture. The texture chain starts
 * with a RawTextureLayer that draws the group. An animated front or back face wraps it in a curve
 * texture from the layer properties, and when the layer has effects each side is wrapped again in
 * its own MaskEffectLayer. Created objects are kept in fields and reused, and
 * updateCurvesAndEffects needs the node that render creates.
 */
package animation.content3d

import android.graphics.RectF
import animation.keyframe.WorldCoordinates
import app.animation.timeline.RenderLayer2
import app.render.MaskEffectLayer
import app.render.MeshPartTexture
import app.render.PartTexture
import app.render.RawTextureLayer
import app.render.TwoSidedPlaneNode

class ContentGroup3DImageProxy(val contentGroup: ContentGroup) {
    /**
     * Created on the first updateCurvesAndEffects call and reused by both sides.
     */
    var rawTextureLayer: RawTextureLayer? = null
    var frontEffect: MaskEffectLayer? = null
    var backEffect: MaskEffectLayer? = null
    /**
     * The previous curve texture is passed back into updateFrontRenderer or updateBackRenderer on
     * each frame; the result replaces it.
     */
    var frontCurve: MeshPartTexture? = null
    var backCurve: MeshPartTexture? = null
    var noThickGroup: TwoSidedPlaneNode? = null

    fun render(sceneRender: WorldCoordinates): TwoSidedPlaneNode {
        if (noThickGroup == null) {
            val groupName = contentGroup.getName()
                ?: (contentGroup.layer.getDebugName() + "_contentgroup_" + contentGroup.id)
            noThickGroup = TwoSidedPlaneNode(
                groupName,
                contentGroup.layer.getNonThickCache()
            )
        }

        // The dirty flag follows the layer's separate-render setting on every frame.
        noThickGroup!!.group.dirty = contentGroup.layer.getLayer().isSeparateRenderFor3D()

        // The layer must be a RenderLayer2, or this cast throws ClassCastException.
        val renderLayer = contentGroup.layer as RenderLayer2
        val bound = contentGroup.getStrokeBounds()
        val materials = renderLayer.materialIndices
        noThickGroup!!.updateRenderState(
            materials,
            bound,
            contentGroup.layer.getLayer().castsShadow(),
            contentGroup.layer.getLayer().receivesShadow(),
            sceneRender
        )
        val matrix = renderLayer.computeMatrix(
            sceneRender,
            false,
            this.contentGroup
        )
        noThickGroup!!.matrix = matrix.values

        // Material index 0 is the front side and index 1 is the back side.
        contentGroup.layer.updateMaterial(0, noThickGroup!!.frontMaterial)
        contentGroup.layer.updateMaterial(1, noThickGroup!!.backMaterial)

        contentGroup.applyOpacity(noThickGroup!!.frontMaterial)
        contentGroup.applyOpacity(noThickGroup!!.backMaterial)

        // Textures are assigned after opacity is applied and before the zero-alpha check below.
        updateCurvesAndEffects(bound, sceneRender)

        // Only an alpha of exactly 0 turns force-alpha on; any other value, such as 0.01, turns it
        // off.
        if (noThickGroup!!.frontMaterial.getAlpha() == 0f) {
            noThickGroup!!.frontMaterial.setForceAlpha(true)
        } else {
            noThickGroup!!.frontMaterial.setForceAlpha(false)
        }

        if (noThickGroup!!.backMaterial.getAlpha() == 0f) {
            noThickGroup!!.backMaterial.setForceAlpha(true)
        } else {
            noThickGroup!!.backMaterial.setForceAlpha(false)
        }

        // The layer matte is applied only when getMatteLayer() returns null.
        if (renderLayer.getLayer().getMatteLayer() == null) {
            noThickGroup!!.frontMaterial.setTextureMask(renderLayer.matteEffect)
            noThickGroup!!.backMaterial.setTextureMask(renderLayer.matteEffect)
        }

        return noThickGroup!!
    }

    /**
     * Chooses the front and back textures for the plane and assigns them to the two materials. It
     * uses noThickGroup!!, so render must have created the node first.
     */
    fun updateCurvesAndEffects(rect: RectF, sceneRender: WorldCoordinates) {
        if (rawTextureLayer == null) {
            val renderLayer = contentGroup.layer as RenderLayer2
            rawTextureLayer = RawTextureLayer(renderLayer, contentGroup)
        }

        rawTextureLayer!!.setSelectedGroup(contentGroup.toDrawingModel(sceneRender))
        rawTextureLayer!!.setUiBounds(rect)

        var current: PartTexture? = null
        var curBack: PartTexture? = null

        val modelParams = contentGroup.layer.getLayerProperties()
        val frontFaceAnimated = modelParams.isFrontFaceAnimated
        val backFaceAnimated = modelParams.isBackFaceAnimated
        val hasEffects = contentGroup.layer.getEffects().isNotEmpty()

        if (frontFaceAnimated || backFaceAnimated) {
            // The texture size is the bounds rounded to whole pixels; for example, a width of 99.5
            // becomes 100.
            val textureWidth = Math.round(rect.width())
            val textureHeight = Math.round(rect.height())

            // When only one side is animated, the other side falls back to the raw texture layer.
            if (frontFaceAnimated) {
                frontCurve = modelParams.updateFrontRenderer(
                    sceneRender,
                    frontCurve,
                    rawTextureLayer,
                    textureWidth,
                    textureHeight
                )
                current = frontCurve
            } else {
                current = rawTextureLayer
            }

            if (backFaceAnimated) {
                backCurve = modelParams.updateBackRenderer(
                    sceneRender,
                    backCurve,
                    rawTextureLayer,
                    textureWidth,
                    textureHeight
                )
                curBack = backCurve
            } else {
                curBack = rawTextureLayer
            }
        } else {
            // When neither side is animated, both sides share the same raw texture layer.
            current = rawTextureLayer
            curBack = current
        }

        //if no effect
        if (!hasEffects) {
            // The method returns here without creating effect layers. Any effect layers made on
            // earlier frames stay in their fields but are not assigned.
            noThickGroup!!.frontMaterial.setTexture(current)
            noThickGroup!!.backMaterial.setTexture(curBack)
            return
        }

        if (frontEffect == null) {
            // getName() can be null, and string concatenation then gives a name such as
            // "null_effect_front".
            frontEffect = MaskEffectLayer(
                contentGroup.getName() + "_effect_front",
                contentGroup.layer.composition.getEffectsDir()
            )
        }

        frontEffect!!.bound = rect
        // current can be null here only if updateFrontRenderer returned null; in that case this
        // throws.
        frontEffect!!.rawTexture = current
            ?: throw IllegalStateException("current front is null")

        // Both sides get the same effect list and the same timing: time since in-point, visible
        // length and frame rate.
        val visibleEffects = contentGroup.layer.getEffects()
        frontEffect!!.updateEffects(
            visibleEffects,
            contentGroup.layer.getLayer().getTimeSinceInPoint().toFloat(),
            contentGroup.layer.getLayer().getVisibleLength().toFloat(),
            contentGroup.layer.getLayer().getFrameRate()
        )

        if (backEffect == null) {
            backEffect = MaskEffectLayer(
                contentGroup.getName() + "_effect_back",
                contentGroup.layer.composition.getEffectsDir()
            )
        }

        backEffect!!.bound = rect
        backEffect!!.rawTexture =
            curBack ?: throw IllegalStateException("curBack is null")

        backEffect!!.updateEffects(
            visibleEffects,
            contentGroup.layer.getLayer().getTimeSinceInPoint().toFloat(),
            contentGroup.layer.getLayer().getVisibleLength().toFloat(),
            contentGroup.layer.getLayer().getFrameRate()
        )

        noThickGroup!!.frontMaterial.setTexture(frontEffect)
        noThickGroup!!.backMaterial.setTexture(backEffect)
    }
}

package animation.content3d

import android.graphics.RectF
import animation.keyframe.WorldCoordinates
import app.animation.timeline.RenderLayer2
import app.render.MaskEffectLayer
import app.render.MeshPartTexture
import app.render.PartTexture
import app.render.RawTextureLayer
import app.render.TwoSidedPlaneNode

/**
 * Renders a content group with no thickness as a two-sided plane that has separate front and back
 * materials.
 */
class ContentGroup3DImageProxy(val contentGroup: ContentGroup) {
    var rawTextureLayer: RawTextureLayer? = null
    var frontEffect: MaskEffectLayer? = null
    var backEffect: MaskEffectLayer? = null
    var frontCurve: MeshPartTexture? = null
    var backCurve: MeshPartTexture? = null
    var noThickGroup: TwoSidedPlaneNode? = null

    fun render(sceneRender: WorldCoordinates): TwoSidedPlaneNode {
        // The plane node is built once and reused on every later frame.
        if (noThickGroup == null) {
            val groupName = contentGroup.l()
                ?: (contentGroup.b.Y() + "_contentgroup_" + contentGroup.id)
            noThickGroup = TwoSidedPlaneNode(
                groupName,
                contentGroup.b.C()
            )
        }

        noThickGroup!!.group.dirty = contentGroup.b.Q().b7()

        val renderLayer = contentGroup.b as RenderLayer2
        val bound = contentGroup.s()
        val materials = renderLayer.materialIndices
        noThickGroup!!.updateRenderState(
            materials,
            bound,
            contentGroup.b.Q().y6(),
            contentGroup.b.Q().X6(),
            sceneRender
        )
        val matrix = renderLayer.getModelMatrix(
            sceneRender,
            false,
            this.contentGroup
        )
        noThickGroup!!.matrix = matrix.values

        // Index 0 sets up the front material and index 1 the back material.
        contentGroup.b.P0(0, noThickGroup!!.frontMaterial)
        contentGroup.b.P0(1, noThickGroup!!.backMaterial)

        contentGroup.I(noThickGroup!!.frontMaterial)
        contentGroup.I(noThickGroup!!.backMaterial)

        // Runs before the transparency checks below; those checks read the color alpha of the
        // materials after this update.
        updateCurvesAndEffects(bound, sceneRender)

        // A color alpha of 0 marks the material transparent, any other value marks it opaque.
        if (noThickGroup!!.frontMaterial.colorAlpha == 0) {
            noThickGroup!!.frontMaterial.transparent = true
        } else {
            noThickGroup!!.frontMaterial.transparent = false
        }

        if (noThickGroup!!.backMaterial.colorAlpha == 0) {
            noThickGroup!!.backMaterial.transparent = true
        } else {
            noThickGroup!!.backMaterial.transparent = false
        }

        // The layer matte is applied only when A7() returns null.
        if (renderLayer.Q().A7() == null) {
            noThickGroup!!.frontMaterial.matte = renderLayer.matteEffect
            noThickGroup!!.backMaterial.matte = renderLayer.matteEffect
        }

        return noThickGroup!!
    }

    /**
     * Chooses the texture for each side: the raw layer, or an animated curve renderer when that
     * face is animated, wrapped in a mask effect layer when the layer has effects.
     */
    fun updateCurvesAndEffects(rect: RectF, sceneRender: WorldCoordinates) {
        if (rawTextureLayer == null) {
            val renderLayer = contentGroup.b as RenderLayer2
            rawTextureLayer = RawTextureLayer(renderLayer, contentGroup)
        }

        rawTextureLayer!!.selectedGroup = contentGroup.w(sceneRender)
        rawTextureLayer!!.uiBounds = rect

        var current: PartTexture? = null
        var curBack: PartTexture? = null

        val modelParams = contentGroup.b.B()
        val frontFaceAnimated = modelParams.isFrontFaceAnimated
        val backFaceAnimated = modelParams.isBackFaceAnimated
        val hasEffects = contentGroup.b.o0()

        if (frontFaceAnimated || backFaceAnimated) {
            // Texture size is the rounded bound size, so a bound 100.4 by 50.6 gives 100 by 51.
            val textureWidth = Math.round(rect.width())
            val textureHeight = Math.round(rect.height())

            if (frontFaceAnimated) {
                current = modelParams.updateFrontRenderer(
                    sceneRender,
                    frontCurve,
                    rawTextureLayer,
                    textureWidth,
                    textureHeight
                )
                // Stored so the next frame's update receives the same renderer.
                frontCurve = current
            } else {
                current = rawTextureLayer
            }

            if (backFaceAnimated) {
                curBack = modelParams.updateBackRenderer(
                    sceneRender,
                    backCurve,
                    rawTextureLayer,
                    textureWidth,
                    textureHeight
                )
                backCurve = curBack
            } else {
                curBack = rawTextureLayer
            }
        } else {
            current = rawTextureLayer
            // With no animated face, both sides share the same raw texture.
            curBack = current
        }

        //if no effect
        if (!hasEffects) {
            noThickGroup!!.frontMaterial.setTexture(current)
            noThickGroup!!.backMaterial.setTexture(curBack)
            return
        }

        // The effect layers are created lazily, only once effects exist, and kept after that.
        if (frontEffect == null) {
            frontEffect = MaskEffectLayer(
                contentGroup.l() + "_effect_front",
                contentGroup.b.a_5.a0()
            )
        }

        frontEffect!!.bound = rect
        frontEffect!!.rawTexture = current
            ?: throw IllegalStateException("current front is null")

        // The same visible effects and parameters go to both the front and back effect layers.
        val visibleEffects = contentGroup.b.l0()
        frontEffect!!.updateEffects(
            visibleEffects,
            contentGroup.b.Q().x5().toFloat(),
            contentGroup.b.Q().v5().toFloat(),
            contentGroup.b.Q().u4()
        )

        if (backEffect == null) {
            backEffect = MaskEffectLayer(
                contentGroup.l() + "_effect_back",
                contentGroup.b.a_5.a0()
            )
        }

        backEffect!!.bound = rect
        backEffect!!.rawTexture =
            curBack ?: throw IllegalStateException("curBack is null")

        backEffect!!.updateEffects(
            visibleEffects,
            contentGroup.b.Q().x5().toFloat(),
            contentGroup.b.Q().v5().toFloat(),
            contentGroup.b.Q().u4()
        )

        noThickGroup!!.frontMaterial.setTexture(frontEffect)
        noThickGroup!!.backMaterial.setTexture(backEffect)
    }
}

/*
 * Supplies a texture for a MeshItem by choosing a source from its draw type: nothing when invalid,
 * a solid color, a gradient, or an image layer rendered into a scene texture and optionally
 * scaled. onPrepare builds or reuses the child texture node and passes it to setDrawState.
 * setDrawState moves the dependency from the old texture to the new one and sets TEXTURE_BIT.
 * completeWait later copies textureInput from that texture, or from fallbackTexture when the draw
 * type is invalid. Child nodes are cached in fields and updated in place on later prepares.
 */
package app.render

import android.graphics.PointF
import android.graphics.RectF

import animation.keyframe.SceneHost

import app.animation.timeline.ViewportMapper
import app.data.MeshItem
import app.graph.BitmapTransforms
import app.graph.MeshNode
import app.graph.NodeStates
import app.graph.SizedNode
import app.graph.createIdentityMatrix
import app.util2.AppLogger
import app.util2.GlobalFlags

import com.airbnb.lottie.model.layer.SolidLayer
import com.sellelix.math.Matrix4
import com.elrirel.data.MySize

class MeshTextureItem(name: String, val meshItem: MeshItem) : PartTexture(name, 0, 0) {
    /**
     * These hold the gradient size only and are set through setWidth2 and setHeight2 before
     * onPrepare.
     */
    private var width2 = 0
    private var height2 = 0
    @JvmField
    var fallbackTexture: PartTexture? = null
    @JvmField
    var drawState: DrawState? = null
    var empty = false

    @Throws(InterruptedException::class)
    override fun completeWait(roundId: Long): Boolean {
        empty = meshItem.isInvalidDrawType
        if (!super.completeWait(roundId)) {
            return false
        }
        if (!empty) {
            val state = drawState!!
            val texture = state.texture!!
            textureInput = texture.textureInput
            if (texture.isChanged()) {
                meshItem.callbacks.forEachListener { it.doAction(meshItem) }
            }
        } else {
            val fallback = fallbackTexture!!
            textureInput = fallback.textureInput
        }
        return true
    }

    /**
     * Draw type codes stored in DrawState: 0 is invalid with no texture, 1 is image layer, 2 is
     * color and 3 is gradient.
     */
    override fun onPrepare(sceneRender: SceneHost, paras: Map<String, Any>) {
        super.onPrepare(sceneRender, paras)
        if (meshItem.isInvalidDrawType) {
            setDrawState(DrawState(0, null))
            return
        }
        if (meshItem.isColorDrawType) {
            val value = meshItem.color
            if (colorTexture == null) {
                colorTexture = FiColorTexture(name + "_colortexture")
            }
            colorTexture!!.setColor(value!!)
            setDrawState(DrawState(2, colorTexture))
        } else if (meshItem.isGradientDrawType) {
            if (gradientTexture == null) {
                gradientTexture = GradientTextureNode(name + "_gradienttexture")
            }
            val data = meshItem.gradientColor
            // Missing endpoints default to a vertical gradient from (0,0) to (0,1).
            val start = meshItem.gradientStart ?: PointF(0F, 0F)
            val end = meshItem.gradientEnd ?: PointF(0F, 1F)
            val params = SolidLayer.GradientTextureKey(width2, height2, start, end, data.colors, data.positions)
            gradientTexture!!.gradient = params
            setDrawState(DrawState(3, gradientTexture))
        } else {
            setDrawState(DrawState(1, buildTexture()))
        }
    }

    var colorTexture: FiColorTexture? = null
    var gradientTexture: GradientTextureNode? = null

    var imageTexture: SceneTextureNode2? = null
    var resizeNode: ScaledNode? = null

    /**
     * Layer bounds are rounded to whole pixels, so a 100.4 by 49.6 rect gives a 100 by 50 texture,
     * and the layer's renderables are collected through a viewport of that size.
     */
    fun buildTexture(): PartTexture {
        val name = this.name + "_imagelayer_texture"
        val textureLayer = meshItem.drawLayer!!
        val layerSize = textureLayer.getLayer().getLayerRect()
        if (GlobalFlags.enabled) {
            AppLogger.e(meshBorderTextureName, "texture layer bound:$layerSize")
        }
        val ligSize = MySize(Math.round(layerSize.width()), Math.round(layerSize.height()))
        val offsetX = layerSize.left
        val offsetY = layerSize.top
        if (imageTexture == null) {
            imageTexture = SceneTextureNode2(name, ligSize.width, ligSize.height)
        }
        val stn = imageTexture!!
        stn.width = ligSize.width
        stn.height = ligSize.height
        val mWorldViewPort = ViewportMapper(ligSize.width, ligSize.height)
        val result = ArrayList<MeshNode>()
        textureLayer.collectRenderables(mWorldViewPort, result)

        if (offsetX != 0f || offsetY != 0f) {// layer 有偏移时，把所有实体平移到对应的世界坐标
            val left3 = mWorldViewPort.scaleX(offsetX)
            val top3 = mWorldViewPort.scaleX(offsetY)
            if (GlobalFlags.enabled) {
                AppLogger.e(meshBorderTextureName, "texture has offset,so need to translate [$offsetX px,$offsetY px] ,world pos:$left3,$top3")
            }
            // Each entity's matrix is combined with the offset translation through mulLeft and
            // written back.
            val mOffsetMat = Matrix4()
            mOffsetMat.translate(-left3, top3, 0f)
            for (item in result) {
                val mtn2 = item
                val mp = Matrix4(mtn2.matrix)
                mp.mulLeft(mOffsetMat)
                mtn2.matrix = mp.values
            }
        }
        stn.sceneTree!!.setEntities(result)

        // Any resizeType other than 0 or 1 renders the scene texture untransformed and returns a
        // ScaledNode over it, cropped to the full layer size and scaled by textureScaleFactor.
        if (meshItem.resizeType != 1 && meshItem.resizeType != 0) {
            stn.matrix = createIdentityMatrix()
            stn.state2 = SizedNode.STATE_DONE
            if (resizeNode == null) {
                resizeNode = ScaledNode(name + "_resizetexturenode")
            }
            resizeNode!!.scale = meshItem.textureScaleFactor
            resizeNode!!.width = ligSize.width
            resizeNode!!.height = ligSize.height
            resizeNode!!.sourceNode = stn
            resizeNode!!.cropRect = RectF(0f, 0f, ligSize.width.toFloat(), ligSize.height.toFloat())
            return resizeNode!!
        } else {
            // Types 0 and 1 keep the scene texture itself, placed by the item's translate, scale
            // and rotation; a value of another type there throws ClassCastException.
            stn.state2 = when (meshItem.resizeType) {
                0 -> SizedNode.STATE_IDLE
                1 -> SizedNode.STATE_READY
                else -> SizedNode.STATE_DONE
            }
            val textureTranslate = meshItem.translate.w()!! as PointF
            val sc = meshItem.scale.w()!! as PointF
            val rotaion = meshItem.rotate.w()!! as Number
            stn.matrix =
                BitmapTransforms.createTransformMatrix(textureTranslate, sc, rotaion.toFloat()).values
            return stn
        }
    }

    fun setHeight2(height: Int) {
        height2 = height
    }

    fun setWidth2(width: Int) {
        width2 = width
    }

    fun getHeight2(): Int = height2

    fun getWidth2(): Int = width2

    /**
     * Two states are equal when their draw type and texture are equal, which lets setDrawState
     * ignore a repeat of the same state, such as a re-prepare with an unchanged cached color
     * texture.
     */
    class DrawState(val drawType: Int, val texture: PartTexture?) : CacheKey2() {
        override fun equals(that: Any?): Boolean {
            if (this === that) {
                return true
            }
            if (that !is DrawState) {
                return false
            }
            if (drawType != that.drawType) {
                return false
            }
            return if (texture != that.texture) {
                false
            } else true
        }

        override fun hashCode(): Int {
            var result = drawType
            result = 31 * result + (texture?.hashCode() ?: 0)
            return result
        }
    }

    /**
     * Moves the dependency from the old fallback to the new one, and setting the same texture
     * again does nothing.
     */
    fun setFallbackTexture(fallback: PartTexture?) {
        if (fallbackTexture != fallback) {
            val oldTexture = fallbackTexture
            if (oldTexture != null) {
                removeDependency(oldTexture)
            }
            fallbackTexture = fallback
            if (fallback != null) {
                addDependency(fallback)
            }
        }
    }

    /**
     * Only a state unequal to the current one swaps dependencies and sets TEXTURE_BIT.
     */
    fun setDrawState(drawState_: DrawState?) {
        if (drawState != drawState_) {
            val oldState = drawState
            if (oldState != null && oldState.texture != null) {
                removeDependency(oldState.texture)
            }
            drawState = drawState_
            if (drawState_ != null && drawState_.texture != null) {
                addDependency(drawState_.texture)
            }
            setState(NodeStates.TEXTURE_BIT)
        }
    }
}

package app.animation.timeline

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import animation.keyframe.WorldCoordinates
import app.render.MaskEffectLayer
import app.render.TransitionTexture
import app.util2.CancelToken
import app.util2.EffectPaths
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.TransitionLayer
import com.airbnb.lottie.model.layer.BaseLayer

/**
 * 转场渲染节点，绘图阶段无需使用Canvas。
 */
class TransitionLayerRender(layerModel: Layer?) : BaseLayer(layerModel) {
    var maskEffect:TransitionTexture? = null
    var maskTexture3:MaskEffectLayer? = null

    /**
     * After the base update, passes the transition layer the composition time of the current
     * progress, mapped through its time effects.
     */
    override fun setProgress(progress: Float) {
        super.setProgress(progress)
        (layer as TransitionLayer).updateTime(
            (layer as TransitionLayer).getEffectTimeline().applyEffectsToTime((layer as TransitionLayer).timeAtProgress(getProgress()))
        )
    }

    /**
     * Left empty on purpose: transition output is produced as a texture in createFallbackTexture,
     * not drawn on a Canvas.
     */
    override fun drawLayer(
        canvas: Canvas?,
        bitmap: Bitmap?,
        parentMatrix: Matrix?,
        parentAlpha: Int,
        cancelToken: CancelToken?
    ) {
    }

    /**
     * Both textures are created on the first call and reused afterwards. The mask name is derived
     * from the debug name, so each layer gets its own texture.
     */
    override fun createFallbackTexture(sceneRender: WorldCoordinates?):TextureOrColor{
        if (maskEffect == null) {
            maskEffect = TransitionTexture(this)
        }
        if (maskTexture3 == null) {
            val fname = getDebugName() + "_maskeffect_texture"
            val shaderRootPath = EffectPaths.getEffectRootDir()
            maskTexture3 = MaskEffectLayer(fname, shaderRootPath)
        }
        var result = TextureOrColor(maskEffect, null)
        result = applyMaskEffect(maskTexture3, result, true)
        return result
    }
}

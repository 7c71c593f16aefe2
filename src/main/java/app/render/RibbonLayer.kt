/*
 * Supplies a scene texture from a ribbon bitmap. onPrepare fetches the bitmap, either drawn by a
 * private RibbonRenderer at a time shifted by offsetFrames or taken from the layer, and records
 * its frame stamp. completeWait then creates or resizes the texture and uploads only when that
 * stamp differs from the last uploaded one. finishUse reports the texture finished once all owners
 * have rendered, and destroy2 releases the private renderer.
 */
package app.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import animation.keyframe.SceneHost
import app.graph.NodeStates
import app.graph.SceneNode
import app.render2.BitmapTextures
import com.airbnb.lottie.model.layer.ImageLayer
import com.airbnb.lottie.model.layer.ImageRenderLayer
import com.google.android.filament.android.TextureHelper
import ribbon.RibbonRenderer
import ribbon.RibbonStore

/**
 * Texture node that uploads the ribbon bitmap of a layer.
 *
 * With a non-zero [offsetFrames] the bitmap comes from a dedicated [RibbonRenderer]
 * at a shifted time; otherwise the layer's own ribbon bitmap is used.
 */
class RibbonLayer @JvmOverloads constructor(
        private val layer: ImageRenderLayer,
        private val offsetFrames: Int = 0
) : PartTexture(layer.debugName + "_ribbon", 0, 0) {

    /** Only created when a frame offset is set. */
    private val offsetRemapper: RibbonRenderer? = if (offsetFrames != 0) RibbonRenderer() else null

    /**
     * Replaced on each onPrepare; while it is null, completeWait returns false.
     */
    private var bitmap: Bitmap? = null
    /**
     * Long.MIN_VALUE in both stamps means nothing has been uploaded yet.
     */
    private var lastFrameTime: Long = Long.MIN_VALUE
    private var textureFrameTime: Long = Long.MIN_VALUE

    override fun completeWait(roundId: Long): Boolean {
        if (!super.completeWait(roundId)) return false
        val bmp = bitmap ?: return false
        var tex = renderScene.getIdTexture(id)
        // A cached texture whose level-0 size differs from the bitmap is dropped and recreated, so
        // a resized bitmap never goes into a mismatched texture.
        if (tex != null && (tex.getWidth(0) != bmp.width || tex.getHeight(0) != bmp.height)) {
            renderScene.removeIdTexture(id)
            tex = null
        }
        // Computed before tex is replaced, so a freshly created texture is always uploaded even
        // when the two stamps match.
        val needsUpload = tex == null || textureFrameTime != lastFrameTime
        if (tex == null) {
            tex = BitmapTextures.createTexture(bmp.width, bmp.height, renderScene.engine)
            renderScene.cacheIdTextureDefault(id, tex, this)
        }
        if (needsUpload) {
            // Upload a vertically flipped ARGB_8888 copy; the copy is recycled by the upload callback.
            val original = bmp
            val copy = Bitmap.createBitmap(original.width, original.height, Bitmap.Config.ARGB_8888)
            val matrix = Matrix().apply { preScale(1f, -1f, original.width / 2f, original.height / 2f) }
            Canvas(copy).drawBitmap(original, matrix, null)
            TextureHelper.setBitmap(renderScene.engine, tex, 0, copy, Handler(Looper.getMainLooper())) { copy.recycle() }
            textureFrameTime = lastFrameTime
        }
        textureInput = TextureDrawParams(tex, true, selectSampler(), matrix)
        return true
    }

    override fun finishUse(whoUse: SceneNode?, roundId: Long, callDepFinish: Boolean): Boolean {
        val ret = super.finishUse(whoUse, roundId, callDepFinish)
        // The id texture is reported finished only after the superclass bookkeeping and only once
        // every owner has rendered.
        if (allOwnersRendered()) renderScene.onFinishUseIdTexture(id)
        return ret
    }

    override fun onPrepare(sceneRender: SceneHost, paras: Map<String, Any>) {
        super.onPrepare(sceneRender, paras)
        // The cast throws ClassCastException if the wrapped layer is not an ImageLayer.
        val audioLayer = layer.layer as ImageLayer
        val config = RibbonStore.loadConfig(audioLayer)

        // With a frame offset the dedicated renderer draws the ribbon; otherwise the layer's bitmap is used.
        val renderer = offsetRemapper
        bitmap = if (renderer != null) {
            renderer.render(
                audioLayer.getRibbonLayers(),
                offsetTime(audioLayer.getCurrentKeyframeTime() - audioLayer.getInPoint(), offsetFrames, audioLayer.getFrameRate()),
                config.clipToBounds
            )
        } else {
            layer.getRibbonBitmap()
        }

        // A changed stamp from either source sets TEXTURE_BIT, and completeWait compares the same
        // stamp to decide whether to upload.
        val frame = renderer?.frameCount ?: layer.getRibbonTimestamp()
        if (lastFrameTime != frame) {
            lastFrameTime = frame
            setState(NodeStates.TEXTURE_BIT)
        }

        // Width and height keep their previous values when no bitmap is available.
        bitmap?.let {
            width = it.width
            height = it.height
        }
    }

    /**
     * Always true; the stamp comparison in completeWait is what limits uploads.
     */
    override val isDirty: Boolean
        get() = true

    override fun destroy2() {
        offsetRemapper?.release()
        // Only drops the reference; the bitmap is not recycled here.
        bitmap = null
        super.destroy2()
    }

    companion object FrameTiming {
        @JvmStatic
        fun offsetTime(elapsedMs: Double, offsetFrames: Int, frameRate: Float): Double {
            val safeFps = if (frameRate.isFinite() && frameRate > 0) frameRate.toDouble() else 30.0
            return elapsedMs + offsetFrames * 1000.0 / safeFps
        }
    }
}

package app.render

import android.graphics.Bitmap
import android.graphics.RectF
import animation.content3d.ContentRender
import animation.keyframe.SceneHost
import app.animation.timeline.RenderLayer2
import app.callback.ActionCallback
import app.graph.BitmapTransforms
import app.graph.NodeStates
import app.graph.SceneNode
import app.render2.BitmapTextures
import app.render2.Filament3DManager
import app.util2.AppLogger
import app.util2.BitmapUtils
import app.util2.GlobalFlags
import com.google.android.filament.Texture
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Draws 2D shapes into a bitmap off the render path and uploads it into a cached texture.
 */
class FiShape2DTexture(name: String, val renderLayer: RenderLayer2) : PartTexture(name, 0, 0) {
    private var shapes: List<ContentRender>? = null
    private var bounds: RectF? = null
    private var dirty2 = true
    private val cacheKey = Shape2DTexture(renderLayer.getLayerId())
    private val bitmapListener = ActionCallback<Bitmap> { bitmap ->
        BitmapUtils.drawBitmapScaled(
            renderLayer.getContentAt(0),
            null,
            bitmap,
            null
        )
    }
    private val pending = AtomicBoolean(false)
    private var pendingBitmap: Bitmap? = null

    override fun completeWait(roundId: Long): Boolean {
        if (!super.completeWait(roundId)) {
            return false
        }
        // Blocks until the draw callback has handed over the bitmap, so the upload below sees the
        // finished image.
        synchronized(pending) {
            while (pending.get()) {
                (pending as java.lang.Object).wait()
            }
        }

        if (null != pendingBitmap) {
            // The bitmap is flipped vertically before upload.
            pendingBitmap = BitmapTransforms.flipVertical(pendingBitmap!!)
            BitmapTextures.upload(
                renderScene.engine,
                textureInput!!.texture,
                pendingBitmap!!
            )
            pendingBitmap = null
        }
        return true
    }

    override fun prepare(
        owner: SceneNode?,
        roundId: Long,
        sceneRender: SceneHost,
        paras: Map<String, Any>
    ): Boolean {
        if (!super.prepare(owner, roundId, sceneRender, paras)) {
            return false
        }

        var texture: Texture? = renderScene.getCachedTexture(cacheKey)
        // Reuse requires a cached texture, no node change, and no bounds or shape change since the
        // last draw.
        if (null != texture && !isChanged() && !dirty2) {
            // cached texture is still valid
        } else {
            dirty2 = false
            if (GlobalFlags.enabled) {
                AppLogger.e(
                    Shape2DTextureName.NAME, "need to rebuild shape 2d texture:${name}"
                )
            }
            val size = renderLayer.clampedSize
            if (null != texture) {
                // A size mismatch discards the cached texture so a new one of the layer size is
                // created.
                if (texture.getWidth(0) != size.width || texture.getHeight(0) != size.height) {
                    renderScene.removeTexture(cacheKey)
                    texture = null
                }
            }

            // Set before the draw is started, so completeWait waits even if the callback has not
            // yet run.
            pending.set(true)

            if (null == texture) {
                texture = renderScene.createDrawnTexture(
                    cacheKey, size.width, size.height,
                    bitmapListener, ActionCallback<Bitmap> { bitmap ->
                        pendingBitmap = bitmap
                        notifyReady()
                    })
            } else {
                pending.set(true)
                renderScene.drawTextureToBitmap(
                    texture,
                    bitmapListener, ActionCallback<Bitmap> { bitmap: Bitmap? ->
                        pendingBitmap = bitmap
                        notifyReady()
                    })
            }
        }
        textureInput = TextureDrawParams(
                texture,
                true,
                selectSampler(),
                matrix
            )
        return true
    }


    /**
     * Clears the pending flag and wakes the waiter in completeWait; the bitmap is assigned before
     * this call.
     */
    fun notifyReady() {
        synchronized(pending) {
            pending.set(false)
            (pending as java.lang.Object).notify()
        }
    }

    fun setBounds(value: RectF?) {
        if (bounds != value) {
            bounds = value
            dirty2 = true
            setState(NodeStates.TEXTURE_BIT)
        }
    }

    fun setShapes(value: List<ContentRender>?) {
        if (this.shapes != value) {
            this.shapes = value
            dirty2 = true
            setState(NodeStates.TEXTURE_BIT)
        }
    }

    /**
     * Cache key equal for any two tokens with the same layer id.
     */
    class Shape2DTexture(val id: Long) : Filament3DManager.TokenBase() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (this::class.java != other?.javaClass) return false
            return id == (other as Shape2DTexture).id
        }

        override fun hashCode(): Int {
            return id.hashCode()
        }
    }
}

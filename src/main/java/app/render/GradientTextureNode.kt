/*
 * Produces a texture filled with a linear gradient for the render engine. prepare first reuses a
 * texture the scene already holds for the gradient key. Otherwise it asks the scene to create one,
 * passing a painter that fills the bitmap and a callback that stores the finished bitmap. The
 * pending flag marks that bitmap as outstanding, and its monitor is the lock; completeWait blocks
 * on it until the callback notifies, then flips the bitmap vertically, uploads it into the texture
 * and drops it. completeWait relies on the textureInput that prepare sets.
 */
package app.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Shader
import animation.keyframe.SceneHost
import app.callback.ActionCallback
import app.graph.BitmapTransforms
import app.graph.NodeStates
import app.graph.SceneNode
import app.render2.BitmapTextures
import app.util2.DebugFlags
import app.util2.Logger
import com.airbnb.lottie.model.layer.SolidLayer
import java.util.concurrent.atomic.AtomicBoolean

class GradientTextureNode(name: String) : PartTexture(name, 0, 0) {
    var gradient: SolidLayer.GradientTextureKey?=null
        set(value) {
            // Only a real change marks the texture state; setting null keeps the previous width
            // and height.
            if(value != field){
                field = value
                setState(NodeStates.TEXTURE_BIT)
                if(value!=null) {
                    width = value.a
                    height = value.b
                }
            }
        }

    private var bitmap: Bitmap? = null
    /**
     * True from the start of prepare until a cached texture is found or the bitmap callback runs;
     * it is also the wait/notify monitor.
     */
    private var pending = AtomicBoolean(false)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val points = FloatArray(8)
    private val path = Path()
    // 在生成的位图上绘制渐变
    private val gradientPainter = ActionCallback<Bitmap> { applyGradientToBitmap(this, it) }

    @Override
    override fun completeWait(roundId: Long): Boolean {
        if(!super.completeWait(roundId)) return false
        // Nothing pending: either a cached texture was used or the bitmap already arrived, so any
        // bitmap is uploaded without blocking.
        if(!pending.get()) {
            bitmap?.let {
                bitmap = BitmapTransforms.flipVertical(bitmap!!)
                BitmapTextures.upload(
                    renderScene.engine,
                    textureInput!!.texture,
                    bitmap!!
                )
                // Cleared so that a later round does not upload the same bitmap again.
                bitmap = null
            }
            if (DebugFlags.enabled) Logger.error(
                GradientTextureNames.gradientTexture,
                "return immediatelly, gradient color finish waiting"
            )
            return true
        }
        //需要等待颜色渐变纹理生成
        synchronized(pending){
            // The loop re-checks the flag so that a wakeup before the flag is cleared does not end
            // the wait.
            while(pending.get()) {
                (pending as java.lang.Object).wait()
            }
        }
        // By now the callback has stored the bitmap; checkNotNull throws with this message if it
        // has not.
        bitmap = BitmapTransforms.flipVertical(checkNotNull(bitmap) { "bitmap should not be null" })
        //更新纹理
        BitmapTextures.upload(renderScene.engine, textureInput!!.texture, bitmap!!)
        bitmap = null
        if (DebugFlags.enabled) Logger.error(GradientTextureNames.gradientTexture, "need to wait and update gradient texture")
        return true
    }

    private fun onBitmapReady(bitmap: Bitmap) {
        this.bitmap = bitmap
        notifyBitmapReady(true)
    }
    private fun notifyBitmapReady(suc:Boolean){
        // Clearing the flag and notifying under the same monitor as the wait loop means the waiter
        // cannot miss the signal; notify wakes one waiting thread.
        synchronized(pending){
            pending.set(false)
            (pending as java.lang.Object).notify()
        }
    }


    @Override
    override fun prepare(
        owner: SceneNode?,
        roundId: Long,
        sceneRender: SceneHost,
        paras: Map<String, Any>
    ):Boolean {
        if(!super.prepare(owner,roundId,sceneRender,paras)) return false
        // Set before the lookup, so completeWait blocks unless a cached texture clears it below.
        pending.set(true)
        // Drops a bitmap left from an earlier round, so completeWait waits for the new one.
        if (bitmap != null) {
            bitmap = null
        }
        // gradient must be set before prepare; the !! throws otherwise.
        renderScene.getGradientTexture(gradient!!)?.let {
            pending.set(false)
            if (DebugFlags.enabled) Logger.error(
                GradientTextureNames.gradientTexture,
                "use old gradient texture"
            )
            textureInput = TextureDrawParams(
                    it,
                    true,
                    selectSampler(),
                    matrix
                )
            return true
        }
        if (DebugFlags.enabled) Logger.error(
            GradientTextureNames.gradientTexture,
            "create gradient color texture"
        )
        if (DebugFlags.enabled) Logger.error(GradientTextureNames.gradientTexture, "need to create gradient texture,param changed")
        //烘培渐变纹理
        val texture = renderScene.createGradientTexture(gradient!!, gradientPainter
            , { this.onBitmapReady(it)})
        textureInput = TextureDrawParams(texture, true, selectSampler(), matrix)
        return true
    }

    private fun createLinearGradient(tt: SolidLayer.GradientTextureKey, width:Int, height:Int): LinearGradient {
        val startPoint = tt.c
        val endPoint = tt.d

        // Key points are scaled by the bitmap size: c = (0.5, 0) on a 200×100 bitmap starts at
        // (100, 0).
        val realStart = PointF(startPoint.x * width, startPoint.y * height)
        val realEnd = PointF(endPoint.x * width, endPoint.y * height)

        return buildGradient(tt, realStart, realEnd)
    }

    private fun buildGradient(tt: SolidLayer.GradientTextureKey, realStart: PointF, realEnd: PointF): LinearGradient {
        // CLAMP repeats the end colors beyond the start and end points.
        return LinearGradient(realStart.x, realStart.y, realEnd.x, realEnd.y, tt.e, tt.f, Shader.TileMode.CLAMP)
    }

    companion object {
        private fun applyGradientToBitmap(node: GradientTextureNode, bitmap: Bitmap) {
            // Reuses the node's paint, point array and path, so each call overwrites them.
            val linearGradient = node.createLinearGradient(node.gradient!!, bitmap.width, bitmap.height)
            node.paint.shader = linearGradient
            val w = bitmap.width.toFloat()
            val h = bitmap.height.toFloat()
            val points = node.points
            // Corners in drawing order; for 64×32 they are (0,0), (64,0), (64,32), (0,32), so the
            // path covers the whole bitmap.
            points[0] = 0f
            points[1] = 0f
            points[2] = w
            points[3] = 0f
            points[4] = w
            points[5] = h
            points[6] = 0f
            points[7] = h
            node.path.reset()
            node.path.moveTo(points[0], points[1])
            node.path.lineTo(points[2], points[3])
            node.path.lineTo(points[4], points[5])
            node.path.lineTo(points[6], points[7])
            node.path.lineTo(points[0], points[1])
            node.path.close()
            Canvas(bitmap).drawPath(node.path, node.paint)
        }
    }

    init {
        // FILL makes drawPath paint the inside of the rectangle.
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
    }
}

/*
 * Builds a texture by drawing the bitmap of each entry in layer.b() onto one pooled ARGB_8888
 * canvas, flipping the result vertically and uploading it through BitmapTextures. The texture is
 * cached in renderScene under this part's id and rebuilt only when none is cached or isChanged()
 * reports a change. After a successful wait it is wrapped in textureInput. finishUse tells the
 * scene the cached texture is done once every owner has rendered.
 */
package app.render

import android.graphics.Canvas
import com.airbnb.lottie.model.layer.v_2
import app.graph.BitmapTransforms
import app.graph.SceneNode
import analytics.BitmapPool
import app.render2.BitmapTextures
import app.util2.BitmapUtils
import app.util2.AppLogger

class Image3dTextureLayer(private val layer: v_2) : PartTexture(layer.d().Y() + "_3dimage_texture", 0, 0) {
    override fun completeWait(roundId: Long): Boolean {
        var texture = renderScene.getIdTexture(id)
        // The cached texture is read before the base wait. If that wait fails, nothing is built
        // and textureInput is left unchanged.
        if (!super.completeWait(roundId))
            return false
        if (texture == null || isChanged()) {
            //release texture
            if (texture != null)
                // The stale entry is removed so that the new texture can be cached under the same
                // id.
                renderScene.removeIdTexture(id)
            val time = System.currentTimeMillis()
            val rect = layer.e()

            val w = Math.round(rect.width())
            val h = Math.round(rect.height())
            val bitmap = BitmapPool.obtainArgb8888(w, h)
            val canvas = Canvas(bitmap)
            // Shifting by minus the rect origin makes drawing relative to rect. For example, a
            // rect whose left is 10 and top is 20 puts the point (10, 20) on pixel (0, 0).
            canvas.translate(-rect.left, -rect.top)
            layer.b().forEach {
                val node = it.c()!!
                val src = node.q
                val dest = node.u!!
                // A null source rect draws the whole source bitmap scaled into dest.
                canvas.drawBitmap(src, null, dest, BitmapUtils.noFilterPaint)
            }

            val outBitmap = BitmapTransforms.flipVertical(bitmap)
            // The unflipped bitmap goes back to the pool right away, because only outBitmap is
            // uploaded.
            BitmapPool.returnToPool(bitmap)

            //create new filament Texture
            texture = BitmapTextures.createTexture(outBitmap, renderScene.engine)
            renderScene.cacheIdTextureDefault(id, texture, this)
            val delta = System.currentTimeMillis() - time
            if (delta > 20L)
                AppLogger.error("TextTexture", "create text layer texture time-consumed:$delta ms")
        }
        textureInput = TextureDrawParams(texture, false, selectSampler(), matrix)
        return true
    }

    override fun finishUse(whoUse: SceneNode?, roundId: Long, callDepFinish: Boolean): Boolean {
        val res = super.finishUse(whoUse, roundId, callDepFinish)
        // The scene is notified only after all owners have rendered.
        if (this.allOwnersRendered())
            renderScene.onFinishUseIdTexture(id)
        return res
    }
}

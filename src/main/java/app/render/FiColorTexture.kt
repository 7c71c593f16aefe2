/*
 * Supplies a texture filled with one ARGB colour. setColor stores the colour and sets the node's
 * TEXTURE_BIT state only when the value changes. completeWait returns false if the base wait
 * fails. Otherwise it looks up a texture keyed by the colour in the render scene's cache, builds
 * and stores one from a pooled bitmap on a miss, and sets it as the draw input.
 */
package app.render

import analytics.BitmapPool
import android.graphics.Bitmap
import app.graph.NodeStates
import app.util2.AppLogger
import app.util2.GlobalFlags
import app.render2.BitmapTextures
import app.render2.Filament3DManager
import app.render2.getFloatBytes

class FiColorTexture(name: String) : PartTexture(name, getFloatBytes(), getFloatBytes()) {


    override fun completeWait(inputStamp: Long): Boolean {
        if (!super.completeWait(inputStamp)) {
            return false
        }
        // ColorTT equality and hash depend only on the colour value, so every node asking for the
        // same colour gets the same cached texture.
        val key = ColorTT(color)
        var texture = renderScene.getCachedTexture(key)
        if (texture == null) {
            if (GlobalFlags.enabled) {
                AppLogger.error(TagProvider.tag(), "create color texture")
            }
            if (GlobalFlags.enabled) {
                AppLogger.error(TagProvider.tag(), "need to create texture,param changed")
            }
            // Each pixel is the same color, so the texture is flat at minimum texture size.
            val bitmap: Bitmap = BitmapPool.obtainArgb8888(getFloatBytes(), getFloatBytes())
            bitmap.eraseColor(color)
            texture = BitmapTextures.createTexture(bitmap, renderScene.engine)
            renderScene.replaceTexture(key, texture)

        }
        // The draw input is rebuilt on every successful wait, so a new colour takes effect through
        // the lookup above.
        textureInput = TextureDrawParams(texture!!, true, selectSampler(), matrix)

        return true
    }


    /**
     * Starts at 0, so setColor(0) on a new node sets no state bit.
     */
    private var color: Int = 0

    fun setColor(colorVal: Int) {
        if (colorVal != color) {
            color = colorVal
            setState(NodeStates.TEXTURE_BIT)
        }
    }

    class ColorTT(val color: Int) : Filament3DManager.TokenBase() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            val colorKey = other as ColorTT
            return color == colorKey.color
        }

        override fun hashCode(): Int {
            return color
        }
    }
}

/** Log tag of the solid colour texture node. */
private object TagProvider {
    fun tag(): String = "ColorTexture"
}

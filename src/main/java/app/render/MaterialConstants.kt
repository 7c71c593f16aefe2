/*
 * Shares the material log tag, the alpha cutoff for the transparent queue and the face-mode codes,
 * and maps pixel rectangles to texture coordinates.
 */
package app.render

import android.graphics.RectF

object MaterialConstants {
    private const val MATERIAL_TAG = "Material3D"
    val materialTag:String get() = MATERIAL_TAG
    //alpha 阈值，alpha 低于该值时属于透明队列
    private const val ALPHA_THRESHOLD = 0.99607843f // 254/255
    val alphaThreshold:Float get() = ALPHA_THRESHOLD
    //默认自动识别是否透明
    private const val MODE_AUTO = 0
    //不透明模式，强制不透明绘制
    private const val MODE_OPAQUE = 1
    //透明模式，强制透明绘制
    private const val MODE_TRANSPARENT = 2
    val modeAuto get() = MODE_AUTO
    val modeOpaque get() = MODE_OPAQUE
    val modeTransparent get() = MODE_TRANSPARENT

    /**
     * Normalizes each edge and then flips y. For example, iot (10,20,110,220) in a 200x400 image
     * gives RectF(0.05, 0.95, 0.55, 0.45), so top ends up greater than bottom.
     */
    fun computeTextureRegion(iot: RectF, width: Int, height: Int): RectF {
        val left = iot.left / width
        val top = iot.top / height
        val right = iot.right / width
        val bottom = iot.bottom / height
        return RectF(left, 1.0f - top, right, 1.0f - bottom)
    }
}

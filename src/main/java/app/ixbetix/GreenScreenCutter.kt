/*
 * Applies every stored color-key setting to a bitmap in place through the native cutter. A single
 * pooled ARGB_8888 scratch bitmap, sized from the result bitmap, serves all passes.
 */
package app.ixbetix

import analytics.BitmapPool
import android.graphics.Bitmap
import com.elrirel.natives.NativeMethods

/**
 * The width and height defaults dereference result with !!, so passing a null result without
 * explicit sizes throws at construction.
 */
class GreenScreenCutter(var result: Bitmap?, var fromFrameIdx: Long = 0L, val colorLimits: ArrayList<ColorLimit> = ArrayList<ColorLimit>(),  private val width: Int = result!!.width, private val height: Int = result!!.height) {

    fun applyGreenScreen(bitmap : Bitmap) {
        if(colorLimits.size < 1) {
            // no padding green screen task.
            return
        }
        // there are green screen task waiting to perform.
        val nativeGreenScreenCutter = BitmapPool.obtainArgb8888(width, height)
        for(colorLimit in colorLimits) {
            // A colorLimit of 0 switches that entry off; other entries still run.
            if(colorLimit.colorLimit == 0) {
                // do not do green screen at all.
                continue
            }
            // The bitmap is both source and destination, so each entry works on the output of the
            // one before it.
            NativeMethods.greenScreenCut(bitmap, nativeGreenScreenCutter, bitmap, colorLimit.selectedColor, colorLimit.colorLimit, colorLimit.intensityLimit, colorLimit.lightLimit, colorLimit.isEdge, colorLimit.edgeLimit)
        }
        BitmapPool.returnToPool(nativeGreenScreenCutter)
    }

}

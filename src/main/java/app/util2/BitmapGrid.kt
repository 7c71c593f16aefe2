/*
 * Renders a list of items into one bitmap laid out as a grid of equal square cells separated by
 * equal gaps. Each cell gets the optional backgroundDraw callback first, then the loaded item,
 * cropped to its non-transparent area and scaled into the cell.
 */
package app.util2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import analytics.BitmapPool
import app.async.Predicate
import callback.ResultCallback
import kotlin.math.roundToInt

object BitmapGrid {
    fun <T> createGrid(paths: List<T>, width: Int, itemperrow: Int, bitmapLoader: Predicate<Bitmap, T>, backgroundDraw: ResultCallback<Canvas, RectF>? = null): Bitmap? {
        // A non-positive column count throws IllegalStateException through error().
        if (itemperrow<=0){
            error("rowcount :$itemperrow<= 0")
        }
        if (paths.size< 1){
            return null
        }
        val cellSize = SvgGridRenderer.computeItemSize(width, itemperrow)
        // Spare width is split into itemperrow+1 gaps with integer division. For example, width
        // 100, cell 30 and 3 per row give (100-90)/4 = 2.
        val margin = ((width - cellSize * itemperrow ) / (itemperrow + 1)).toFloat()
        // Ceiling division, so 7 items at 3 per row give 3 rows.
        var rowcount = (paths.size + itemperrow - 1) / itemperrow
        if (rowcount <= 0) {
            rowcount = 1
        }
        val height = (cellSize * rowcount + (rowcount+1) * margin).roundToInt()
        val bitmap = BitmapPool.obtainBitmap(width, height)
        val canvas = Canvas(bitmap)
        var x = margin
        var y = margin
        val paint = BitmapUtils.antiAliasPaint
        val rectf = RectF()
        paths.forEachIndexed { index, image ->
           rectf.left = x
            rectf.right = x+cellSize
            rectf.top = y
            rectf.bottom = y+ cellSize
            val bitmap = bitmapLoader.Func1(image)
            val rect = BitmapUtils.getNonTransparentRect(bitmap)
            backgroundDraw?.onResult(canvas,rectf)
            canvas.drawBitmap(bitmap, rect, rectf, paint)
            x = rectf.right + margin
            // After the last column of a row, move down one cell plus margin and return to the
            // left edge.
            if (index % itemperrow == itemperrow - 1) {
                y = rectf.bottom + margin
                x = margin
            }
        }
        return bitmap
    }
}

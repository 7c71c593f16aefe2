/*
 * Lays out SVG files as a grid of equal square cells on one pooled bitmap, filling rows left to
 * right and then top to bottom, with equal padding around and between cells. Each SVG is rendered
 * at a growing scale into its own pooled bitmap, stretched into its cell, and that bitmap is
 * returned to the pool. The page bitmap goes to the caller. The two render methods share this
 * layout and differ only in a rounded background drawn under each cell.
 */
package app.util2

import analytics.BitmapPool
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.caverock.androidsvg.SVGParseException
import svg.SvgItem
import java.io.FileInputStream
import java.io.FileNotFoundException

object SvgGridRenderer {
    /**
     * Splits the width into itemperrow + 1 shares, leaving one share for padding. For example,
     * 1000 px at 4 per row gives 200. When that comes out as 0, as with 3 px at 3 per row, it
     * falls back to width / itemperrow, which is 1 here.
     */
    fun computeItemSize(width:Int,itemperrow:Int):Int{
        val itemWidth = width/(itemperrow+1)
        return if(itemWidth <= 0)width/itemperrow else itemWidth
    }
    @Throws(SVGParseException::class, FileNotFoundException::class)
    fun renderGrid(paths:List<String>,width:Int,itemperrow:Int):Bitmap?{
        // Every file is opened and parsed first, so a missing or bad file throws before the
        // itemperrow check or the empty-list return.
        val svgItems = buildList {
            paths.forEach {
                FileInputStream(it).use {stream->
                    add(SvgItem.load(stream))
                }
            }
        }
        check(itemperrow>0){
            "rowcount :$itemperrow<= 0"
        }
        if(svgItems.size <1)return null
        val itemWidth = computeItemSize(width, itemperrow)
        // Spreads the width the cells leave over itemperrow + 1 gaps. For example, (1000 - 800) /
        // 5 = 40, so a row spans exactly 1000.
        val padding = (width - itemWidth*itemperrow)/(itemperrow+1)
        // Ceiling division: 10 items at 4 per row need 3 rows, which gives a page height of 3*200
        // + 4*40 = 760.
        var rowCount = (svgItems.size + itemperrow-1)/itemperrow
        if(rowCount <= 0) rowCount = 1
        val pageHeight = itemWidth*rowCount + padding*(rowCount+1)
        var colIndex = 0
        var left = padding.toFloat()
        var top = padding.toFloat()
        var right = left + itemWidth
        var bottom = top + itemWidth
        val itemRect = RectF()
        val newBitmap = BitmapPool.obtainArgb8888(width,Math.round(pageHeight.toFloat()))
        val pageCanvas = Canvas(newBitmap)
        svgItems.forEach {
            itemRect.left = left
            itemRect.right = right
            itemRect.top = top
            itemRect.bottom = bottom
            // The scale restarts at 5 for each item. The loop below adds 2 before each
            // measurement, at most 11 times, so the final scale ends between 7 and 27.
            it.setScale(5f)
            var attempts = 0
            var svgWidth: Float
            var svgHeight: Float
            // grow the scale until the rendered svg covers the cell, giving up after a few tries
            do {
                it.setScale(it.scale() + 2)
                svgWidth = it.width()
                svgHeight = it.height()
            } while ((svgHeight < itemWidth || svgWidth < itemWidth) && attempts++ < 10)
            val perItemBitmap = BitmapPool.obtainArgb8888(Math.round(svgWidth),Math.round(svgHeight))
            val perItemCanvas = Canvas(perItemBitmap)
            it.draw(perItemCanvas)
            // The whole item bitmap is stretched to fill the square cell, so a non-square SVG is
            // drawn with its aspect ratio changed.
            pageCanvas.drawBitmap(perItemBitmap,null,itemRect, BitmapUtils.antiAliasPaint)
            BitmapPool.returnToPool(perItemBitmap)
            // After itemperrow cells, the cursor wraps back to the left padding of the next row,
            // one cell plus one padding lower.
            colIndex++
            left = itemRect.right + padding
            right = left + itemWidth
            if(colIndex>=itemperrow){
                colIndex= 0
                top = itemRect.bottom + padding
                bottom = top + itemWidth
                left = padding.toFloat()
                right = left + itemWidth
            }
        }
        return newBitmap
    }
    @Throws(SVGParseException::class, FileNotFoundException::class)
    fun renderGridWithBackground(paths:List<String>,width:Int,itemperrow:Int,bkcolor:Int):Bitmap?{
        val svgItems = buildList {
            paths.forEach {
                FileInputStream(it).use {stream->
                    add(SvgItem.load(stream))
                }
            }
        }
        check(itemperrow>0){
            "rowcount :$itemperrow<= 0"
        }
        if(svgItems.size <1)return null
        val itemWidth = computeItemSize(width, itemperrow)
        val padding = (width - itemWidth*itemperrow)/(itemperrow+1)
        var rowCount = (svgItems.size + itemperrow-1)/itemperrow
        if(rowCount <= 0) rowCount = 1
        val pageHeight = itemWidth*rowCount + padding*(rowCount+1)
        var colIndex = 0
        var left = padding.toFloat()
        var top = padding.toFloat()
        var right = left + itemWidth
        var bottom = top + itemWidth
        val itemRect = RectF()
        val newBitmap = BitmapPool.obtainArgb8888(width,Math.round(pageHeight.toFloat()))
        val pageCanvas = Canvas(newBitmap)
        // Each cell's background gets a corner radius of 5 density-scaled units.
        val roundRadius = AppUtils.scaleByDensity(5).toFloat()
        val backgroundPaint = Paint().apply {
            style = Paint.Style.FILL
            color = bkcolor
        }
        svgItems.forEach {
            itemRect.left = left
            itemRect.right = right
            itemRect.top = top
            itemRect.bottom = bottom
            it.setScale(5f)
            var attempts = 0
            var svgWidth: Float
            var svgHeight: Float
            // grow the scale until the rendered svg covers the cell, giving up after a few tries
            do {
                it.setScale(it.scale() + 2)
                svgWidth = it.width()
                svgHeight = it.height()
            } while ((svgHeight < itemWidth || svgWidth < itemWidth) && attempts++ < 10)
            val perItemBitmap = BitmapPool.obtainArgb8888(Math.round(svgWidth),Math.round(svgHeight))
            val perItemCanvas = Canvas(perItemBitmap)
            it.draw(perItemCanvas)
            // The background is drawn first so the SVG sits on top of it.
            pageCanvas.drawRoundRect(itemRect,roundRadius,roundRadius,backgroundPaint)
            pageCanvas.drawBitmap(perItemBitmap,null,itemRect, BitmapUtils.antiAliasPaint)
            BitmapPool.returnToPool(perItemBitmap)
            colIndex++
            left = itemRect.right + padding
            right = left + itemWidth
            if(colIndex>=itemperrow){
                colIndex= 0
                top = itemRect.bottom + padding
                bottom = top + itemWidth
                left = padding.toFloat()
                right = left + itemWidth
            }
        }
        return newBitmap
    }
}

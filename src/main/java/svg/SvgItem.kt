package svg

import android.graphics.Canvas
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGParseException
import java.io.InputStream

/**
 * An SVG document drawn at a scale: width and height are its size at that scale, and draw
 * renders it so, from the top left corner of the canvas.
 */
class SvgItem private constructor(private val svg: SVG) {
    private var scale = 1f

    private val baseWidth: Float
        get() = svg.documentWidth.takeIf { it > 0 } ?: (svg.documentViewBox?.width() ?: 0f)

    private val baseHeight: Float
        get() = svg.documentHeight.takeIf { it > 0 } ?: (svg.documentViewBox?.height() ?: 0f)

    fun setScale(value: Float) {
        scale = value
    }

    fun scale(): Float = scale

    fun width(): Float = baseWidth * scale

    fun height(): Float = baseHeight * scale

    fun draw(canvas: Canvas) {
        val save = canvas.save()
        canvas.scale(scale, scale)
        svg.renderToCanvas(canvas)
        canvas.restoreToCount(save)
    }

    companion object {
        @JvmStatic
        @Throws(SVGParseException::class)
        fun load(stream: InputStream): SvgItem = SvgItem(SVG.getFromInputStream(stream))
    }
}

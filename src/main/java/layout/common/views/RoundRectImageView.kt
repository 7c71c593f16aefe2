/*
 * Draws the image view's drawable clipped to a rounded rectangle. On each onDraw the drawable is
 * turned into a bitmap. The companion's createRoundedBitmap then scales it into a new bitmap of
 * the view's size with rounded corners, and that bitmap is stretched over the whole canvas.
 * Nothing is cached, so a new bitmap is built on every draw.
 */
package layout.common.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import app.util2.AppUtils
import app.util2.BitmapUtils

/**
 * 显示圆角。
 */
class RoundRectImageView : ImageView {
    /**
     * Corner radius passed to createRoundedBitmap as both the x and y radius.
     */
    var radius: Int = AppUtils.scaleByDensity(5);

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context?) : this(context, null)
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)

    val paint = Paint();

    override fun onDraw(canvas: Canvas) {
        // Drawing with no drawable set throws NullPointerException here.
        val drawable = this.drawable!!;

        // Border 0 is passed, so only the filled rounded shape is drawn, with no stroke.
        val bitmap = BitmapHelper.createRoundedBitmap(BitmapHelper.toBitmap(drawable), width, height, radius, 0)!!;
        val bitmapRect = Rect(0, 0, bitmap.width, bitmap.height)
        val destRect = Rect(0, 0, canvas.width, canvas.height)
        paint.reset();
        canvas.drawBitmap(bitmap, bitmapRect, destRect, paint);
    }

    companion object BitmapHelper {
        fun toBitmap(drawable: Drawable): Bitmap {
            return BitmapUtils.drawableToBitmap(drawable)
        }

        fun createRoundedBitmap(bitmap: Bitmap?, outWidth: Int, outHeight: Int, radius: Int, boarder: Int): Bitmap? {
            if (bitmap == null) {
                // A null input yields null, which the caller's !! then turns into an exception.
                return null
            }
            val width = bitmap.width
            val height = bitmap.height
            val clipWidth = outWidth.toFloat()
            val clipHeight = outHeight.toFloat()
            // Matrix矩阵用于缩放
            val matrix = Matrix()
            // Scales the source to cover the output exactly, e.g. a 200x100 bitmap into 100x100
            // gives scales 0.5 and 1.0, so the aspect ratio is not kept.
            matrix.setScale(clipWidth * 1.0f / width, clipHeight * 1.0f / height)
            // 创建一个bitmap
            val output = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            //创建着色器
            val bitmapShader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            //给着色器配置matrix
            bitmapShader.setLocalMatrix(matrix)
            paint.shader = bitmapShader

            // Insets the shape by the border width on every side, so a stroke centred on its edge
            // stays inside the bitmap.
            val inSetsRect = RectF(boarder.toFloat(), boarder.toFloat(), clipWidth - boarder, clipHeight - boarder)
            //绘制圆角矩形，第二个参数是x半径，第三个参数是y半径
            canvas.drawRoundRect(inSetsRect, radius.toFloat(), radius.toFloat(), paint)

            // The stroke is drawn over the image only when boarder is positive.
            if (boarder > 0) {
                val boarderPaint = Paint(Paint.ANTI_ALIAS_FLAG);
                boarderPaint.color = 0xFF00FF00.toInt();
                boarderPaint.style = Paint.Style.STROKE;
                boarderPaint.strokeWidth = boarder.toFloat();
                canvas.drawRoundRect(inSetsRect, radius.toFloat(), radius.toFloat(), boarderPaint);
            }

            //返回新的bitmap
            return output
        }
    }
}

/*
 * Draws the view's drawable as a rounded-corner image. On each draw, onDraw turns the drawable
 * into a bitmap and passes it to createRoundBitmap, which scales it to the view size and clips it
 * to a rounded rectangle. The result is then copied onto the canvas.
 */
package layout.common.imageview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView

import app.util2.BitmapUtils
import app.util2.AppUtils

/**
 * 带圆角的图片，通过裁剪的方式实现。
 */
public class RoundRectImageView : ImageView {

    //圆角半径
    public var radius: Int = AppUtils.scaleByDensity(5)

    /**
     * Shared across draws and reset before each use, so no settings carry over.
     */
    private val paint: Paint = Paint()

    public constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {

    }
    public constructor(context: Context?): this(context, null)

    public constructor(context: Context?, attrs: AttributeSet?): this(context, attrs, 0) {

    }

    /**
     * Builds a new bitmap on every draw. Radius is read here, so a new value shows on the next
     * redraw. Border is passed as 0, so no outline is drawn.
     */
    override fun onDraw(canvas: Canvas) {
        // 未设置图片时不绘制
        var bitmap: Bitmap? = drawable?.toBitmap().createRoundBitmap(width, height, radius, 0)
        if(bitmap != null) {
            val rect = Rect(0, 0, bitmap.width, bitmap.height)
            // The destination is the full canvas. The bitmap was made at view size, so this is
            // normally a 1:1 copy.
            val rectF = Rect(0, 0, canvas.width, canvas.height)
            paint.reset()
            canvas.drawBitmap(bitmap, rect, rectF, paint)
        }
    }

    public companion object {
        public fun Drawable.toBitmap(): Bitmap {
            return BitmapUtils.drawableToBitmap(this)
        }

        /**
         * 按指定大小，加边框裁剪图片为圆角
         *
         * @param w         新的宽度
         * @param h         新的高度
         * @param radius    圆角半径
         * @param border    边框粗细(单位：像素)
         * @return  圆角图，原图为空时返回null
         */
        public fun Bitmap?.createRoundBitmap(w: Int, h: Int, radius: Int, border: Int): Bitmap? {
            if (this == null) {
                return null
            }
            val iw = width.toFloat()
            val ih = height.toFloat()

            // Stretches without keeping the aspect ratio. For example, a 200x100 source into
            // 100x100 scales by 0.5 and 1.0.
            val roundMatrix = Matrix().apply { setScale(w * 1f / iw, h * 1F / ih) }
            // w and h must be positive, because createBitmap rejects zero sizes.
            val output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(output)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)

            val shader = BitmapShader(this, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            shader.setLocalMatrix(roundMatrix)
            paint.setShader(shader)
            // Insets the shape by border on every side. For example, w=100 and border=4 gives x
            // from 4 to 96.
            val rectF = RectF(border.toFloat(), border.toFloat(), w - border.toFloat(), h - border.toFloat())
            canvas.drawRoundRect(rectF, radius.toFloat(), radius.toFloat(), paint)
            //加边框
            if (border > 0) {
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // The outline is always green and centred on the rectangle's edge.
                    setColor(Color.GREEN)
                    style = Paint.Style.STROKE
                    strokeWidth = border.toFloat()
                    canvas.drawRoundRect(rectF, radius.toFloat(), radius.toFloat(), this)
                }
            }
            return output
        }
    }

}

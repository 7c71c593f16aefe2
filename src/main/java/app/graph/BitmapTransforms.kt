package app.graph

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import com.sellelix.math.Matrix4

/**
 * Bitmap and texture-coordinate transforms used when images go to GPU textures, whose rows run
 * bottom-up.
 */
object BitmapTransforms {

    /** A new bitmap holding the rows of [bitmap] in reverse order; the source is left as it is. */
    @JvmStatic
    fun flipVertical(bitmap: Bitmap): Bitmap {
        val m = Matrix()
        m.preScale(1f, -1f)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, false)
    }

    /** An ARGB_8888 copy of [bitmap] with its rows in texture order (bottom row first). */
    @JvmStatic
    fun toTextureBitmap(bitmap: Bitmap): Bitmap {
        val argb = if (bitmap.config == Bitmap.Config.ARGB_8888) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, false)
        return flipVertical(argb)
    }

    /**
     * The texture-coordinate matrix of a layer texture: translated by [translate], rotated by
     * [rotate] degrees about the z axis, then scaled by [scale].
     */
    @JvmStatic
    fun createTransformMatrix(translate: PointF, scale: PointF, rotate: Float): Matrix4 {
        return Matrix4()
            .translate(translate.x, translate.y, 0f)
            .mul(Matrix4().setToRotation(0f, 0f, 1f, rotate))
            .scale(scale.x, scale.y, 1f)
    }
}

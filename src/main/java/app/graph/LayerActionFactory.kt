/*
 * Two helpers: one returns a vertically mirrored copy of a bitmap, and the other builds a Matrix4
 * from negated, scaled-down translation, inverted scale and rotation.
 */
package app.graph

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import app.util2.BitmapUtils
import com.airbnb.lottie.persist.Point3D
import com.sellelix.math.Matrix4
import layout.ae.effects.TransformEffect

fun flipVertical(bitmap: Bitmap): Bitmap {

    val mutableBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
    val canvas = Canvas(mutableBitmap)
    val matrix = Matrix()
    val cx = bitmap.width / 2f
    val cy = bitmap.height / 2f
    val scaleX = 1f
    val scaleY = -1f
    // Mirrors about the horizontal centre line; with height 100, row 10 maps to 90.
    matrix.preScale(
        scaleX,
        scaleY,
        cx,
        cy
    )
    canvas.drawBitmap(bitmap, matrix, BitmapUtils.noFilterPaint)
    return mutableBitmap
}

fun createTransformMatrix(translate: PointF, scale: PointF, rotation: Float) : Matrix4 {
    val transform = TransformEffect()
    // Negated and divided by 100, so a translate.x of 50 becomes -0.5.
    transform.setPosition(-translate.x/100f, -translate.y/100f, 0f)
    // Inverse scale; a zero scale is replaced by a tiny value to avoid division by zero
    transform.setScale(
        1f / (if (scale.x == 0f) 0.00001f else scale.x),
        1f / (if (scale.y == 0f) 0.00001f else scale.y),
        1f,
    )

    transform.setRotation(0f, 0f, rotation)
    val matrix = Matrix4()
    // The transform is applied about the pivot (0.5, 0.5, 0).
    transform.applyTransform(matrix, Point3D(0.5f, 0.5f, 0.0f))
    return matrix
}

package ae.melvinor

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.cropper.CropPointsUtil

/**
 * Cuts a crop window out of a bitmap as the cropper showed it: the window's corner points are in
 * the bitmap's pixels, and the cut is flipped and then turned by the cropper's rotation.
 */
class BitmapCropper(
    private val points: FloatArray,
    private val degreesRotated: Int,
    private val fixAspectRatio: Boolean,
    private val aspectRatioX: Int,
    private val aspectRatioY: Int,
    private val flipHorizontally: Boolean,
    private val flipVertically: Boolean
) {
    fun crop(src: Bitmap): Bitmap {
        // Without four corners the window is the whole bitmap.
        val rect = if (points.size >= 8) {
            Rect(
                Math.round(CropPointsUtil.getRectLeft(points)).coerceIn(0, src.width),
                Math.round(CropPointsUtil.getRectTop(points)).coerceIn(0, src.height),
                Math.round(CropPointsUtil.getRectRight(points)).coerceIn(0, src.width),
                Math.round(CropPointsUtil.getRectBottom(points)).coerceIn(0, src.height)
            )
        } else {
            Rect(0, 0, src.width, src.height)
        }
        if (fixAspectRatio && aspectRatioX > 0 && aspectRatioY > 0) {
            fitAspect(rect)
        }
        if (rect.width() < 1 || rect.height() < 1) {
            return src
        }
        val matrix = Matrix()
        matrix.postScale(if (flipHorizontally) -1f else 1f, if (flipVertically) -1f else 1f)
        matrix.postRotate(degreesRotated.toFloat())
        return Bitmap.createBitmap(src, rect.left, rect.top, rect.width(), rect.height(), matrix, true)
    }

    /** Shrinks the longer side about the centre to the fixed aspect ratio. */
    private fun fitAspect(rect: Rect) {
        val turned = degreesRotated % 180 != 0
        val ratio = if (turned) aspectRatioY.toFloat() / aspectRatioX else aspectRatioX.toFloat() / aspectRatioY
        if (rect.width() > rect.height() * ratio) {
            val width = Math.round(rect.height() * ratio)
            rect.inset((rect.width() - width) / 2, 0)
        } else {
            val height = Math.round(rect.width() / ratio)
            rect.inset(0, (rect.height() - height) / 2)
        }
    }
}

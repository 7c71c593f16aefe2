package snapshots

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect

/**
 * A copy of a bitmap's pixels taken when the snapshot is made, for undo. The copy can be drawn
 * back into the bitmap it was taken from, or into another one, scaled to fit.
 */
class BitmapSnapshot(private val source: Bitmap) {
    private val pixels: Bitmap = source.copy(Bitmap.Config.ARGB_8888, false)

    /** A new snapshot of the same bitmap as it is now. */
    fun current(): BitmapSnapshot = BitmapSnapshot(source)

    /** Puts the saved pixels back into the bitmap the snapshot was taken from. */
    fun restore() {
        restore(source)
    }

    /** Replaces the pixels of [target] with the saved ones, scaled to its size. */
    fun restore(target: Bitmap) {
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        Canvas(target).drawBitmap(pixels, null, Rect(0, 0, target.width, target.height), paint)
    }
}

package app.model3d

import android.graphics.BitmapFactory
import android.widget.ImageView

/**
 * Shows a generated model's local preview image, decoded no larger than the view needs.
 */
object Model3DThumbnails {

    private const val DEFAULT_SIZE = 256

    fun showThumbnail(view: ImageView, path: String) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            view.setImageDrawable(null)
            return
        }
        val want = maxOf(view.width, view.height).takeIf { it > 0 } ?: DEFAULT_SIZE
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= want && bounds.outHeight / (sample * 2) >= want) {
            sample *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        view.setImageBitmap(BitmapFactory.decodeFile(path, options))
    }
}

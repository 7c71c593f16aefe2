package app.maker

import android.graphics.Bitmap

/**
 * Writes an animated image file frame by frame: each frame is shown for its delay in milliseconds,
 * and finish closes the file. Both return false when writing failed.
 */
interface GifMaker {
    fun addFrame(bitmap: Bitmap, delayMs: Int): Boolean

    fun finish(): Boolean
}

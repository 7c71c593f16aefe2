package app.maker

import android.graphics.Bitmap
import com.elrirel.natives.NativeMethods

/**
 * Writes an animated WebP file through the native WebP writer, the way WebpEncoder does: each
 * frame with its own delay in milliseconds.
 */
class WebpFileMaker(width: Int, height: Int, path: String) : GifMaker {
    private var handle = NativeMethods.webp_create(width, height, path)
    private var lastDelayMs = 0

    override fun addFrame(bitmap: Bitmap, delayMs: Int): Boolean {
        // A zero handle means the native writer could not be created.
        if (handle == 0L) {
            return false
        }
        NativeMethods.webp_addFrame(handle, bitmap, delayMs)
        lastDelayMs = delayMs
        return true
    }

    override fun finish(): Boolean {
        if (handle == 0L) {
            return false
        }
        // Like WebpEncoder, the writer is closed with the frame duration.
        NativeMethods.webp_finish(handle, lastDelayMs)
        handle = 0L
        return true
    }
}

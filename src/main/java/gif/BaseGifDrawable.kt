package gif

import android.graphics.Bitmap
import pl.droidsonroids.gif.FrameSource

/**
 * Base of the frame sources that decode frames on demand and keep no decoder state of their
 * own: the playback state is the current frame index, and a pause keeps that frame's delay.
 */
abstract class BaseGifDrawable : FrameSource {
    private var pausedDelay = 0L

    /** The state is the index of the current frame. */
    override fun p(): LongArray = longArrayOf(n().toLong())

    /** Renders the saved frame into the buffer and returns how long it shows. */
    override fun d(savedState: LongArray, frameBuffer: Bitmap): Int {
        val index = if (savedState.isNotEmpty()) savedState[0] else 0L
        j(frameBuffer, index)
        return k(index.toInt())
    }

    /** Keeps the current frame's delay, to be shown again in full after the pause. */
    override fun g() {
        pausedDelay = k(n()).toLong()
    }

    override fun e(): Long = pausedDelay
}

package app.encode

import android.graphics.Bitmap
import com.elrirel.videos.Mp4Encode
import kotlin.math.roundToLong

/**
 * Every call except open needs open to have run first, since encoder is lateinit.
 *
 * The encoder stamps frames one frame duration apart, so, as in the GIF writer, a frame is held
 * until the next one's time: a frame at the same millisecond as the held one is dropped, and the
 * last frame queued (at the work's end time) only ends the video.
 */
class Mp4Writer(val isWebm: Boolean) : MediaWriter {
    lateinit var encoder: Mp4Encode
    private var held: Bitmap? = null
    private var heldTime = 0.0

    override fun addFrame(frame: Bitmap, time: Double): Boolean {
        val previous = held
        if (previous != null) {
            if (time.roundToLong() == heldTime.roundToLong()) {
                return true
            }
            // Native result 0 means success.
            if (encoder.addFrame(previous) != 0) {
                return false
            }
            previous.recycle()
        }
        // A private copy, since the caller reuses the bitmap it passed in.
        held = frame.copy(Bitmap.Config.ARGB_8888, false)
        heldTime = time
        return held != null
    }

    override fun addAudio(data: ShortArray?, pts: Long): Boolean {
        // pts is ignored, so audio is written in arrival order.
        return encoder.addAudio(data) == 0
    }

    override fun open(path: String, hasAudio: Boolean, hasVideo: Boolean, width: Int, height: Int, fps: Float): Boolean {
        held?.recycle()
        held = null
        encoder = Mp4Encode(path)
        return encoder.open(width, height, fps, 0, 0, hasVideo, hasAudio, isWebm) == 0
    }

    override fun flush(): Boolean {
        held?.recycle()
        held = null
        return encoder.flush() == 0
    }
}

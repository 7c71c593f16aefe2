package app.encode

import android.graphics.Bitmap
import com.elrirel.videos.Mp4Encode

/**
 * Every call except open needs open to have run first, since encoder is lateinit.
 */
class Mp4Writer(val isWebm: Boolean) : MediaWriter {
    lateinit var encoder: Mp4Encode

    override fun addFrame(frame: Bitmap, time: Double): Boolean {
        // Native result 0 means success; the frame time is not passed on.
        return encoder.addFrame(frame) == 0
    }

    override fun addAudio(data: ShortArray?, pts: Long): Boolean {
        // pts is ignored, so audio is written in arrival order.
        return encoder.addAudio(data) == 0
    }

    override fun open(path: String, hasAudio: Boolean, hasVideo: Boolean, width: Int, height: Int, fps: Float): Boolean {
        encoder = Mp4Encode(path)
        return encoder.open(width, height, fps, 0, 0, hasVideo, hasAudio, isWebm) == 0
    }

    override fun flush(): Boolean {
        return encoder.flush() == 0
    }
}

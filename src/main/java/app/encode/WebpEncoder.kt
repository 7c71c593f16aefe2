/*
 * Writes frames as an animated WebP through native calls and accepts audio without storing it.
 * open creates the native handle that addFrame and flush use, and it resets lastTime, which
 * addFrame uses to turn timestamps into frame durations.
 */
package app.encode

import android.graphics.Bitmap
import app.util2.AppLogger
import com.elrirel.natives.NativeMethods

class WebpEncoder(private val durationPerFrame: Int) : MediaWriter {
    private var lastTime = 0.0
    private var fps = 0f
    private var handle = 0L
    private var width = 0
    private var height = 0

    /**
     * Example at fps 25: times 40 then 80 give the second frame 40, and a later time of 30 also
     * gets 1000/25 = 40.
     */
    override fun addFrame(frame: Bitmap, time: Double): Boolean {
        // Frames going back in time get the nominal frame duration
        val duration = if (time - lastTime < 0) {
            1000.0 / fps
        } else {
            time - lastTime
        }
        NativeMethods.webp_addFrame(handle, frame, duration.toInt())
        lastTime = time
        return true
    }

    override fun addAudio(data: ShortArray?, curpts: Long): Boolean {
        return true
    }

    override fun open(path: String, hasAudio: Boolean, hasVideo: Boolean, width: Int, height: Int, fps: Float): Boolean {
        handle = NativeMethods.webp_create(width, height, path)
        AppLogger.error(getTag(), "[buildcheck] webp_create handler=$handle,w=$width,h=$height,path=$path")
        lastTime = 0.0
        this.width = width
        this.height = height
        this.fps = fps
        return handle != 0L
    }

    override fun flush(): Boolean {
        NativeMethods.webp_finish(handle, durationPerFrame)
        return true
    }
}

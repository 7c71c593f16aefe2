/*
 * Plays a MediaSource2 as a frame source. Frames are spaced evenly by the source's frame rate, and
 * each one is fetched from the source by its time in milliseconds and drawn into the caller's
 * bitmap. currentTime is the playback clock: q advances it one frame at a time and reset rewinds
 * it to zero.
 */
package app.drawable

import ae.melvinor.MediaSource2
import ae.melvinor.ResourceHolder
import ae.melvinor.ResourceManager
import android.graphics.Bitmap
import app.util2.BitmapUtils
import gif.BaseGifDrawable
import pl.droidsonroids.gif.FrameSource

class AeResDrawable(val render: MediaSource2): BaseGifDrawable() {

    private var currentTime = 0.0

    /**
     * Milliseconds per frame, e.g. 25 fps gives 40f; with no positive frame rate it is 0, so the
     * clock in q never moves.
     */
    private val frameDuration: Float =
        if (render.getFrameRate() > 0f) (1000f / render.getFrameRate()) else 0f


    override fun b() {
    }

    override fun c(uri: String?, justDecodeMetaData: Boolean) {
    }

    override fun f(): IntArray {
        val frameCount = render.getFrameCount2()
        val frameDura = IntArray(render.getFrameCount2())

        if (render.getFrameRate() > 0f) {
            // Each entry is the truncated frame time, e.g. 30 fps gives 33 ms per frame; without a
            // frame rate every entry stays 0.
            val durationInt = frameDuration.toInt()
            for (i in 0 .. frameCount -1) {
                frameDura[i] = durationInt
            }
        }

        return frameDura
    }

    override fun getDuration(): Int {
        return render.getDurationMs().toInt()
    }

    override fun getHeight(): Int {
        return render.height
    }

    override fun getWidth(): Int {
        return render.width
    }

    override fun h(): FrameSource {
        return AeResDrawable(render)
    }

    override fun i(): Int {
        return render.getFrameCount2()
    }

    override fun isOpaque(): Boolean {
        return false
    }

    override fun j(frameBuffer: Bitmap, frameIndex: Long) {
        // Index to time: frame 3 at 40 ms per frame is fetched at 120 ms.
        val frameTime = (frameIndex * frameDuration).toDouble()
        val bitmap = render.getFrameAt(frameTime)
        bitmap?.let { BitmapUtils.drawBitmapWithMode(it, null, frameBuffer, null) }
    }

    override fun k(index: Int): Int {
        if (render.getFrameRate() > 0f) {
            return frameDuration.toInt()
        }
        return 0
    }

    override fun l(): String {
        return "AEResMyDrawable"
    }

    override fun m(): Boolean {
        return false
    }

    override fun n(): Int {
        return currentTime.toInt()
    }

    override fun q(frameBuffer: Bitmap): Long {
        render?.let {
            val bitmap = it.getFrameAt(currentTime)
            bitmap?.let { frame ->
                BitmapUtils.drawBitmapWithMode(frame, null, frameBuffer, null)
            }
            currentTime += frameDuration
        }
        // Wraps only after passing the duration: a 1000 ms clip at 40 ms steps reaches 1000, then
        // 1040, and at that point returns 0.
        if (currentTime > getDuration()) {
            currentTime = 0.0
        }
        return currentTime.toLong()
    }

    override fun r(resourceManage: ResourceManager?): ResourceHolder {
        throw NotImplementedError("toAERes not impl")
    }

    override fun reset(): Boolean {
        currentTime = 0.0
        return true
    }

    override fun t(frameIndex: Long, bitmap: Bitmap): Int {
        j(bitmap, frameIndex)
        return 0
    }


}

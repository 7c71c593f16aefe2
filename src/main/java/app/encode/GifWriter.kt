/*
 * Writes an animated GIF or WebP from timed bitmaps; audio is accepted and dropped. open picks
 * GifFileMaker or WebpFileMaker, resets all state and must run before flush. Each frame is copied
 * and held until a later one arrives, and the gap between their rounded times becomes the held
 * frame's delay. flush writes the held frame with the fps delay only when nothing was written yet,
 * finishes the maker once and caches the result, and any failure sticks until the next open.
 */
package app.encode

import android.graphics.Bitmap
import app.maker.GifFileMaker
import app.maker.GifMaker
import app.maker.WebpFileMaker
import kotlin.math.roundToLong

class GifWriter(val useHQMaker: Boolean, val isDither: Boolean, val similaryReduce: Int) : MediaWriter {
    lateinit var gifMaker: GifMaker
    private var lastFrameTime: Double = 0.0
    private var frame: Bitmap? = null
    private var written = false
    private var failed = false
    private var flushResult: Boolean? = null
    private var frameDelayMs = 40

    override fun addFrame(frame: Bitmap, time: Double): Boolean {
        if (failed || flushResult != null) {
            return false
        }
        if (time.isNaN() || time.isInfinite() || time < lastFrameTime) {
            failed = true
            return false
        }
        val previous = this.frame
        if (previous != null) {
            // E.g. held at 33.4 ms and new at 66.6 ms gives 67 - 33 = 34 ms; a zero gap keeps the
            // held frame and drops the new one.
            val delay = time.roundToLong() - lastFrameTime.roundToLong()
            if (delay == 0L) {
                return true
            }
            if (delay > Int.MAX_VALUE || !gifMaker.addFrame(previous, delay.toInt())) {
                failed = true
                return false
            }
            written = true
            previous.recycle()
            this.frame = null
        }
        this.frame = frame.copy(Bitmap.Config.ARGB_8888, false)
        if (this.frame == null) {
            failed = true
            return false
        }
        lastFrameTime = time
        return true
    }

    override fun addAudio(data: ShortArray?, pts: Long): Boolean {
        return true
    }

    override fun open(path: String, hasAudio: Boolean, hasVideo: Boolean, width: Int, height: Int, fps: Float): Boolean {
        if (!useHQMaker) {
            gifMaker = GifFileMaker(width, height, -1, 0, path, isDither, similaryReduce)
        } else {
            gifMaker = WebpFileMaker(width, height, path)
        }
        lastFrameTime = 0.0
        frame?.recycle()
        frame = null
        written = false
        failed = false
        flushResult = null
        // E.g. fps 25 gives 40 ms, while fps 0 gives infinity, which rounds to Long.MAX_VALUE and
        // is clamped to Int.MAX_VALUE.
        val rawFrameDelayMs = 1000.0 / fps
        val safeFrameDelayMs = rawFrameDelayMs
            .roundToLong()
            .coerceIn(1L, Int.MAX_VALUE.toLong())
            .toInt()
        frameDelayMs = safeFrameDelayMs
        return true
    }

    override fun flush(): Boolean {
        flushResult?.let {
            return it
        }
        try {
            if (!failed && !written) {
                frame?.let {
                    failed = !gifMaker.addFrame(it, frameDelayMs)
                }
            }
            return (gifMaker.finish() && !failed).also {
                flushResult = it
            }
        } finally {
            frame?.recycle()
            frame = null
        }
    }

}

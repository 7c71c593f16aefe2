package app.audio

import android.widget.ImageView
import app.media.renderer.PlaybackRenderer
import app.util2.ThreadPools
import com.airbnb.lottie.LottieComposition
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.util.MediaClock

/**
 * Renders Lottie frames to an ImageView and can serve as the clock when audio does not.
 */
class ImageSequenceClock(
    val hasAudio:Boolean,
    val composition:LottieComposition,
    val playFromMs:Double,
    val playEndMs:Double,
    val imageView: ImageView,
    private val videoFirst:Boolean,
    ): PlaybackRenderer, MediaClock{

    @Volatile
    private var droppedFrames = 0

    /**
     * Latched to true once the frame cache reports enough frames; the state
     * stays ready from then on.
     */
    @Volatile
    private var ended = false

    /**
     * Frames are cached only within playFromMs to playEndMs.
     */
    private val frameRenderer = AdaptiveFrameCache(composition, playFromMs, playEndMs)

    override fun render(positionUs: Long) {
        val renF = frameRenderer.takeFrame(positionUs / 1000.0)
        if(renF!=null) {
            // Bitmaps must be set on the main thread.
            ThreadPools.postOnMain {
                imageView.setImageBitmap(renF.bitmap)
            }
        } else{
            // No frame ready for this position counts as a dropped frame.
            droppedFrames++
        }


    }

    override fun replaceStream(from: Long, end: Long?) {
        frameRenderer.rewindToStart()
    }


    private var currentMs = playFromMs
    private var lastTimeMs = -1L
    /**
     * The synthetic clock advances at least at half the wall speed.
     */
    private val minRate = 0.5

    /**
     * Synthetic playback position advanced by real elapsed time, used in
     * video-first mode.
     */
    private fun computeElapsedUs(): Long {
        val nowMs = System.currentTimeMillis()

        // The first call only records the wall time; the position does not move.
        if (lastTimeMs < 0L) {
            lastTimeMs = nowMs
            return (currentMs * 1000).toLong()
        }
        currentMs = ClockMath.nextPlaybackPosition(
            currentMs, nowMs - lastTimeMs, frameRenderer.getLatestPts(),
            frameRenderer.isAtEnd(), playEndMs, minRate)
        lastTimeMs = nowMs
        return (currentMs * 1000).toLong()
    }

    override fun getMediaClock(): MediaClock? {
        // Video-first mode always supplies its own clock; otherwise it does so only with no audio.
        if (videoFirst){
            return this
        }
        if(!hasAudio){
            return this
        }
        return null
    }

    override fun getPlaybackParameters(): PlaybackParameters {
        TODO("Not yet implemented")
    }

    override fun getPositionUs(): Long {
        // video-first: position derived from wall-clock time.
        // otherwise: the PTS of the first cached frame, or the last reset position when none is cached.
        if(videoFirst){
            return computeElapsedUs()
        } else{
            val firstRenderFrames = frameRenderer.firstCachedPts()
            if (firstRenderFrames != null) {
                // Frame times are in milliseconds; convert to microseconds.
                return (firstRenderFrames * 1000).toLong()
            } else return (currentMs * 1000).toLong()
        }
    }


    override fun getState(): Int {
        // Once ready, it stays ready even if the cache empties later.
        if (ended) return Player.STATE_READY


        // Enough frames cached: latch ended and report ready.
        if (frameRenderer.hasEnoughFrames()) {
            ended = true
            return Player.STATE_READY
        }

        // Buffering until enough frames are cached.
        return Player.STATE_BUFFERING
    }
    override fun isEnded(): Boolean {
        return frameRenderer.isAtEnd()
    }

    override fun maybeThrowStreamError() {
    }

    override fun resetPosition(positionUs: Long) {
        frameRenderer.seekTo(positionUs/1000)
        currentMs=positionUs/1000.0
        // Resetting lastTimeMs stops the time before the seek from counting as elapsed.
        lastTimeMs = -1L
    }

    override fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
        TODO("Not yet implemented")
    }
    override fun stop() {
        frameRenderer.requestRelease()
    }
}

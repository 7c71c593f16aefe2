/*
 * Declares what a playback renderer exposes: rendering at a position in microseconds, resetting or
 * replacing its stream, end and state reporting, and an optional media clock.
 */
package app.media.renderer

import com.google.android.exoplayer2.audio.AudioSink
import com.google.android.exoplayer2.util.MediaClock
import java.io.IOException

interface PlaybackRenderer {
    fun stop()

    @Throws(AudioSink.InitializationException::class)
    fun render(positionUs: Long)

    fun resetPosition(positionUs: Long)

    fun replaceStream(from: Long, end: Long?)
    fun isEnded(): Boolean

    fun getMediaClock(): MediaClock?

    fun getState(): Int

    @Throws(IOException::class)
    fun maybeThrowStreamError()
}

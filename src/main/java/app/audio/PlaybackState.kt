/*
 * Holds a playback snapshot whose with methods each return a new instance, while positionUs is
 * volatile and changed in place through setPositionUs.
 */
package app.audio

import androidx.annotation.CheckResult
import com.google.android.exoplayer2.ExoPlaybackException

class PlaybackState (
    private val startPositionUs: Long = 0L,
    @Volatile
    private var positionUs: Long = 0L,
    private val state: Int = 0,
    private val error: ExoPlaybackException? = null,
    private val loading: Boolean = false){

    @CheckResult
    fun withError(playbackError: ExoPlaybackException?): PlaybackState {
        // The copy keeps the start position, position and state but resets loading to false.
        return PlaybackState(startPositionUs, positionUs, state, playbackError)
    }

    @CheckResult
    fun withState(playbackState: Int): PlaybackState {
        // The copy drops error and loading.
        return PlaybackState(startPositionUs, positionUs, playbackState)
    }


    fun withStartPosition(startPositionUs: Long): PlaybackState {
        // Everything except the start position goes back to the defaults.
        return PlaybackState(
            startPositionUs
        )
    }

    fun getState(): Int {
        return state
    }

    fun getPositionUs(): Long {
        return positionUs
    }

    fun setPositionUs(positionUs: Long) {
        this.positionUs = positionUs
    }

}

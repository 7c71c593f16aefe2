/*
 * Player control callbacks; only onPrepare has a default, which does nothing.
 */
package app.audio

/**
 * Playback control callbacks.
 */
interface PlaybackControl {

    fun onPrepare(){
        return
    }

    fun release()

    fun seekTo(time_ms:Long)

    fun pause()

    fun play()
}

package app.encode

import android.graphics.Bitmap

/**
 * Sink for encoded output; call open first, then add frames or audio, then flush.
 */
interface MediaWriter {
    /**
     * add video frame
     * @param time: frame pts time in milliseconds
     * */
    fun addFrame(frame: Bitmap, time: Double): Boolean
    /**
     * add audio frame
     * in pcm data
     * @param pts: presentation time in milliseconds
     * */
    fun addAudio(data: ShortArray?, pts: Long): Boolean
    /**
     * @param path output path
     * @param hasAudio whether to encode audio or not
     * @param hasVideo whether to encode video or not
     * @param width width of frame
     * @param height height of frame
     * @param fps frames per second
     * */
    fun open(path: String,
             hasAudio: Boolean,
             hasVideo: Boolean,
             width: Int,
             height: Int,
             fps: Float):Boolean

    fun flush(): Boolean
}

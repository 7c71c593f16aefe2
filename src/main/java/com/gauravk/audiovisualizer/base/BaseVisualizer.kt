package com.gauravk.audiovisualizer.base

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Base of the audio views: a paint for the bars, and the source of PCM samples they draw.
 */
abstract class BaseVisualizer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * A source of interleaved 16-bit PCM: started, read a tick at a time, told its position, reset
     * to its start, and stopped.
     */
    interface a_2 {
        /** Stops the source; later reads return at once. */
        fun stop()

        /** Position of the source, in milliseconds. */
        fun getPositionMs(): Long

        /** The next samples, as many as asked for (fewer, zero-filled, at the end), or null. */
        fun readSamples(samplesPerTick: Int): ShortArray?

        fun reset()

        fun start()
    }

    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
}

package com.gauravk.audiovisualizer.visualizer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import app.audio.effect.PcmTimeUtils
import com.gauravk.audiovisualizer.base.BaseVisualizer
import download.DownloadListener
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * The waveform of an audio source along a time line: one bar per tick of audio, the playhead at
 * the middle of the view. A drag scrolls the time line (the scroll listener hears of it), the
 * density sets how many milliseconds a pixel covers, and beats are marked on it; the beat under the
 * playhead is the selected one.
 */
class BarVisualizer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseVisualizer(context, attrs, defStyleAttr) {

    private companion object {
        const val TICK_MS = 20L
        const val DEFAULT_DENSITY = 10f
    }

    /** Told when the source starts and finishes being read, or fails. */
    @JvmField
    var readListener: DownloadListener? = null

    /** The amplitude drawn as a full bar; until one is given, the loudest sample read. */
    @JvmField
    var maxSampleAbsValue: Short = Short.MAX_VALUE

    var rawAudioStream: a_2? = null
        private set

    /** The time at the playhead, in milliseconds. */
    var currentTimeMs: Double = 0.0
        private set

    /** Milliseconds of audio per pixel. */
    var currentDensity: Float = DEFAULT_DENSITY
        private set

    var selectedBeat: Double? = null
        private set

    private val mainHandler = Handler(Looper.getMainLooper())
    private val peaks = ArrayList<Short>()
    private val beats = ArrayList<Double>()
    private val beatPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.YELLOW }
    private val playheadPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private var reader: Thread? = null
    private var onScroll: ((Int) -> Unit)? = null
    private var onBeatSelect: ((Double?) -> Unit)? = null
    private var lastTouchX = 0f
    @Volatile
    private var maxPeakRead: Short = 0
    private var peakGiven = false
    private var autoMaxSampleAbsValue: Short? = null

    /** Horizontal position of the playhead in the document, in pixels. */
    val documentX: Int
        get() = (currentTimeMs / currentDensity).toInt()

    /** Width of the whole waveform, in pixels. */
    val documentWidth: Int
        get() = (peaks.size * TICK_MS / currentDensity).toInt()

    fun setOnScrollListener(listener: (Int) -> Unit) {
        onScroll = listener
    }

    fun setOnBeatSelectChange(listener: (Double?) -> Unit) {
        onBeatSelect = listener
    }

    fun setTimeDensityPerPixel(density: Float) {
        currentDensity = max(density, 0.01f)
        updateSelectedBeat()
        invalidate()
    }

    fun setCurrentTimeMs(timeMs: Long) {
        currentTimeMs = timeMs.coerceAtLeast(0).toDouble()
        updateSelectedBeat()
        invalidate()
    }

    fun setBeats(newBeats: Collection<Double>) {
        beats.clear()
        beats.addAll(newBeats)
        updateSelectedBeat()
        invalidate()
    }

    /** Adds a beat at the time, in milliseconds. */
    fun addBeat(timeMs: Double) {
        beats.add(timeMs)
        updateSelectedBeat()
        invalidate()
    }

    /** Removes the beat at the time. */
    fun removeBeat(timeMs: Double) {
        beats.remove(timeMs)
        updateSelectedBeat()
        invalidate()
    }

    /** Reads the source, a tick at a time, into the waveform, on a worker thread. */
    fun setRawAudioStream(source: a_2) {
        stopReading()
        rawAudioStream = source
        synchronized(peaks) { peaks.clear() }
        maxPeakRead = 0
        if (maxSampleAbsValue == autoMaxSampleAbsValue) maxSampleAbsValue = Short.MAX_VALUE
        peakGiven = maxSampleAbsValue != Short.MAX_VALUE
        val samplesPerTick = PcmTimeUtils.durationMsToSampleCount(TICK_MS).toInt()
        readListener?.onBegin()
        val thread = Thread({
            val self = Thread.currentThread()
            try {
                source.start()
                var lastPosition = -1L
                while (!Thread.currentThread().isInterrupted) {
                    val samples = source.readSamples(samplesPerTick) ?: break
                    val position = source.getPositionMs()
                    // silence that no longer moves the source's position: nothing more to read
                    if (position == lastPosition && samples.all { it.toInt() == 0 }) break
                    lastPosition = position
                    var peak = 0
                    for (s in samples) peak = max(peak, abs(s.toInt()))
                    val p = peak.coerceAtMost(Short.MAX_VALUE.toInt()).toShort()
                    val mine = synchronized(peaks) {
                        val current = reader === self
                        if (current) {
                            peaks.add(p)
                            if (p > maxPeakRead) maxPeakRead = p
                        }
                        current
                    }
                    if (!mine) break
                    mainHandler.post { invalidate() }
                }
                mainHandler.post {
                    if (reader === self || reader == null) {
                        if (!peakGiven && maxPeakRead > 0) {
                            maxSampleAbsValue = maxPeakRead
                            autoMaxSampleAbsValue = maxSampleAbsValue
                        }
                        invalidate()
                        readListener?.onFinish()
                    }
                }
            } catch (e: Exception) {
                mainHandler.post { readListener?.onError(e.message) }
            }
        }, "BarVisualizer")
        reader = thread
        thread.start()
    }

    /** Stops reading the source. */
    fun stopReading() {
        reader?.interrupt()
        reader = null
    }

    private fun updateSelectedBeat() {
        val tolerance = currentDensity * 8
        val near = beats.minByOrNull { abs(it - currentTimeMs) }?.takeIf { abs(it - currentTimeMs) <= tolerance }
        if (near != selectedBeat) {
            selectedBeat = near
            onBeatSelect?.invoke(near)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val centerX = width / 2f
        val centerY = height / 2f
        val scale = if (maxSampleAbsValue > 0) maxSampleAbsValue.toFloat() else Short.MAX_VALUE.toFloat()
        val barWidth = max(1f, TICK_MS / currentDensity - 1f)
        synchronized(peaks) {
            val firstTick = max(0, ((currentTimeMs - centerX * currentDensity) / TICK_MS).toInt())
            var tick = firstTick
            while (tick < peaks.size) {
                val x = centerX + ((tick * TICK_MS - currentTimeMs) / currentDensity).toFloat()
                if (x > width) break
                val h = (peaks[tick] / scale).coerceAtMost(1f) * centerY
                canvas.drawRect(x, centerY - h, x + barWidth, centerY + h, paint)
                tick++
            }
        }
        for (beat in beats) {
            val x = centerX + ((beat - currentTimeMs) / currentDensity).toFloat()
            if (x < 0 || x > width) continue
            canvas.drawCircle(x, height - beatPaint.strokeWidth - 6f, 6f, if (beat == selectedBeat) playheadPaint else beatPaint)
        }
        canvas.drawLine(centerX, 0f, centerX, height.toFloat(), playheadPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = event.x
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - lastTouchX
                lastTouchX = event.x
                val end = peaks.size * TICK_MS
                setCurrentTimeMs((currentTimeMs - dx * currentDensity).roundToLong().coerceIn(0, max(end, 0L)))
                onScroll?.invoke(documentX)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}

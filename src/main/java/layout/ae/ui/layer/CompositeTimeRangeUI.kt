/*
 * Gives a stack screen with two seekbars that set the start and end of a time range within the
 * composition, and passes each change to a TimeRange callback. The listeners keep the current
 * values clamped so that 0 ≤ start ≤ end ≤ duration. Each value updates its label, calls
 * setTimeRange and moves the workspace zoom to that time. A drag is wrapped in onBegin at its
 * start and notifyTimeRange at its end. A private notification key, watched through a weak
 * reference, lets outside changes call refreshTimes to reload both values from the callback, and
 * onDestroy stops that watch.
 */
package layout.ae.ui.layer

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import analytics.NotificationCenter
import app.layer.renderer.TimeRange
import app.util2.TimeFormats
import callbacks.EditorView
import com.elrirel.R
import layout.common.SeekBarWithAddAndMinus
import layout.maker.myseekbar.MySeekBar
import ui.viewstack.ViewStack
import java.lang.ref.WeakReference

class CompositeTimeRangeUI(context: Context, val workspace: EditorView, startTime: Double, endTime: Double, val onFrameChange: TimeRange) : FrameLayout(context), ViewStack.Screen {

    /**
     * These clamped values are what the rest of the screen uses; a seekbar may show an unclamped
     * position until its drag stops and it is snapped back.
     */
    var cur_start_time = startTime
    var cur_end_time = endTime
    /**
     * Plain identity key, used as the sender in notifyTimeRange and as the observed object, so
     * only notifications posted for this instance's key reach WorkspaceUiRef.
     */
    val notifyObject = Any()
    val start_time: TextView
    val end_time: TextView
    val start_seekbar: SeekBarWithAddAndMinus
    val end_seekbar: SeekBarWithAddAndMinus

    init {
        inflate(context, R.layout.composite_time_range, this)
        start_time = findViewById(R.id.start_time)
        end_time = findViewById(R.id.end_time)

        findViewById<ImageView>(R.id.hide_bt).setOnClickListener { workspace.settings.popUntil(this) }

        start_seekbar = findViewById(R.id.start_seekbar)
        end_seekbar = findViewById(R.id.end_seekbar)

        start_time.text = TimeFormats.formatHmsMillis(startTime.toLong())!!
        // Both bars run from 0 to the composition duration, stepping by one frame duration.
        start_seekbar.setMinAndMaxValue(0f, workspace.composition.getDuration().toFloat(), workspace.composition.getFrameDuration().toFloat())
        start_seekbar.setValue(startTime.toFloat())

        // Registers the weak wrapper instead of this screen; onDestroy ends the registration.
        NotificationCenter.observeObject(notifyObject, WorkspaceUiRef(this))

        start_seekbar.setOnSeekBarChangeListener(object : MySeekBar.MySeekBarListener {
            // Re-entry guard: a nested progress callback fired while the range or zoom is being
            // updated returns at once.
            private var updating = false
            override fun onStopTracking(progress: Float) {
                // Example: with end 4000, a drag to 5000 leaves cur_start_time at 4000, so the bar
                // is reset from 5000 to 4000.
                if (progress != cur_start_time.toFloat()) {
                    start_seekbar.setValue(cur_start_time.toFloat())
                }
                // Only the end of a drag calls notifyTimeRange; progress changes during the drag
                // use setTimeRange.
                onFrameChange.notifyTimeRange(notifyObject, cur_start_time, cur_end_time)
            }

            override fun onStartTracking() {
                onFrameChange.onBegin()
            }

            override fun onProgressChanged(rawProgress: Float) {
                if (updating) return
                updating = true
                var setprogress = rawProgress
                // Negative positions count as 0.
                if (setprogress < 0) setprogress = 0f
                try {
                    // the start time may not pass the end time
                    cur_start_time = (if (setprogress > cur_end_time)
                        cur_end_time.toFloat()
                    else
                        setprogress).toDouble()
                    start_time.text = TimeFormats.formatHmsMillis(cur_start_time.toLong())
                    onFrameChange.setTimeRange(cur_start_time, cur_end_time)

                    workspace.setZoom(cur_start_time)

                } finally {
                    updating = false
                }
            }
        })
        end_seekbar.setMinAndMaxValue(0f, workspace.composition.getDuration().toFloat(), workspace.composition.getFrameDuration().toFloat())
        end_seekbar.setValue(endTime.toFloat())
        end_time.text = TimeFormats.formatHmsMillis(endTime.toLong())

        end_seekbar.setOnSeekBarChangeListener(object : MySeekBar.MySeekBarListener {
            private var updating = false
            override fun onStopTracking(progress: Float) {
                // Snaps the bar back to the clamped end, for example from 12000 to 10000 when the
                // duration is 10000.
                if (progress.toDouble() != cur_end_time) {
                    end_seekbar.setValue(cur_end_time.toFloat())
                }
                onFrameChange.notifyTimeRange(notifyObject, cur_start_time, cur_end_time)
            }

            override fun onStartTracking() {
                onFrameChange.onBegin()
            }

            override fun onProgressChanged(rawProgress: Float) {
                if (updating) return
                updating = true
                var setprogress = rawProgress
                try {
                    // the end time stays between the start time and the composition duration
                    if (setprogress < cur_start_time) {
                        setprogress = cur_start_time.toFloat()
                    }
                    // Example: with duration 10000 and start 3000, a raw 12000 gives 10000 and a
                    // raw 2000 gives 3000.
                    cur_end_time = (if (setprogress > workspace.composition.getDuration())
                        workspace.composition.getDuration().toFloat()
                    else
                        setprogress).toDouble()
                    end_time.text = TimeFormats.formatHmsMillis(cur_end_time.toLong())
                    onFrameChange.setTimeRange(cur_start_time, cur_end_time)
                    workspace.setZoom(cur_end_time)
                } finally {
                    updating = false
                }
            }
        })
    }

    override fun getIdentifier(): Any? = null

    override fun getView(): View = this

    override fun getViewLayoutHeight(): Int = ViewGroup.LayoutParams.MATCH_PARENT

    /**
     * Popping this screen is never blocked.
     */
    override fun isReadyToPop(): Boolean = true

    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun onDestroy() {
        NotificationCenter.stopObservingObject(notifyObject)
    }

    override fun setActive(initAdd: Boolean) {

    }

    /**
     * Replaces the local values with the callback's range, then updates the labels and both bars.
     */
    fun refreshTimes() {
        cur_start_time = onFrameChange.getStartTime()
        cur_end_time = onFrameChange.getEndTime()
        start_time.text = TimeFormats.formatHmsMillis(cur_start_time.toLong())!!
        end_time.text = TimeFormats.formatHmsMillis(cur_end_time.toLong())!!
        start_seekbar.setValue(cur_start_time.toFloat())
        end_seekbar.setValue(cur_end_time.toFloat())
    }

    /**
     * Holds the screen weakly, so the registration does not keep it alive; once the screen is
     * collected, notifications do nothing.
     */
    class WorkspaceUiRef(ui: CompositeTimeRangeUI) : NotificationCenter.ObjectObserver {
        val uiRef = WeakReference(ui)
        override fun onObjectNotification(obj: Any?, para: Map<String, Any?>?) {
            val ui = uiRef.get()
            ui?.refreshTimes()
        }
    }

}

/*
 * Builds a panel for editing a cubic easing curve: a large DrawCubicView the user edits, a
 * vertical list of preset curves, and four hold-to-repeat buttons that nudge the selected control
 * point. Edits in the large view pass through an internal PathListener that forwards begin, change
 * and end to the external onPathListner and refreshes the x/y labels. Preset taps write points
 * into the large view and emit that same sequence themselves. Selection callbacks from the large
 * view enable or disable the nudge buttons and mark the matching handle button. Holding a nudge
 * button runs one shared Timer whose ticks hop to the UI thread; release, cancel or destroy stops
 * it.
 */
package layout.ae.ui.view

import android.content.Context
import android.graphics.PointF
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.async.HideListener
import app.recycler2.CommonViewHolder
import app.select.SpacingDecoration
import app.ui.binding.KeyframeSpeedUiBinding
import app.util2.AppUtils
import app.util2.ThreadPools
import callbacks.EditorView
import com.elrirel.R
import com.elrirel.utils.undos.ViewBaseImpl
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Keyframe easing and speed curve editor UI.
 *
 * Shows the cubic Bezier preview, predefined presets, and nudge buttons
 * for the selected control point.
 */
class KeyframeSpeedUI(
    context: Context,
    val workspace: EditorView,
    val prectr0: PointF?,
    val prectr1: PointF?
) : ViewBaseImpl(context) {

    /**
     * Takes the context from the workspace's activity, so inflation and the preset list use that
     * activity.
     */
    constructor(workspace: EditorView, prectr0: PointF?, prectr1: PointF?) : this(
        workspace.getActivity(),
        workspace,
        prectr0,
        prectr1
    )

    /**
     * Notified just before the workspace settings panel is hidden when the close button is
     * clicked.
     */
    var popAction: HideListener? = null
    /**
     * Receives begin, change and end from both curve edits and preset taps; when null, edits only
     * change this view.
     */
    var onPathListner: DrawCubicView.PathListener? = null

    lateinit var adapter: PresetAdapter
    /**
     * Holds at most one repeat timer; it is null while no nudge button is held.
     */
    var timer: Timer? = null
    /**
     * Inflated and attached to this view as a property initializer, so every binding exists before
     * the init block wires listeners.
     */
    val ff = KeyframeSpeedUiBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Passed directly to the preset adapter; entries are added in init before setupRecyclerView
     * creates that adapter.
     */
    var predefineditems: ArrayList<ControlPointPair> = ArrayList<ControlPointPair>()

    /**
     * Declared above init because property initializers and init blocks run in textual order;
     * placed below, it would still be unset when passed to setOnPathListner.
     */
    private val pathListener: DrawCubicView.PathListener = object : DrawCubicView.PathListener {
        override fun onBegin() {
            onPathListner?.onBegin()
        }

        override fun onEnd() {
            onPathListner?.onEnd()
        }

        // ctr1 and ctr2 are the two handles (the preset path sends its control points in these
        // positions between (0,0) and (1,1)), so only they feed the labels.
        override fun onChanged(ctr0: PointF, ctr1: PointF, ctr2: PointF, ctr3: PointF) {
            onPathListner?.onChanged(ctr0, ctr1, ctr2, ctr3)
            updateValueLabels(ctr1, ctr2)
        }
    }

    /**
     * Holds only the two inner control points of a curve; the end points are not stored.
     */
    class ControlPointPair(val control0: PointF, val control1: PointF)

    init {
        predefineditems.add(ControlPointPair(PointF(0.4509434f, 0.4509434f), PointF(0.5490566f, 0.5490566f)))
        predefineditems.add(ControlPointPair(PointF(0.25f, 0.1f), PointF(0.25f, 1f)))
        predefineditems.add(ControlPointPair(PointF(0.42f, 0f), PointF(1f, 1f)))
        predefineditems.add(ControlPointPair(PointF(0f, 0f), PointF(0.58f, 1f)))
        predefineditems.add(ControlPointPair(PointF(0.42f, 0f), PointF(0.58f, 1f)))

        // Nudge step applied on each timer tick while a button is held
        val value = AppUtils.getDensity().toInt() * 2

        ff.hideButton.setOnClickListener { v -> onCloseClick(v) }
        ff.xLeft.setOnTouchListener { v, event -> onDecrementATouch(value, v, event) }
        ff.xRight.setOnTouchListener { v, event -> onIncrementATouch(value, v, event) }
        ff.yLeft.setOnTouchListener { v, event -> onDecrementBTouch(value, v, event) }
        ff.yRight.setOnTouchListener { v, event -> onIncrementBTouch(value, v, event) }

        /**
         * Both points must be non-null to be applied; otherwise the large view keeps its own
         * initial points.
         */
        val startPoint = prectr0
        val endPoint = prectr1
        if (startPoint != null && endPoint != null) {
            ff.cubicView.setControlPoints(startPoint, endPoint)
        }

        /**
         * Must run after the presets are added, since the adapter reads predefineditems.
         */
        setupRecyclerView()

        ff.leftHandle.setOnClickListener { v -> onDefaultClick(v) }
        ff.rightHandle.setOnClickListener { v -> onSecondModeClick(v) }

        /**
         * Keeps the nudge buttons and the two handle buttons in step with whichever control point
         * the large view reports as selected.
         */
        ff.cubicView.setCtrListener(object : DrawCubicView.CtrListener {
            override fun onCtr0Selected() {
                setButtonsEnabled(true)
                ff.leftHandle.isSelected = true
                ff.rightHandle.isSelected = false
            }

            override fun onCtr1Selected() {
                setButtonsEnabled(true)
                ff.leftHandle.isSelected = false
                ff.rightHandle.isSelected = true
            }

            override fun onSelectionCleared() {
                setButtonsEnabled(false)
                ff.leftHandle.isSelected = false
                ff.rightHandle.isSelected = false
            }
        })

        ff.cubicView.setOnPathListner(pathListener)
    }

    private fun incrementPointA(value: Int) {
        ff.cubicView.nudgeX(value)
    }

    private fun decrementPointA(value: Int) {
        ff.cubicView.nudgeX(-value)
    }

    private fun decrementPointB(value: Int) {
        ff.cubicView.nudgeY(-value)
    }

    private fun incrementPointB(value: Int) {
        ff.cubicView.nudgeY(value)
    }

    private fun onCloseClick(view: View) {
        popAction?.onHide()
        workspace.settings.hide()
    }

    private fun onSecondModeClick(view: View) {
        ff.cubicView.selectCtr1AndInvalidate()
        setButtonsEnabled(true)
        ff.leftHandle.isSelected = false
        ff.rightHandle.isSelected = true
    }

    /**
     * Returns true for every event so this view keeps getting the gesture and sees its UP or
     * CANCEL; a MOVE in between is ignored and the timer keeps running.
     */
    private fun onDecrementATouch(value: Int, v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            setupTimer { decrementPointA(value) }
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            stopTimer()
        }
        return true
    }

    private fun onIncrementATouch(value: Int, v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            setupTimer { incrementPointA(value) }
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            stopTimer()
        }
        return true
    }

    private fun onDecrementBTouch(value: Int, v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            setupTimer { decrementPointB(value) }
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            stopTimer()
        }
        return true
    }

    private fun onIncrementBTouch(value: Int, v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            setupTimer { incrementPointB(value) }
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            stopTimer()
        }
        return true
    }

    /** Repeats [action] every 50 ms, replacing any running timer. */
    fun setupTimer(action: HideListener) {
        // Cancelling the old timer first keeps a second press from leaving two timers nudging at
        // once.
        if (timer != null) {
            timer!!.cancel()
        }
        timer = Timer(true)
        // First tick after 50 ms, then every 50 ms, so a one-second hold nudges about 20 times;
        // the daemon flag keeps this timer thread from holding the process open.
        timer!!.schedule(ActionTimerTask(action), 50, 50)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a timer that is still running if the view is destroyed during a press.
        stopTimer()
    }

    /**
     * Safe to call when no timer exists; it always leaves timer null.
     */
    fun stopTimer() {
        if (timer != null) {
            timer!!.cancel()
        }
        timer = null
    }

    private fun onDefaultClick(v: View) {
        ff.cubicView.selectCtr0AndInvalidate()
        setButtonsEnabled(true)
        ff.leftHandle.isSelected = true
        ff.rightHandle.isSelected = false
    }

    fun getCtr0(): PointF {
        return ff.cubicView.getCtr0()
    }

    fun getCtr1(): PointF {
        return ff.cubicView.getCtr1()
    }

    fun setCtrPoints(ctr0: PointF, ctr1: PointF) {
        ff.cubicView.setControlPoints(ctr0, ctr1)
    }

    /**
     * Formats with three decimals under an English locale so the separator is always a dot, e.g.
     * 0.4509434 shows as 0.451; the pair shown follows the active handle, and both labels are
     * blanked when none is active.
     */
    fun updateValueLabels(ctr0: PointF, ctr1: PointF) {
        if (ff.cubicView.isCtr0Active()) {
            ff.xValueLabel.text = String.format(Locale.ENGLISH, "%.3f", ctr0.x)
            ff.yValueLabel.text = String.format(Locale.ENGLISH, "%.3f", ctr0.y)
        } else if (ff.cubicView.isCtr1Active()) {
            ff.xValueLabel.text = String.format(Locale.ENGLISH, "%.3f", ctr1.x)
            ff.yValueLabel.text = String.format(Locale.ENGLISH, "%.3f", ctr1.y)
        } else {
            ff.xValueLabel.text = ""
            ff.yValueLabel.text = ""
        }
    }

    fun setButtonsEnabled(enabled: Boolean) {
        ff.xRight.isEnabled = enabled
        ff.yRight.isEnabled = enabled
        ff.xLeft.isEnabled = enabled
        ff.yLeft.isEnabled = enabled
    }

    /**
     * The item animator is cleared, so rebinding a preset row does not animate.
     */
    fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(workspace.getActivity(), RecyclerView.VERTICAL, false)
        ff.recyclerView.layoutManager = layoutManager
        adapter = PresetAdapter(workspace.getActivity())
        ff.recyclerView.adapter = adapter
        ff.recyclerView.itemAnimator = null
        ff.recyclerView.addItemDecoration(SpacingDecoration(0, AppUtils.scaleByDensity(10)))
    }

    inner class PresetAdapter(context: Context?) :
        com.zhy.adapter.recyclerview.CommonAdapter<ControlPointPair>(context, R.layout.cubic_path_item, predefineditems) {
        /**
         * Each row's small view is flagged isOnlyForShowPath and given the preset's points; the
         * whole row acts as its click target.
         */
        override fun convert(holder: CommonViewHolder, item: ControlPointPair, position: Int) {
            val cubic = holder.getView<View>(R.id.cubicview) as DrawCubicView
            cubic.isOnlyForShowPath = true
            cubic.setControlPoints(item.control0, item.control1)
            holder.getRootView().setOnClickListener { onPresetClick(item, it) }
        }

        /**
         * Emits a full begin, change, end sequence so listeners treat a preset tap like one
         * finished edit, with the end points given as (0,0) and (1,1).
         */
        private fun onPresetClick(item: ControlPointPair, v: View) {
            ff.cubicView.setControlPoints(item.control0, item.control1)
            onPathListner?.onBegin()
            onPathListner?.onChanged(PointF(0f, 0f), item.control0, item.control1, PointF(1f, 1f))
            onPathListner?.onEnd()
        }
    }

    /** Runs the action on the UI thread on each timer tick. */
    protected class ActionTimerTask(private val action: HideListener) : TimerTask() {
        /**
         * Runs on the timer's background thread, so the action is posted to the UI thread before
         * it touches any view.
         */
        override fun run() {
            ThreadPools.runOnUiThread { action.onHide() }
        }
    }
}

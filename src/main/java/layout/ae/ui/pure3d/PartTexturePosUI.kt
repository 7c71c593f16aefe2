/*
 * Builds a settings panel for a ModelPart's texture position, with four range sliders and two
 * rotation sliders split across two tabs, plus preset rotation buttons. Each slider is tied to one
 * ObservableProperty<Float> of the part: setupOne reads its current value, subscribes so later
 * changes refresh the label and slider, and installs a SeekBarListener that writes values while
 * dragging and records one SliderChangeAction per drag. The preset and apply buttons build
 * UserAction objects and add them to workspace.redoManager. Each action snapshots the old values
 * in its constructor, so it must be built before the part is changed.
 */
package layout.ae.ui.pure3d

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.ui.binding.PartTexturePosBinding
import callbacks.EditorView
import com.airbnb.lottie.model.SubscriptionHandle
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.model.layer.ModelPart
import com.elrirel.R
import com.elrirel.utils.undos.ViewBaseImpl
import layout.common.SeekBarWithAddAndMinus
import layout.maker.myseekbar.MySeekBar

/**
 * Part texture position ui
 */
class PartTexturePosUI(context: Context, val part: ModelPart, val workspace: EditorView) :
    ViewBaseImpl(context) {
    /**
     * Inflated and attached to this view as a property initializer, which runs before the init
     * block below, so bindListeners can use the binding.
     */
    val ff = PartTexturePosBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        bindListeners()
    }

    fun bindListeners() {
        ff.text214.setOnClickListener { applyRangeClick(it) }
        ff.text211.setOnClickListener { onCenterPointClick(it) }
        ff.hideButton.setOnClickListener { onDoneClick(it) }

        // Set slider default value
        setupOne(ff.textView191, ff.seekBarWithAddAndMinus, part.v0())
        setupOne(ff.textView204, ff.seekBarWithAddAndMinus1, part.e0())
        setupOne(ff.textView207, ff.seekBarWithAddAndMinus2, part.k0())
        setupOne(ff.textView209, ff.seekBarWithAddAndMinus3, part.q0())
        setupOne(ff.textView215, ff.rotateseekbar, part.A0(), -360f, 360f)
        setupOne(ff.textView217, ff.xrotateseekbar, part.z0(), -360f, 360f)
        ff.text219.setOnClickListener { onSelectFirstTab(it) }
        ff.text220.setOnClickListener { onSelectSecondTab(it) }
        // Runs the first tab handler so the panel opens with the range group visible and text219
        // selected, the state isRangeTabSelected reads.
        ff.text219.callOnClick()

        ff.text196.setOnClickListener { resetRotation(it) }
        ff.text197.setOnClickListener { rotateYHalfTurn(it) }
        ff.text198.setOnClickListener { rotateYNegative90(it) }
        ff.text199.setOnClickListener { rotateYPositive90(it) }
        ff.text200.setOnClickListener { rotateXNegative90(it) }
        ff.text201.setOnClickListener { rotateXPositive90(it) }
    }

    /**
     * Gives the handle from the subscription made in setupOne back to the property's b; it is
     * called only from the pop callback.
     */
    private fun applyKeyframe(objdep: ObservableProperty<Float>, handle: SubscriptionHandle) {
        objdep.b(handle)
    }


    /**
     * Select zone range
     *
     */
    private fun onSelectFirstTab(view: View) {
        ff.text219.setSelected(true)
        ff.text220.setSelected(false)

        ff.rangeGroup.visibility = View.VISIBLE
        ff.rotationGroup.visibility = View.GONE
    }

    private fun onSelectSecondTab(view: View) {
        ff.text219.setSelected(false)
        ff.text220.setSelected(true)
        ff.rangeGroup.visibility = View.GONE
        ff.rotationGroup.visibility = View.VISIBLE
    }

    /**
     * Sets both angles to 0; perform applies the change now and the action is then recorded, with
     * the previous angles already captured by its constructor.
     */
    private fun resetRotation(view: View) {
        val action = RotateAction(part, 0f, 0f)
        action.perform()
        workspace.redoManager.add(action)
    }

    private fun rotateYHalfTurn(view: View) {
        // The constructor takes X before Y, so this sets X to 0 and Y to 180; every preset writes
        // both axes, so a Y preset also resets X.
        val action = RotateAction(part, 0f, 180f)
        action.perform()
        workspace.redoManager.add(action)
    }

    private fun rotateYNegative90(view: View) {
        val action = RotateAction(part, 0f, -90f)
        action.perform()
        workspace.redoManager.add(action)
    }

    private fun rotateYPositive90(view: View) {
        val action = RotateAction(part, 0f, 90f)
        action.perform()
        workspace.redoManager.add(action)
    }

    /**
     * X becomes -90 and Y is reset to 0.
     */
    private fun rotateXNegative90(view: View) {
        val action = RotateAction(part, -90f, 0f)
        action.perform()
        workspace.redoManager.add(action)
    }

    private fun rotateXPositive90(view: View) {
        val action = RotateAction(part, 90f, 0f)
        action.perform()
        workspace.redoManager.add(action)
    }

    /**
     * Decides which property group applyRangeSettings writes and RangeChangeAction restores.
     */
    fun isRangeTabSelected() = ff.text219.isSelected

    fun openCenterPointAdjust() {
        val ui = PartCenterPointAdjustUI(context, part, workspace)
        workspace.settings.showPanel(ui)
    }

    fun applyRangeSettings() {
        var top = 45f
        var bottom = -45f
        var left = -45f
        var right = 45f
        var yRotate = 0f
        var xRotate = 0f
        // Built before the writes below so its secondary constructor snapshots the old values; it
        // is only recorded, not performed, because this branch writes the same constants that its
        // perform writes.
        val action = PartTexturePosUI.RangeChangeAction(part, isRangeTabSelected())
        if (isRangeTabSelected()) {
            // Set range properties
            part.v0().A(top)
            part.e0().A(bottom)
            part.k0().A(left)
            part.q0().A(right)
        } else {
            // Set rotate properties
            part.A0().A(yRotate)
            part.z0().A(xRotate)
        }
        workspace.redoManager.add(action)
    }

    fun setupOne(
        tv: TextView,
        seekbar: SeekBarWithAddAndMinus,
        objdep: ObservableProperty<Float>,
        min: Float = -180f,
        max: Float = 180f,
        step: Float = .1f
    ) {
        // The current value seeds the label and slider; a null value makes the !! throw a
        // NullPointerException.
        val value = objdep.w()!!.toFloat()
        // The callback receives a frame and a value and keeps the label and slider in step with
        // the property after this setup.
        val handle = objdep.a { absoluteFrame, value ->
            tv.text = String.format("%.1f%s", value, context.getString(R.string.degree))
            seekbar.value = value!!
        }
        // The subscription handle is passed back to the property only when the panel is popped.
        addOnpopCallback {
            applyKeyframe(objdep, handle)
        }
        // For example, a value of 12.34 is shown as "12.3" followed by the degree string.
        tv.text = String.format("%.1f%s", value, context.getString(R.string.degree))
        // Defaults give a range of -180 to 180 with a 0.1 step; the two rotation sliders pass -360
        // to 360.
        seekbar.setMinAndMaxValue(min, max, step)
        seekbar.value = value
        seekbar.setOnSeekBarChangeListener(
            PartTexturePosUI.SeekBarListener(objdep, tv, this@PartTexturePosUI)
        )
    }

    private fun onCenterPointClick(view: View) {
        openCenterPointAdjust()
    }

    private fun onDoneClick(view: View) {
        workspace.settings.pop()
    }

    private fun applyRangeClick(view: View) {
        applyRangeSettings()
    }


    /**
     * Calls a1 with true on every activation, but calls c1 with true only when initAdd is set;
     * onDestroy later calls c1 with false.
     */
    override fun setActive(initAdd: Boolean) {
        part.a1(true)
        if (initAdd) {
            part.c1(true)
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        part.c1(false)
    }

    class SeekBarListener(
        private val objdep: ObservableProperty<Float>,
        private val tv: TextView,
        private val ui: PartTexturePosUI
    ) : MySeekBar.MySeekBarListener {
        /**
         * Holds the property value read when a drag starts; it is the undo target for that drag.
         */
        private var lastProgress = 0f
        /**
         * Records one action per drag, from the value at the start to the final progress. The
         * property already holds the final progress from onProgressChanged, so the action is only
         * added, not performed.
         */
        override fun onStopTracking(progress: Float) {
            val action = SliderChangeAction(lastProgress, progress, objdep)
            ui.workspace.redoManager.add(action)
            objdep.v(true)
        }

        override fun onStartTracking() {
            // Calls v with false here and with true in onStopTracking, so the two calls bracket
            // each drag.
            objdep.v(false)
            lastProgress = objdep.w()!!.toFloat()
        }

        override fun onProgressChanged(progress: Float) {
            // Every intermediate progress is written to the property at once, and the label is
            // reformatted to one decimal.
            objdep.A(progress)
            tv.text = String.format("%.1f%s", progress, ui.context.getString(R.string.degree))
        }
    }

    class SliderChangeAction(
        private val old: Float,
        private val cur: Float,
        private val objdep: ObservableProperty<Float>
    ) : com.elrirel.utils.UserAction() {

        /**
         * Redo writes the final value; undo writes the value captured at drag start.
         */
        override fun perform() {
            objdep.A(cur)
        }

        override fun undo() {
            objdep.A(old)
        }
    }

    class RangeChangeAction(
        private val oldTop: Float,
        private val oldBottom: Float,
        private val oldLeft: Float,
        private val oldRight: Float,
        private val oldYRotate: Float,
        private val oldXRotate: Float,
        private val part: ModelPart,
        private val isRangeShow: Boolean
    ) : com.elrirel.utils.UserAction() {

        /**
         * Snapshots the six current values in order (top v0, bottom e0, left k0, right q0, Y
         * rotation A0, X rotation z0). It throws if any of them is null, and it must run before
         * the part is changed.
         */
        constructor(part: ModelPart, isRangeShow: Boolean) : this(
            part.v0().w()!!, part.e0().w()!!, part.k0().w()!!,
            part.q0().w()!!, part.A0().w()!!, part.z0().w()!!, part, isRangeShow
        )

        /**
         * Writes only the group chosen by isRangeShow, using the same constants as
         * applyRangeSettings.
         */
        override fun perform() {
            if (isRangeShow) {
                // Set range properties
                part.v0().A(45f)
                part.e0().A(-45f)
                part.k0().A(-45f)
                part.q0().A(45f)
            } else {
                // Set rotate properties
                part.A0().A(0f)
                part.z0().A(0f)
            }
        }

        override fun undo() {
            // Restores only the group that perform changed, leaving the other group untouched.
            if (isRangeShow) {
                // restore range properties
                part.v0().A(oldTop)
                part.e0().A(oldBottom)
                part.k0().A(oldLeft)
                part.q0().A(oldRight)
            } else {
                // restore rotate properties
                part.A0().A(oldYRotate)
                part.z0().A(oldXRotate)
            }
        }
    }

    class RotateAction(
        private val part: ModelPart,
        private val newXRotate: Float,
        private val newYRotate: Float
    ) : com.elrirel.utils.UserAction() {
        /**
         * Captured at construction, before perform runs, so undo returns the angles held before
         * this preset.
         */
        private val previousXRotate = part.z0().w()
        private val previousYRotate = part.A0().w()
        override fun perform() {
            part.z0().A(newXRotate)
            part.A0().A(newYRotate)
        }

        override fun undo() {
            part.z0().A(previousXRotate)
            part.A0().A(previousYRotate)
        }

    }

}

/*
 * Builds and reuses a gradient editor screen for a track whose values are GradientColor objects,
 * written without conversion. Func1 stores the time and the track's gradient there, then resets
 * the existing editor or creates one and attaches its listeners once. Seek-bar changes write the
 * edited gradient straight into the track at that time. Confirm records one undo step from the
 * starting gradient, and cancel writes that starting gradient back. While the editor is attached,
 * track changes reach it through refreshColor. Unlike the float-array variant, there is no
 * fallback: defaultColor is only handed to the editor.
 */
package app.calsario

import android.view.View
import app.animation.animatable.AnimatableValue
import app.animation.animatable.BaseAnimatableValue
import app.async.Predicate
import interpolation.Interpolators
import callbacks.EditorView
import com.airbnb.lottie.model.content.GradientColor
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.value.Keyframe
import layout.ae.ui.animationassistlayout.EditGradientLayoutNew
import layout.ae.ui.view.GradientRangeSeekBar
import ui.viewstack.ViewStack.Screen

class GradientColorFunction(
    val workspace: EditorView,
    val valueSource: BaseAnimatableValue<GradientColor, GradientColor>,
    private val defaultColor: GradientColor,
): Predicate<Screen, Double> {
    /**
     * All reads and writes use this time, set by the most recent Func1 call.
     */
    var currentTime = 0.0
        private set
    private var editLayout: EditGradientLayoutNew? = null
    /**
     * Starting gradient for the current editing session, kept unchanged by live edits so cancel
     * and confirm can refer to it.
     */
    var currentColor: GradientColor? = null
        private set

    /**
     * Set while a live edit writes the track or a refresh resets the editor. The seek bar reports
     * its colours back when reset, and the track tells the listener of each write, so without it
     * the two would call each other without end.
     */
    private var syncing = false

    /**
     * Any change to the track, of whatever kind, just reloads the editor at currentTime.
     */
    private val valueListener = object : AnimatableValue.AnimatableListener<GradientColor> {
        override fun onAddKeyframe(value: Keyframe<GradientColor>) {
            refreshColor()
        }

        override fun onOtherKeyframeChanges() {
            refreshColor()
        }

        override fun onRemoveKeyframe(value: Keyframe<GradientColor>) {
            refreshColor()
        }

        override fun onAnimatableChange(animated: Boolean) {
            refreshColor()
        }
    }

    /**
     * Throws when t is null. A second call reuses the layout and only resets its colours, so
     * listeners are never attached twice.
     */
    override fun Func1(t: Double?): Screen {
        currentTime = t!!
        currentColor = computeColor()
        val editLayout = editLayout
        if (editLayout != null) {
            editLayout.setmFirstGradientColor(currentColor!!, defaultColor)
            return this.editLayout!!
        }
        this.editLayout = EditGradientLayoutNew(workspace.activity, currentColor!!, defaultColor)
        // The track is followed only while the editor is shown.
        this.editLayout!!.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                valueSource.listeners.add(valueListener)
            }

            override fun onViewDetachedFromWindow(v: View) {
                valueSource.listeners.remove(valueListener)
            }
        })
        this.editLayout!!.setColorChangeListener(object: GradientRangeSeekBar.ChangeListener {
            override fun onEnd() {
            }

            // Each reported change becomes a keyframe write at currentTime; the flag is cleared in
            // finally so a failed write cannot block all later edits.
            override fun onColorsChanged(colorArray: IntArray, colorPosition: FloatArray) {
                if (syncing) {
                    return
                }
                val gradientColor = GradientColor(colorPosition, colorArray)
                syncing = true
                try {
                    valueSource.setOrAddValueAt(
                        gradientColor,
                        currentTime,
                        Interpolators.defaultInterpolator,
                        Layer.g0 as Layer.IKeyframeCreator<GradientColor>
                    )
                } finally {
                    syncing = false
                }
            }

            override fun onBegin() {
            }
        })

        this.editLayout!!.setOnClickBtListener(object : EditGradientLayoutNew.GradientEditListener {

            // Because the track already holds the live edits, cancelling has to write the starting
            // gradient back over them.
            override fun onCancel() {
                workspace.settings.pop()
                valueSource.setOrAddValueAt(
                    currentColor,
                    currentTime,
                    Interpolators.defaultInterpolator,
                    Layer.g0 as Layer.IKeyframeCreator<GradientColor>
                )
            }

            // Only the undo step is recorded, since the track already has the confirmed value;
            // equal gradients leave the history untouched.
            override fun onConfirm(colorArray: IntArray?, colorPosition: FloatArray?) {
                workspace.settings.pop()
                val gradientColor = GradientColor(colorPosition, colorArray)
                if (gradientColor != currentColor) {
                    workspace.undoManager.add(
                        KeyframeAction(valueSource, currentTime, currentColor, gradientColor)
                    )
                }
            }

        })
        return this.editLayout!!
    }

    /**
     * Returns the track's value at currentTime as it is, with no default substituted.
     */
    fun computeColor(): GradientColor {
        val color = valueSource.getValueAtTime(currentTime)
        return color
    }

    /**
     * Skipped while a live edit is writing, so the write's own notification does not reset the
     * seek bar; a no-op before the editor exists.
     */
    fun refreshColor() {
        if (syncing) {
            return
        }
        val color = computeColor()
        syncing = true
        try {
            editLayout?.setmFirstGradientColor(color, defaultColor)
        } finally {
            syncing = false
        }
    }
}

/*
 * Builds and reuses a gradient editor screen for a track that stores gradients as float arrays.
 * Func1 records the time, reads the track there and either resets the existing editor or creates
 * one, wiring its listeners once on creation. Each seek-bar change writes the whole gradient into
 * the track at that time, so the track is already up to date when the user leaves: confirm pops
 * the screen and records an undo step, and cancel pops it and writes the starting gradient back.
 * While the editor is attached, track changes flow back into it through refreshColor.
 */
package app.calsario

import android.view.View
import app.animation.animatable.AnimatableValue
import app.animation.animatable.BaseAnimatableValue
import app.async.Predicate
import interpolation.Interpolators
import callbacks.EditorView
import com.airbnb.lottie.manager.UnityValueObject
import com.airbnb.lottie.model.content.GradientColor
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.value.Keyframe
import layout.ae.ui.animationassistlayout.EditGradientLayoutNew
import layout.ae.ui.view.GradientRangeSeekBar
import ui.viewstack.ViewStack.Screen

class ColorArrayGradientFunction(
    val workspace: EditorView,
    val valueSource: BaseAnimatableValue<FloatArray, FloatArray>,
    private val defaultColor: GradientColor,
) : Predicate<Screen, Double> {
    /**
     * Time of the last Func1 call; every read and write goes to this one time, so the editor works
     * on a single keyframe position.
     */
    var currentTime = 0.0
        private set
    private var editLayout: EditGradientLayoutNew? = null
    /**
     * Gradient read when the screen was last opened; live edits never update it, so cancel can
     * restore it and confirm can compare against it.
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
     * Every kind of track change, whether a keyframe is added, removed or otherwise changed or
     * animation is toggled, is handled the same way: the editor is reloaded from the track at
     * currentTime.
     */
    private val valueListener = object : AnimatableValue.AnimatableListener<FloatArray> {
        override fun onAddKeyframe(value: Keyframe<FloatArray>) {
            refreshColor()
        }

        override fun onOtherKeyframeChanges() {
            refreshColor()
        }

        override fun onRemoveKeyframe(value: Keyframe<FloatArray>) {
            refreshColor()
        }

        override fun onAnimatableChange(animated: Boolean) {
            refreshColor()
        }
    }

    /**
     * A null t throws here. Reopening reuses the same layout and only resets its colours, so the
     * listeners below are attached exactly once per instance.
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
        this.editLayout!!.setColorChangeListener(object : GradientRangeSeekBar.ChangeListener {
            override fun onEnd() {
            }

            // Runs for every change from the seek bar, not only at the end of a drag, converting
            // the gradient to a float array before writing it at currentTime; the finally block
            // clears the flag even if the write throws, so later edits are not silently dropped.
            override fun onColorsChanged(colorArray: IntArray, colorPosition: FloatArray) {
                if (syncing) {
                    return
                }
                val gradientColor = GradientColor(colorPosition, colorArray)
                syncing = true
                try {
                    valueSource.setOrAddValueAt(
                        UnityValueObject.toFloatArray(gradientColor),
                        currentTime,
                        Interpolators.defaultInterpolator,
                        Layer.g0 as Layer.IKeyframeCreator<FloatArray>
                    )
                } finally {
                    syncing = false
                }
            }

            override fun onBegin() {
            }
        })

        this.editLayout!!.setOnClickBtListener(object : EditGradientLayoutNew.GradientEditListener {

            // Live edits have already written the track, so cancelling must write the starting
            // gradient back at the same time to undo them.
            override fun onCancel() {
                workspace.settings.pop()
                valueSource.setOrAddValueAt(
                    UnityValueObject.toFloatArray(currentColor!!),
                    currentTime,
                    Interpolators.defaultInterpolator,
                    Layer.g0 as Layer.IKeyframeCreator<FloatArray>
                )
            }

            // No write is needed here because live edits already put the new gradient in the
            // track; only a KeyframeAction from the starting to the confirmed gradient is added,
            // and nothing is added when the two are equal.
            override fun onConfirm(colorArray: IntArray?, colorPosition: FloatArray?) {
                workspace.settings.pop()
                val gradientColor = GradientColor(colorPosition, colorArray)
                if (gradientColor != currentColor) {
                    workspace.undoManager.add(
                        KeyframeAction(valueSource, currentTime,
                            UnityValueObject.toFloatArray(currentColor!!),
                            UnityValueObject.toFloatArray(gradientColor))
                    )
                }
            }

        })
        return this.editLayout!!
    }

    /**
     * When the track value cannot be turned into a GradientColor, the result is null and
     * defaultColor is used, so callers get a non-null gradient.
     */
    fun computeColor(): GradientColor {
        return UnityValueObject.toGradientColor(valueSource.getValueAtTime(currentTime)) ?: defaultColor
    }

    /**
     * Returns early during a live edit so the track's own notification does not reset the seek bar
     * mid-drag; does nothing before the editor has been built.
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

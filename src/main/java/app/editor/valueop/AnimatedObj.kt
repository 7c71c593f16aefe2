package app.editor.valueop

import app.animation.animatable.BaseAnimatableValue
import app.async.Predicate
import app.async.Supplier2
import app.calsario.KeyframeAction
import com.airbnb.lottie.model.ObservableProperty
import com.elrirel.utils.undos.MyUndoManager

/**
 * The value of an animatable at the layer's current time, as an observable property for the value
 * editors. Writes go to a keyframe at that time when the value is animated, else to its single
 * value. begin and end bracket one edit (a slider drag): end records a single undo step from the
 * value at begin to the last value written.
 */
class AnimatedObj<K, V>(val baseValue: BaseAnimatableValue<K, V>, val undoManager: MyUndoManager) :
    ObservableProperty<K>(Predicate { v -> writeAt(baseValue, v) }, Supplier2 { readAt(baseValue) }) {

    private var editTime = 0.0
    private var valueAtBegin: K? = null
    private var editing = false

    var value: K?
        get() = w()
        set(v) {
            if (v != null) {
                A(v)
            }
        }

    fun begin() {
        editing = true
        editTime = currentTime(baseValue)
        valueAtBegin = readAt(baseValue)
    }

    fun end() {
        if (!editing) {
            return
        }
        editing = false
        val newValue = readAt(baseValue) ?: return
        if (newValue != valueAtBegin) {
            undoManager.add(KeyframeAction(baseValue, editTime, valueAtBegin, newValue))
        }
    }

    companion object {
        private fun <K> currentTime(obj: BaseAnimatableValue<K, *>): Double = obj.composition.getCurrentTime()

        private fun <K> readAt(obj: BaseAnimatableValue<K, *>): K = obj.getValueAtTime(currentTime(obj))

        /** Writes the way KeyframeAction.perform does, at the current time. */
        private fun <K, V> writeAt(obj: BaseAnimatableValue<K, V>, v: K): K {
            KeyframeAction(obj, currentTime(obj), null, v).perform()
            return v
        }
    }
}

/*
 * Opens a one-slider editor for an integer track at a given time. createEditView reads the track
 * there and describes a single ValueItem whose value, range, step and default are all passed as
 * floats. The editor reads and writes through valueCallback, which wraps the integer in a
 * one-element float array, and through valueMapper, which converts the same way using
 * IntValueConverter. Values coming back are truncated toward zero by toInt, so 2.9 becomes 2 and
 * -2.9 becomes -2.
 */
package app.calsario

import app.animation.animatable.BaseAnimatableValue
import app.async.Predicate
import app.convert.TwoWayConverter
import app.editor.valueop.AnimatedObj
import app.picker.ValueItem
import app.ui.ValueEditor
import app.util2.ListUtils
import callbacks.EditorView
import com.airbnb.lottie.model.ConvertedProperty
import layout.common.valueedit.EditValueView
import ui.viewstack.ViewStack.Screen

open class IntValueFunction(
    private val workspace: EditorView,
    private val valueSource: BaseAnimatableValue<Int, Int>,
    private val title: String,
    private val maxValue: Int,
    private val minValue: Int,
    private val step: Int,
    private val defaultValue: Int,
    private val p1_name: String,
    private val p1_unit: String = "") : Predicate<Any, Any> {
    private var currentTime = 0.0
    /**
     * Edits go through AnimatedObj with the redo manager, so begin and end group a drag
     * into one history step.
     */
    var valueHolder = AnimatedObj(valueSource, workspace.redoManager)
        private set
    private var valueMapper = ConvertedProperty<FloatArray, Int>(valueHolder, IntValueConverter())
    private val valueCallback = object: ValueEditor<FloatArray> {
        override fun getValue(): FloatArray {
            // Throws if the holder has no value.
            return floatArrayOf(valueHolder.value!!.toFloat())
        }

        override fun setValue(v: FloatArray) {
            valueHolder.value = v[0].toInt()
        }

        override fun onBegin() {
            valueHolder.begin()
        }

        override fun end() {
            valueHolder.end()
        }

    }

    /**
     * Any argument that is not a Double throws a ClassCastException.
     */
    override fun Func1(o1: Any): Any {
        return createEditView(o1 as Double)
    }

    /**
     * The constructor takes maxValue before minValue, but ValueItem receives them as min then max.
     */
    open fun createEditView(t: Double): Screen {
        currentTime = t
        val currentValue = valueSource.getValueAtTime(currentTime)
        return EditValueView(workspace, title, ListUtils.asList(ValueItem(p1_name,
            currentValue.toFloat(), minValue.toFloat(), maxValue.toFloat(), step.toFloat(),
            defaultValue.toFloat(), p1_unit)), valueCallback, valueMapper)
    }

    /**
     * Null passes through unchanged in both directions; convert reads only the first element, so
     * an empty array throws.
     */
    class IntValueConverter: TwoWayConverter<FloatArray, Int> {
        override fun convert(t: FloatArray?): Int? {
            if (t == null) return null
            return t[0].toInt()
        }

        override fun reverse(t: Int?): FloatArray? {
            if (t == null) return null
            return floatArrayOf(t.toFloat())
        }

    }
}

/*
 * Edits a fixed-length float vector held in an ObservableProperty, with a label, range, step and
 * default for each field. Optional real2Display and display2Real converters map stored values to
 * the units shown in the editor and back, and limits are converted the same way. Both bindings
 * record obj.w() in onBegin and, in end, add a PropertyChangeAction to the redo manager only if
 * the contents changed, so onBegin must come first. openEditor builds one ValueItem per field and
 * pushes an EditValueView onto workspace.settings.
 */
package app.editor.valueop

import android.content.Context
import app.async.Predicate
import app.picker.ValueItem
import app.ui.PropertyChangeAction
import app.ui.ValueEditor
import callbacks.EditorView
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.persist.AEVariable
import app.callback.ActionCallback
import layout.common.valueedit.EditValueView

class FloatArrayValueOp(
    workspace: EditorView,
    private val fieldCount: Int,
    private val obj: ObservableProperty<FloatArray>,
    override val editTitle: Int,
    private val labelPerField: IntArray,
    private val minValuePerField: FloatArray,
    private val maxValuePerField: FloatArray,
    private val stepPerField: FloatArray,
    private val defaults: FloatArray,
    override val notifyView: ValueEditCallback?,
    private val formatHandler: Predicate<String, FloatArray>? = null,
    private val formatNotifyHandler: Predicate<String, FloatArray>? = null,
    private val real2Display: Predicate<FloatArray, FloatArray>? = null,
    private val display2Real: Predicate<FloatArray, FloatArray>? = null
) :
    BaseValueOp(workspace) {
    private var fieldNames: kotlin.Array<String?>? = null


    /**
     * Each per-field array must hold exactly fieldCount entries; for example, fieldCount 3 with
     * two label ids fails construction here.
     */
    init {
        if (fieldCount != labelPerField.size) {
            throw java.lang.IllegalStateException("labe is not equal field")
        }
        if (fieldCount != minValuePerField.size) {
            throw java.lang.IllegalStateException("minValuePerField is not equal field")
        }
        if (fieldCount != maxValuePerField.size) {
            throw java.lang.IllegalStateException("maxValuePerField is not equal field")
        }
        if (fieldCount != stepPerField.size) {
            throw java.lang.IllegalStateException("stepPerField is not equal field")
        }
    }

    override fun clear() {
        // vector values are never cleared
    }

    /**
     * The cast is unchecked, so callers must request FloatArray or fail where the value is used.
     */
    override fun <T> getValueObserver(): ObservableProperty<T> {
        return obj as ObservableProperty<T>
    }

    override fun formatValue(cur: AEVariable): String {
        // Without a formatHandler the base formatting applies; with one, the handler gets the
        // contents of cur as a FloatArray, without the display conversion.
        val h = formatHandler ?: return super.formatValue(cur)
        return h.Func1(cur.toType<FloatArray>())
    }

    override val valueBinding: ValueEditor<AEVariable> = object : ValueEditor<AEVariable> {
        var previous: FloatArray? = null
        override fun end() {
            val current = obj.w()
            // The comparison is element-wise and treats two nulls as equal, so an edit that ends
            // on its starting values adds no undo step.
            if (!current.contentEquals(previous)) {
                workspace.getRedoManager()
                    .add(PropertyChangeAction(previous, current, obj))
            }
        }

        override fun getValue(): AEVariable {
            return AEVariable(toDisplayValues(obj.w()!!))
        }

        // setValue runs the array through toRealValues, mirroring the display conversion done in
        // getValue.
        override fun setValue(value: AEVariable) {
            obj.A(toRealValues(value.toType<FloatArray>()))
        }

        override fun onBegin() {
            previous = obj.w()
        }
    }

    override fun formatLabel(cur: AEVariable): String {
        val h = formatNotifyHandler ?: return super.formatLabel(cur)
        return h.Func1(cur.toType<FloatArray>())
    }

    override fun openEditor(
        context: Context,
        cur: AEVariable,
        onFinsh: ActionCallback<AEVariable>
    ) {
        ArrayList<ValueItem>().apply {
            // Field values come from the property itself rather than from cur, converted to
            // display units.
            val displayValues = toDisplayValues(obj.w()!!)!!
            for (index in 0 until fieldCount) {
                val name = fieldNames?.get(index) ?: ""
                // Limits, step and default are each passed through toDisplayValue so they match
                // the field's display units; if real2Display doubles values, a real max of 1
                // appears as 2.
                this.add(ValueItem(context.getString(labelPerField[index]), displayValues[index],
                    toDisplayValue(minValuePerField[index]),
                    toDisplayValue(maxValuePerField[index]),
                    toDisplayValue(stepPerField[index]),
                    toDisplayValue(defaults[index]),
                    name))
            }
        }.let {

            // This binding follows the same undo rule as valueBinding, but works on a plain
            // FloatArray as EditValueView needs.
            val binding: ValueEditor<FloatArray> = object : ValueEditor<FloatArray> {
                var previous: FloatArray? = null
                override fun end() {
                    val current = obj.w()
                    if (!current.contentEquals(previous)) {
                        workspace.redoManager
                            .add(PropertyChangeAction(previous, obj))
                    }
                }

                override fun getValue(): kotlin.FloatArray {
                    return toDisplayValues(obj.w()!!)!!
                }

                override fun setValue(value: kotlin.FloatArray) {
                    obj.A(toRealValues(value))
                }

                override fun onBegin() {
                    previous = obj.w()
                }
            }
            val view = EditValueView(
                workspace,
                editTitle,
                it,
                binding,
                getValueObserver<FloatArray>()
            )
            workspace.settings.push(view)
        }

    }

    /**
     * Limits are reported in display units, and a partialIndex outside 0 until fieldCount throws
     * from the array access.
     */
    override fun getMaxValue(partialIndex: Int): Float {
        return toDisplayValue(maxValuePerField[partialIndex])
    }

    override fun getMinValue(partialIndex: Int): Float {
        return toDisplayValue(minValuePerField[partialIndex])
    }

    override fun getStep(partialIndex: Int): Float {
        return toDisplayValue(stepPerField[partialIndex])
    }


    /**
     * Falls back to the input when there is no display2Real converter or the converter returns
     * null.
     */
    fun toRealValues(v: FloatArray?): FloatArray? {
        val v0 = display2Real?.Func1(v)
        return if (v0 != null) {
            v0
        } else {
            v
        }
    }

    val valueObserverProperty: ObservableProperty<FloatArray>
        get() = obj

    /**
     * Wraps one value in a one-element array, converts it and takes element 0; unlike
     * toDisplayValues, a null converter result throws here instead of falling back.
     */
    fun toDisplayValue(v: Float): Float {
        val real2Display = real2Display
        return if (real2Display != null) {
            return real2Display.Func1(floatArrayOf(v))!![0]
        } else {
            v
        }
    }

    /**
     * Returns the input when real2Display is missing or yields null.
     */
    fun toDisplayValues(v: FloatArray?): FloatArray? {
        val real2Display = real2Display
        return if (real2Display != null) {
            real2Display.Func1(v) ?: v
        } else {
            v
        }
    }
}

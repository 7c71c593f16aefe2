/*
 * Edits a property holding a Pair of two T values by mapping each member to a float and back
 * through transform, so the editor and AEVariable both carry a two-element FloatArray. toVariable
 * and toValuePair perform this conversion and assume the array has at least two elements.
 * valueBinding and the openEditor binding record obj.w() in onBegin and, in end, add a
 * PropertyChangeAction only when the Pair differs. Limits, step and defaults are plain floats that
 * reach the editor without passing through transform.
 */
package app.editor.valueop

import android.content.Context
import android.util.Pair
import app.async.Predicate
import app.convert.FloatConverter
import app.picker.ValueItem
import app.ui.PropertyChangeAction
import app.ui.ValueEditor
import callbacks.EditorView
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.persist.AEVariable
import app.callback.ActionCallback
import layout.common.valueedit.EditValueView

open class PairValueOp<T>(
    workspace: EditorView,
    val obj: ObservableProperty<Pair<T, T>>,
    override val editTitle: Int,
    private val labels: Pair<String, String>,
    private val minValue: Pair<Float, Float>,
    private val maxValue: Pair<Float, Float>,
    private val step: Pair<Float, Float>,
    private val defaults: Pair<Float, Float>,
    val transform: FloatConverter<T>,
    override val notifyView: ValueEditCallback,
    private val formatHandler: Predicate<String, Pair<T, T>>? = null,
    private val formatNotifyHandler: Predicate<String, Pair<T, T>>? = null
) :
    BaseValueOp(workspace) {

    /**
     * The cast is unchecked, so callers must request a Pair of T.
     */
    override fun <T> getValueObserver(): ObservableProperty<T> {
        return obj as ObservableProperty<T>
    }

    override fun formatValue(cur: AEVariable): String {
        val h = formatHandler ?: return super.formatValue(cur)
        // The handler receives the Pair decoded from cur through toValuePair.
        return h.Func1(toValuePair(cur))
    }


    override val valueBinding: ValueEditor<AEVariable> = object : ValueEditor<AEVariable> {
        var previous: Pair<T, T>? = null

        override fun end() {
            val current = obj.w()
            // android.util.Pair equality compares both members, so a new Pair with the same values
            // adds no undo step.
            if (current != previous) {
                workspace.redoManager
                    .add(PropertyChangeAction(previous, current, obj))
            }
        }

        override fun getValue(): AEVariable {
            // getValue and setValue convert through toVariable and toValuePair, the same path the
            // formatters use.
            return toVariable(obj.w()!!)
        }

        override fun setValue(value: AEVariable) {
            obj.A(toValuePair(value))
        }

        override fun onBegin() {
            previous = obj.w()
        }

    }

    override fun formatLabel(cur: AEVariable): String {
        val h = formatNotifyHandler ?: return super.formatLabel(cur)
        return h.Func1(toValuePair(cur))
    }

    override fun openEditor(
        context: Context,
        cur: AEVariable,
        onFinsh: ActionCallback<AEVariable>
    ) {
        // cur must hold a FloatArray with at least two entries, since index 1 is read below.
        val current = cur.toType<FloatArray>()
        // Limits and step come from the getters, while defaults and suffixes are used as stored,
        // so suffixes must be set before this call.
        val PartialValues = arrayOf(
            ValueItem(
                labels.first,
                current[0],
                getMinValue(0),
                getMaxValue(0),
                getStep(0),
                defaults.first,
                suffixes.first
            ),
            ValueItem(
                labels.second,
                current[1],
                getMinValue(1),
                getMaxValue(1),
                getStep(1),
                defaults.second,
                suffixes.second
            )
        )

        // This binding works on a plain FloatArray for EditValueView, applying transform to each
        // member instead of building an AEVariable.
        val binding: ValueEditor<FloatArray> = object : ValueEditor<FloatArray> {
            var previous: Pair<T, T>? = null

            override fun end() {
                val current = obj.w()
                if (current != previous) {
                    workspace.redoManager
                        .add(PropertyChangeAction(previous, current, obj))
                }
            }

            override fun getValue(): kotlin.FloatArray {
                val origin = obj.w()!!
                return floatArrayOf(
                    transform.toFloat(origin.first),
                    transform.toFloat(origin.second)
                )
            }

            override fun setValue(v: kotlin.FloatArray) {
                obj.A(Pair(transform.fromFloat(v[0]), transform.fromFloat(v[1])))
            }

            override fun onBegin() {
                previous = obj.w()
            }

        }

        val view = EditValueView(
            workspace,
            editTitle,
            PartialValues.toList(),
            binding,
            getValueObserver<Pair<T, T>>()
        )
        workspace.settings.push(view)
    }


    /**
     * Only indices 0 and 1 exist; any other index throws IllegalStateException, as in getMinValue
     * and getStep.
     */
    override fun getMaxValue(partialIndex: Int): Float {
        return when (partialIndex) {
            0 -> maxValue.first
            1 -> maxValue.second
            else -> throw IllegalStateException("invalid partialindex:$partialIndex for max")
        }
    }

    override fun getMinValue(partialIndex: Int): Float {
        return when (partialIndex) {
            0 -> minValue.first
            1 -> minValue.second
            else -> throw IllegalStateException("invalid partialindex:$partialIndex for min")
        }
    }

    override fun getStep(partialIndex: Int): Float {
        return when (partialIndex) {
            0 -> step.first
            1 -> step.second
            else -> throw IllegalStateException("invalid partialindex:$partialIndex for step")
        }
    }

    /**
     * Unit text shown after each field; empty by default, so no suffix appears unless set before
     * openEditor.
     */
    var suffixes: Pair<String, String> = Pair("", "")

    /**
     * For example, with IdentityValueTransform and T of Float, Pair(1f, 2f) becomes an AEVariable
     * holding floatArrayOf(1f, 2f).
     */
    fun toVariable(value: Pair<T, T>): AEVariable {
        return AEVariable(
            floatArrayOf(
                transform.toFloat(value.first),
                transform.toFloat(value.second)
            )
        )
    }

    /**
     * This is the inverse of toVariable: element 0 becomes first and element 1 becomes second, and
     * an array shorter than two throws.
     */
    fun toValuePair(v: AEVariable): Pair<T, T> {
        val f = v.toType<FloatArray>()
        return Pair(
            transform.fromFloat(f[0]),
            transform.fromFloat(f[1])
        )
    }
}

/*
 * Builds the editing screen for a float-array animatable value and routes edits back into it. The
 * constructor wraps obj in an AnimatedObj tied to the workspace's undo manager and exposes it to
 * the view through a ConvertedProperty. It also creates a ValueEditor that converts with toDisplay
 * when reading and toReal when writing. The editor forwards onBegin and end to the holder's begin
 * and end around its setValue calls. buildView, also reached through Func1 with a numeric time,
 * turns each component into a ValueItem for an EditValueView.
 */
package fensano

import app.animation.animatable.BaseAnimatableValue
import app.async.Predicate
import app.convert.TwoWayConverter
import app.picker.ValueItem
import app.ui.ValueEditor

import callbacks.EditorView

import com.airbnb.lottie.model.ConvertedProperty

import layout.common.valueedit.EditValueView

import app.editor.valueop.AnimatedObj

import ui.viewstack.ViewStack

/**
 * mvvm for keyframeview
 * obj: 浮点数组，这是值的原始表示
 * real2Display: display2Real:这两个值用于将obj与UI展示的值表示互相转换
 */
open class EditValueViewModel(
    val workspace: EditorView,
    val obj: BaseAnimatableValue<FloatArray, FloatArray>,
    val title: String,
    val maxValue: FloatArray,
    val minValue: FloatArray,
    val step: FloatArray,
    val defaultValue: FloatArray,
    val p1_name: Array<String>,
    val p1_unit: Array<String>?,
    val real2Display: Predicate<FloatArray, FloatArray>?,
    val display2Real: Predicate<FloatArray, FloatArray>?
) : Predicate<Any, Any> {
    val valueCallback: ValueEditor<FloatArray>
    var valueHolder: AnimatedObj<FloatArray, FloatArray>
    var keyframeModel: ConvertedProperty<FloatArray, FloatArray>
    /**
     * Time passed to the most recent buildView call.
     */
    var lastTime: Double = 0.0


    init {
        val undoManager = workspace.getRedoManager()
        valueHolder = AnimatedObj<FloatArray, FloatArray>(obj, undoManager)
        // The identity converter shows raw values to the keyframe model unchanged; display
        // conversion happens only in the ValueEditor.
        keyframeModel = ConvertedProperty<FloatArray, FloatArray>(valueHolder, IdentityConverter())
        valueCallback = object : ValueEditor<FloatArray> {
            override fun getValue(): FloatArray {
                // Reads the holder's current value rather than the value at a given time; a null
                // value throws here.
                return toDisplay(valueHolder.value!!)!!
            }

            override fun onBegin() {
                valueHolder.begin()
            }

            override fun setValue(v: FloatArray) {
                valueHolder.value = toReal(v)
            }

            override fun end() {
                valueHolder.end()
            }
        }
    }

    fun buildView(t: Double): ViewStack.Screen {
        lastTime = t
        // The component count comes from maxValue's length. p1_name, p1_unit and every converted
        // array must have at least that many entries. For example, a maxValue of size 2 yields two
        // ValueItems.
        val valueCount = maxValue.size
        val initValues = toDisplay(obj.getValueAtTime(t))!!
        // Limits, step and default go through the same real2Display as the value, so the converter
        // must handle them as well.
        val minDisplay = toDisplay(minValue)!!
        val maxDisplay = toDisplay(maxValue)!!
        val stepDisplay = toDisplay(step)!!
        val defDisplay = toDisplay(defaultValue)!!
        val valueItemList = ArrayList<ValueItem>()
        for (i in 0 until valueCount) {
            val valueName = p1_name[i]
            val init = initValues[i]
            val min = minDisplay[i]
            val max = maxDisplay[i]
            val step = stepDisplay[i]
            val def = defDisplay[i]
            // Without a unit array, each item gets an empty unit.
            val unit = p1_unit?.get(i) ?: ""
            valueItemList.add(ValueItem(valueName, init, min, max, step, def, unit))
        }
        return EditValueView(workspace, title, valueItemList, valueCallback, keyframeModel)
    }

    /**
     * Falls back to the input when there is no converter or the converter returns null. For
     * example, with no display2Real, setValue stores the displayed array as it is.
     */
    fun toReal(v: FloatArray?): FloatArray? {
        if (display2Real != null) {
            val d = display2Real.Func1(v)
            if (d != null) {
                return d
            }
        }
        return v
    }

    /**
     * Mirrors toReal: the input is returned unchanged when real2Display is absent or yields null.
     */
    fun toDisplay(v: FloatArray?): FloatArray? {
        if (real2Display != null) {
            val d = real2Display.Func1(v)
            if (d != null) {
                return d
            }
        }
        return v
    }

    /**
     * t must be a Number, otherwise the cast throws ClassCastException; an Int 2 builds the view
     * for time 2.0.
     */
    override fun Func1(t: Any?): Any? {
        return buildView((t as Number).toDouble())
    }

    class IdentityConverter : TwoWayConverter<FloatArray, FloatArray> {
        override fun convert(t: FloatArray?): FloatArray? {
            return t
        }

        override fun reverse(t: FloatArray?): FloatArray? {
            return t
        }
    }
}

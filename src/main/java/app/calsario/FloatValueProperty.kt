/*
 * Presents one animatable float as a single-field value editor and writes edits back to it. At
 * construction the value is wrapped in an AnimatedObj tied to the workspace redo manager and
 * adapted to a FloatArray through ConvertedProperty with FloatArrayConverter. getView converts the
 * value at the requested time, along with the min, max, step and default limits, to display units.
 * It then passes them to EditValueView together with valueEditor and the adapter. Edits flow back
 * through valueEditor into valueHolder, converted to real units first.
 */
package app.calsario

import app.animation.animatable.AnimatableValue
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
import ui.viewstack.ViewStack

class FloatValueProperty(
    val workspace: EditorView, val obj: AnimatableValue<Float, Float>,
    val title:String,
    val maxValue:Float,
    val minValue:Float,
    val step:Float,
    val defaultValue:Float,
    val p1_name:String,
    val p1_unit:String="",
    val real2Display: Predicate<Float, Float>?=null,
    val display2Real: Predicate<Float, Float>?=null):Predicate<Any, Any> {
    private var currentTime:Double=0.0
    internal var valueHolder : AnimatedObj<Float,Float>
    internal var valueAdapter:ConvertedProperty<FloatArray, Float>
    init {
        // The cast requires obj to be a BaseAnimatableValue; any other implementation throws
        // ClassCastException during construction.
        valueHolder= AnimatedObj(obj as BaseAnimatableValue<Float, Float>,workspace.redoManager)
        valueAdapter=ConvertedProperty<FloatArray, Float>(valueHolder,FloatArrayConverter())
    }

    fun getView(t:Double): ViewStack.Screen {
        currentTime=t
        // A null sample with no converter reaches the !! and throws.
        val floatValue = this@FloatValueProperty.toDisplayValue(obj.getValueAtTime(t))!!
        return  EditValueView(
            workspace,
            title,
            ListUtils.listOf(ValueItem(p1_name, floatValue,
                this@FloatValueProperty.toDisplayValue(minValue)!!,
                this@FloatValueProperty.toDisplayValue(maxValue)!!,
                this@FloatValueProperty.toDisplayValue(step)!!,
                this@FloatValueProperty.toDisplayValue(defaultValue)!!,
               p1_unit)),valueEditor,valueAdapter)
    }
    fun getValueHolder():AnimatedObj<Float,Float>{
        return valueHolder
    }
    /**
     * Applies display2Real when it is set and falls back to the input when that returns null; with
     * no converter the value passes through unchanged.
     */
    fun toRealValue(v:Float?):Float?{
        if(display2Real!=null){
            return display2Real.Func1(v)?:v
        }
        return v
    }
    /**
     * Mirrors toRealValue, using real2Display instead.
     */
    fun toDisplayValue(v:Float?):Float?{
        if(real2Display!=null){
            return real2Display.Func1(v)?:v
        }
        return v
    }
    /**
     * Bridges EditValueView to the holder. onBegin and end forward to the holder, getValue wraps
     * the display value in a one-element array, and setValue converts only the first element back
     * to the real value.
     */
    val valueEditor=object : ValueEditor<FloatArray> {
        override fun end() {
            valueHolder.end()
        }

        override fun getValue(): FloatArray {
            return floatArrayOf(toDisplayValue(valueHolder.value)!!)
        }

        override fun setValue(v: FloatArray) {
            valueHolder.value=toRealValue(v[0])!!
        }

        override fun onBegin() {
            valueHolder.begin()
        }
    }
    /**
     * Wraps a single float in a one-element array and reads index 0 back; null maps to null in
     * both directions.
     */
    class FloatArrayConverter : TwoWayConverter<FloatArray, Float> {
        override fun reverse(t: Float?): FloatArray? {
            if (t==null) {
                return null
            }
            return floatArrayOf(t)
        }
        override fun convert(t: FloatArray?): Float? {
            if (t==null) {
                return null
            }
            return t[0]
        }
    }
    /**
     * The argument is taken as a time and must be a Number, otherwise the cast throws.
     */
    override fun Func1(o1: Any?): Any {
        return getView((o1 as Number).toDouble())
    }
}

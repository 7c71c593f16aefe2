/*
 * Edits one float-like property held in an ObservableProperty<T>, converting between the stored T
 * and a float through transform and, optionally, between real and display scales through
 * real2Display and display2Real. openEditor pushes an EditValueView with a single ValueItem whose
 * range, step and default are mapped to display scale, and valueBinding offers the same conversion
 * for AEVariable values. Both editor bindings snapshot the value in onBegin and, in end, add one
 * PropertyChangeAction to the workspace's redoManager only if the value changed, so an edit
 * session yields at most one undo step.
 */
package app.editor.valueop

import android.content.Context
import app.convert.FloatConverter
import app.picker.ValueItem
import app.ui.PropertyChangeAction
import app.ui.ValueEditor
import callbacks.EditorView
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.persist.AEVariable
import app.callback.ActionCallback
import layout.common.valueedit.EditValueView
import app.async.Predicate

internal open class FloatValueOp<T>(workspace:EditorView, obj:ObservableProperty<T>,
                                   override val editTitle:Int,
						val valueLabel: String, val minValue:Float,
						val maxValue:Float, val step:Float,
						private val defaultValue:Float, val transform:FloatConverter<T>,
						override val notifyView:ValueEditCallback?, floatWidth:Int = 3,
						private val real2Display: Predicate<Float, Float>? = null,
						private val display2Real: Predicate<Float, Float>? = null): BaseValueOp(workspace) {

	val observer: ObservableProperty<T> = obj

	init {
		setFloatWidth(floatWidth)
	}

	/**
	 * When set, formatValue passes cur's value to it instead of using the default
	 * AEVariableFormatter text.
	 */
	var valueFormatter: Predicate<String, Float>? = null
	var unit = ""

    override fun <T> getValueObserver(): ObservableProperty<T>? = observer as ObservableProperty<T>

	override fun formatValue(cur: AEVariable): String {
		if(valueFormatter != null) {
			return valueFormatter!!.Func1(cur.toType())
		}
		return super.formatValue(cur)
	}

    /**
     * cur only seeds the item's starting number; after that the binding reads and writes observer
     * directly.
     */
    override fun openEditor(context: Context, cur: AEVariable, onFinsh: ActionCallback<AEVariable>) {
		val d = (cur.toType() as Number).toFloat()
		val item = ValueItem(getValueLabel(0), d, getMinValue(0), getMaxValue(0), getStep(0), getDefaultValue(), unit)
		val binding = object : ValueEditor<FloatArray> {
			private var a: T? = null
			override fun onBegin() { a = observer.w()!! }
			override fun end() {
				if (a != observer.w()) {
					workspace.redoManager.add(PropertyChangeAction(a, observer))
				}
			}
			override fun getValue(): FloatArray {
				// Reads through toDisplayValue so the editor works in the same display scale as
				// the item's range built above.
				val d = toDisplayValue(observer.w()!!)!!
				return floatArrayOf(d)
			}
			override fun setValue(value: FloatArray) {
				val realValue = fromDisplayValue(value[0])
				observer.A(realValue)
			}
		}
		val view = EditValueView(workspace, editTitle, listOf(item), binding, getValueObserver<T>()!!)
		workspace.settings.push(view)
    }

	/**
	 * A null result from real2Display keeps the unconverted float; e.g. if transform yields 0.5
	 * and real2Display doubles it, the editor shows 1.0.
	 */
	fun toDisplayValue(v: T): Float? {
		var a = transform.toFloat(v)
		if(real2Display != null) {
			val b = real2Display.Func1(a)
			if(b != null) {
				a = b
			}
		}
		return a
	}

	/**
	 * Reverse of toDisplayValue: display2Real first, falling back to the raw float on null, then
	 * transform.fromFloat builds the stored T.
	 */
	fun fromDisplayValue(value:Float): T {
		var a = value
		if(display2Real != null) {
			val b = display2Real.Func1(a)
			if(b != null) {
				a = b
			}
		}
		return transform.fromFloat(a)
	}

	/**
	 * Default, step, min and max all go through real2Display so they share the display scale; step
	 * is mapped like a value, e.g. a doubling map turns step 0.1 into 0.2.
	 */
	fun getDefaultValue(): Float {
		if(real2Display != null) {
			val a = real2Display.Func1(defaultValue)
			if(a != null) return a
		}
		return defaultValue
	}

	/**
	 * partial is ignored, since a single float has only one label.
	 */
	fun getValueLabel(partial: Int): String {
		return valueLabel
	}

	override fun getStep(partialIndex: Int): Float {
		if(real2Display != null) {
			val a = real2Display.Func1(step)
			if(a != null) return a
		}
		return step
	}

	override fun getMinValue(partialIndex: Int):Float {
		if(real2Display != null) {
			val a = real2Display.Func1(minValue)
			if(a != null) return a
		}
		return minValue
	}

	override fun getMaxValue(partialIndex: Int):Float {
		if(real2Display != null) {
			val a = real2Display.Func1(maxValue)
			if(a != null) return a
		}
		return maxValue
	}

	override val valueBinding: ValueEditor<AEVariable> = object: ValueEditor<AEVariable> {
		private var a:T? = null

		override fun onBegin() {
			a = observer.w()!!
		}

		override fun end() {
			if(a != observer.w())
				workspace.redoManager.add(PropertyChangeAction(a, observer))
		}

		override fun getValue(): AEVariable = AEVariable(toDisplayValue(observer.w()!!))
		override fun setValue(value: AEVariable) {
			// Accepts any numeric AEVariable; the cast throws if toType yields something that is
			// not a Number.
			val v = (value.toType() as Number).toFloat()
			observer.A(fromDisplayValue(v))
		}
	}

}

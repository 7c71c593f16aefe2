package app.editor.valueop

import android.content.Context
import app.ui.ValueEditor
import app.util2.AppUtils
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.persist.AEVariable
import app.callback.ActionCallback

interface EditValueOp {
	/**
	 * Returns null unless the op exposes an observable value.
	 */
	fun <T> getValueObserver(): ObservableProperty<T>? { return null }
	fun clear() = Unit

	/**
	 * show the value
	 */
	fun formatValue(cur: AEVariable): String {
		// Default text comes from the shared formatter; implementations may override it.
		return AEVariableFormatter.format(cur)
	}

	/**
	 * Width scales with screen density, so the raw 4 is not a pixel count.
	 */
	fun getFloatWidth(): Int { return AppUtils.scaleByDensity(4) }

	/**
	 * the label text, by default the formatted value
	 */
	fun formatLabel(cur: AEVariable): String {
		return formatValue(cur)
	}

	/**
	 * the title of the editor
	 */
	val editTitle: Int

	val valueBinding: ValueEditor<AEVariable>

	/**
	 * speed scales the change applied to cur; the result is a new variable.
	 */
	fun incrementValue(cur: AEVariable, speed: Float): AEVariable

	fun decrementValue(cur: AEVariable, speed: Float): AEVariable

	/**
	 * return the callback of editor
	 */
	val notifyView: ValueEditCallback?

	/**
	 * open the editor to edit the AEVariable value
	 */
	fun openEditor(context:Context, cur: AEVariable, onFinsh: ActionCallback<AEVariable>)
}

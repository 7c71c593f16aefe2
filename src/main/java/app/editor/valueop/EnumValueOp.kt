/*
 * Edits a value chosen from a fixed set: value2str gives each value its label, and strings lists
 * the choices offered in a ValueSelectorDialog. The picked label is mapped back to its value and
 * passed to onFinsh.
 */
package app.editor.valueop

import android.content.Context
import com.airbnb.lottie.persist.AEVariable
import app.callback.ActionCallback
import app.picker.ValueSelectorDialog
import app.util2.AppUtils
import java.util.HashMap

abstract class EnumValueOp(
    val value2str: Map<AEVariable, String>,
    val strings: List<String>
) :
    EditValueOp {

    override fun formatValue(cur: AEVariable): String {
        return value2str[cur]!!
    }

    override fun getFloatWidth(): Int {
        return AppUtils.scaleByDensity(8)
    }


    override fun openEditor(
        context: Context,
        cur: AEVariable,
        onFinsh: ActionCallback<AEVariable>
    ) {
        // reverse map from label to value; labels must be unique
        val str2value = HashMap<String, AEVariable>(value2str.size)
        value2str.forEach {
            // This check runs each time the editor opens, so a map with two values labeled alike
            // fails only on opening, not when the op is constructed.
            if (str2value.containsKey(it.value)) {
                throw java.lang.IllegalStateException("duplicate key:${it.value}")
            }
            str2value[it.value] = it.key
        }

        ValueSelectorDialog.show(
            context, editTitle, value2str[cur]!!, strings, {
            onFinsh.doAction(str2value[it])
        })
    }
}

/*
 * Returns the checkbox prompt from a dialog's buttons layout, throwing IllegalStateException when
 * the dialog has no buttons layout.
 */
package app.dialog

import android.widget.CheckBox
import androidx.annotation.CheckResult
import com.afollestad.materialdialogs.MaterialDialog

@CheckResult
fun MaterialDialog.getCheckBoxPrompt(): CheckBox = view.buttonsLayout?.checkBoxPrompt ?: throw IllegalStateException("The dialog does not have an attached buttons layout.")

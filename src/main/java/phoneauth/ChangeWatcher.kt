package phoneauth

import android.text.Editable
import android.text.TextWatcher

/** Runs the action after each change of a text field's content. */
class ChangeWatcher(private val action: () -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        action()
    }
}

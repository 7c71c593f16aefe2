/*
 * Fills a dialog's message TextView from either supplied text or a string resource, rendering HTML
 * when htmlEnabled is true.
 */
package app.dialog2

import android.text.Html
import android.widget.TextView
import androidx.annotation.StringRes
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.utils.MDUtil as DrawableResolver

class DialogMessage(
    val dialog: MaterialDialog,
    val messageTextView: TextView
) {

    var htmlEnabled = false

    fun formatText(text: CharSequence?, isHtml: Boolean): CharSequence? {
        if (text == null) return null
        return if (isHtml) {
            Html.fromHtml(text.toString())
        } else {
            text
        }
    }

    fun setMessage(@StringRes res: Int?, text: CharSequence?) {
        // Supplied text takes priority. Only when text is null does this fall back to resolving
        // the resource id, using the same HTML setting.
        messageTextView.text = (formatText(text, htmlEnabled)
            ?: DrawableResolver.resolveString(dialog, res, html = htmlEnabled))
    }
}

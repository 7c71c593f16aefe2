/*
 * Container-selectable item that also writes its fixed text into the row's TextView on bind,
 * skipping the write when the text already matches.
 */
package app.grid

import android.view.View
import android.widget.TextView
import com.elrirel.R

class TextSelectableItem(
    clickTwiceDeselect: Boolean,
    private val text: String
) : ContainerSelectableItem(clickTwiceDeselect) {

    override fun onBind(view: View) {
        super.onBind(view)
        val textview = view.findViewById<TextView>(R.id.textview)
        if (textview.text != text) {
            textview.text = text
        }
    }
}

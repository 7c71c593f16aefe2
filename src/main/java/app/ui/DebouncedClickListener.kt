package app.ui

import android.view.View
import app.callback.ActionCallback

/**
 * Ignores clicks that arrive within 500 ms of the last handled one.
 */
class DebouncedClickListener(val action: ActionCallback<View>) : View.OnClickListener {
    var lastClickTime: Long = 0
    override fun onClick(v: View) {
        // lastClickTime starts at 0, so the first click always passes. A click 499 ms after a
        // handled one is dropped.
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return
        }
        // Only handled clicks reset the window, so dropped clicks never extend it.
        lastClickTime = System.currentTimeMillis()
        action.doAction(v)
    }

}

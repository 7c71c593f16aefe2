package globalregister

import android.view.MotionEvent
import android.view.View

/**
 * A value editor that can take a whole touch gesture from the container it is registered with
 * (see [GlobalRegister]): the container asks for [touchView], and when a gesture starts inside it,
 * hands the gesture's events to [handleTouch].
 */
interface TouchEditor {
    /**
     * The view whose area starts a gesture for this editor, or null while the editor takes none.
     */
    val touchView: View?

    /**
     * Handles one event of the gesture; true when it was used.
     */
    fun handleTouch(event: MotionEvent?): Boolean
}

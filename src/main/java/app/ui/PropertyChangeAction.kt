/*
 * Undoable action that keeps an old and a new value for an observable property; perform passes the
 * new value to it, and undo passes the old.
 */
package app.ui

import com.airbnb.lottie.model.ObservableProperty
import com.elrirel.utils.UserAction

class PropertyChangeAction<T>(
    val oldValue: T?,
    val newValue: T?,
    val target: ObservableProperty<T>
) : UserAction() {

    constructor(oldValue: T?, target: ObservableProperty<T>) : this(oldValue, target.w(), target)

    override fun perform() {
        target.A(newValue)
    }

    override fun undo() {
        target.A(oldValue)
    }

}

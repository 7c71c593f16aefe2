/*
 * A generic interface that hands an ActionCallback of T to its implementer.
 */
package app.login

import app.callback.ActionCallback

interface ActionDispatcher<T> {
    fun dispatch(action: ActionCallback<T>)
}

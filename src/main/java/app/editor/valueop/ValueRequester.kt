/*
 * Asks for a value, given the current one, and reports the result through onFinish.
 */
package app.editor.valueop

import app.callback.ActionCallback

interface ValueRequester {
    fun requestValue(currentValue: Any?, onFinish: ActionCallback<Any?>)
}

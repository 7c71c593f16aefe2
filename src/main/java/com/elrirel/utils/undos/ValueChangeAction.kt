/*
 * A UserAction that hands valueOfAction to setter on perform and origialValue on undo; any stored
 * state changes only through setter.
 */
package com.elrirel.utils.undos

import app.async.Predicate
import com.elrirel.utils.UserAction

class ValueChangeAction<T>(
    val valueOfAction: T,
    val origialValue: T,
    val setter: Predicate<T, T>
) : UserAction() {

    override fun perform() {
        setter.Func1(valueOfAction)
    }

    override fun undo() {
        setter.Func1(origialValue)
    }

}

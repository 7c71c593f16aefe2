/*
 * A delegated property that passes each assigned value through setter, stores the result, and adds
 * a ValueChangeAction to MyUndoManager when the result differs from the stored value.
 */
package com.elrirel.utils.undos

import app.async.Predicate
import kotlin.reflect.KProperty

class UndoableValue<T>(
    private var mValue: T,
    private val undoManager: MyUndoManager,
    private val setter: Predicate<T, T>
) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return mValue
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val realValue = setter.Func1(value)
        if (realValue == mValue) return
        val oldValue = mValue
        mValue = realValue
        // The action's setter also runs setter and updates mValue, so undo and perform keep the
        // stored value in step; for example, storing 10 over 4 is undone by storing setter(4).
        val userAction = ValueChangeAction(mValue, oldValue, object : Predicate<T, T> {
            override fun Func1(v: T): T {
                mValue = setter.Func1(v)
                return mValue
            }
        })
        undoManager.add(userAction)
    }
}

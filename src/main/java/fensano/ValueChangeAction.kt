/*
 * Undoable keyframe move. perform moves the keyframe at old to newValue, and undo moves it back;
 * with old 1.0 and newValue 2.5, perform moves it from 1.0 to 2.5 and undo from 2.5 to 1.0.
 */
package fensano

import app.animation.animatable.BaseAnimatableValue

import com.elrirel.utils.UserAction

class ValueChangeAction<K, V>(
    val obj: BaseAnimatableValue<K, V>,
    val old: Double,
    val newValue: Double
) : UserAction() {
    override fun perform() {
       obj.moveKeyframe(old, newValue)
    }

    override fun undo() {
        obj.moveKeyframe(newValue, old)
    }
}

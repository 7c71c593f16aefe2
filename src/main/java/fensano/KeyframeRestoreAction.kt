/*
 * Undoable reset: perform collapses obj to a single static value, and undo restores the keyframe
 * list given at construction, which the caller supplies as the state before the reset.
 */
package fensano

import app.animation.animatable.AnimatableValue

import com.airbnb.lottie.value.Keyframe
import com.elrirel.utils.UserAction

class KeyframeRestoreAction<K, V>(
    val old: List<Keyframe<K>>,
    val obj: AnimatableValue<K, V>,
) : UserAction() {
    override fun perform() {
       obj.resetToSingleStaticValue()
    }

    override fun undo() {
        obj.updateKeyframes(old)
    }
}

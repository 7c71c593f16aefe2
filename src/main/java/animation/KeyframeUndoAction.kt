/*
 * Makes an animatable's animated state at one time undoable. perform sets the opposite of
 * oldState, and undo restores oldState and, if it was animated, the keyframes copied at
 * construction.
 */
package animation

import app.animation.animatable.AnimatableValue
import com.airbnb.lottie.value.Keyframe
import com.elrirel.utils.UserAction

class KeyframeUndoAction<K,V> (
    val oldState: Boolean,
    val atTime: Double,
    val obj: AnimatableValue<K, V>
):  UserAction() {

    val keyframes: MutableList<Keyframe<K>> = mutableListOf()

    init {
        // Keep copies of the current keyframes so undo can restore them
        if (oldState) {
            for (k in obj.getKeyframes()) {
                val keyframe = k.clone(k.provider)
                keyframe.owner = obj
                keyframes.add(keyframe)
            }
        }
    }

    override fun perform() {
        obj.setAnimated(!oldState, atTime, 1)
    }

    override fun undo() {
        obj.setAnimated(oldState, atTime, 1)
        if (oldState) {
            // Puts back the keyframes cloned at construction.
            obj.updateKeyframes(keyframes)
        }
    }

}

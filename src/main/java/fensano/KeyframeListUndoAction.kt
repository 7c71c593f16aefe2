/*
 * Undoable step that switches a track between its keyframe list before an edit and the list it
 * holds when the action is built. If the track was not animated before, the action also toggles
 * its animated state.
 */
package fensano

import app.animation.animatable.AnimatableValue

import com.airbnb.lottie.value.Keyframe
import com.elrirel.utils.UserAction

//撤消Keyframe增删改的动作
class KeyframeListUndoAction<K, V>(
    val old: List<Keyframe<K>>,
    val obj: AnimatableValue<K, V>,
    val oldIsAnimated: Boolean,
) : UserAction() {
    /**
     * Copied at construction, so it records the keyframes obj holds at that moment; perform
     * reinstates exactly these.
     */
    val newKeyframes = obj.copyKeyframes()

    override fun perform() {
        if (!oldIsAnimated) {
            // The stale keyframes are removed after animation is switched on, so that only
            // newKeyframes remain.
            obj.setAnimatedNow(true, 1)
            obj.removeAllKeyframes()
        }
        obj.updateKeyframes(newKeyframes)
    }

    override fun undo() {
        if (!oldIsAnimated) {
            obj.setAnimatedNow(false, 1)
        }
        obj.updateKeyframes(old)
    }
}

package fensano

import app.animation.animatable.BaseAnimatableValue

import com.airbnb.lottie.value.Keyframe
import com.elrirel.utils.UserAction

/**
 * Copies the keyframes at construction so that undo can restore the state before removal.
 */
class KeyframeSnapshotAction<K, V>(val startTime: Double, val obj: BaseAnimatableValue<K, V>) :
    UserAction() {
        val keyframeSnapshot = ArrayList<Keyframe<K>>()
    init {
        for (k in obj.keyframes) {
            val kCopy = k.clone(k.provider)
            // Each copy is re-owned by obj, so restored keyframes refer back to their track.
            kCopy.setOwner(obj)
            keyframeSnapshot.add(kCopy)
        }
    }

    override fun perform() {
        obj.removeKeyframesAtFrame(startTime)
    }

    override fun undo() {
       // The snapshot's keyframes are copied into the track's own list, so the snapshot stays
       // intact.
       obj.updateKeyframes(keyframeSnapshot)
    }
}

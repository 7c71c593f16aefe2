/*
 * Clipboard entry that holds a list of keyframes under a type tag and returns that list as its
 * item.
 */
package layout.ae.ui.common_animation

import com.airbnb.lottie.value.Keyframe

import layout.ae.ui.common.Copyabletem

class CopyableKeyframes<T>(keyframeType: String, val keyframes : List<Keyframe<T>>) : Copyabletem<List<Keyframe<T>>>(keyframeType) {
    override fun getItem(): List<Keyframe<T>> {
        return keyframes;
    }
}

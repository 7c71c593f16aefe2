/*
 * Declares a GradientPropertyView that also resolves keyframes for a text key at a time, where the
 * saved keyframes, the adapter and the result may all be null.
 */
package app.calsario

import app.keyframe.KeyFrameAdapter
import com.airbnb.lottie.value.Keyframe

interface KeyframeTextProvider: GradientPropertyView {
    fun resolveKeyframes(
        text: String,
        curTime: Double,
        isSelected: Boolean,
        savedkfs: List<Keyframe<*>>?,
        keyFrameAdapter: KeyFrameAdapter?
    ): List<Keyframe<*>>?
}

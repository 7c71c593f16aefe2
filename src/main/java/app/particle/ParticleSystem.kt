package app.particle

import android.util.Pair
import app.animation.animatable.AnimatableListener
import app.convert.Converter
import com.airbnb.lottie.model.content.GradientColor
import com.airbnb.lottie.value.Keyframe

/**
 * Holds private adapters used to feed single animated values into particle properties.
 */
internal class ParticleSystem {
    /**
     * Every animation event, keyframe or not, makes the item recompute its value, so no event can
     * leave it stale.
     */
    private class ValueAnimationListener(private val item: Item) : AnimatableListener {

        override fun onKeyframeStart(keyframe: Keyframe<*>) {
            item.refreshValue()
        }

        override fun onValueChanged() {
            item.refreshValue()
        }

        override fun onKeyframeEnd(keyframe: Keyframe<*>) {
            item.refreshValue()
        }

        override fun onKeyframeUpdated(keyframe: Keyframe<*>) {
            item.refreshValue()
        }

        override fun onAnimationChanged(animated: Boolean) {
            item.refreshValue()
        }
    }

    /**
     * Widens one float into a two-element array with both slots equal; a null input stays null.
     */
    private class FloatArrayConverter : Converter<Float?, FloatArray?> {
        override fun convert(value: Float?): FloatArray? {
            if (value == null) {
                return null
            }
            return floatArrayOf(value, value)
        }
    }

    /**
     * Same widening as an array, but as a pair whose first and second are the same float.
     */
    private class FloatPairConverter : Converter<Float?, Pair<Float, Float>?> {
        override fun convert(value: Float?): Pair<Float, Float>? {
            if (value == null) {
                return null
            }
            return Pair(value, value)
        }
    }
    /**
     * A single gradient becomes a pair of identical gradients; a null input stays null.
     */
    private class GradientColorPairConverter :
        Converter<GradientColor?, Pair<GradientColor, GradientColor>?> {
        override fun convert(value: GradientColor?): Pair<GradientColor, GradientColor>? {
            if (value == null) {
                return null
            }
            return Pair(value, value)
        }
    }
}

package app.calsario

import app.animation.animatable.BaseAnimatableValue
import interpolation.Interpolators
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.utils.UserAction

class KeyframeAction<K, V>
    (val obj: BaseAnimatableValue<K, V>, private val atTime: Double, private val oldValue: K?, private val newValue: K, private val keyCreator: Layer.IKeyframeCreator<K> = Layer.g0 as Layer.IKeyframeCreator<K>): UserAction() {

    /**
     * The branch on obj.isAnimating() picks between two ways of writing newValue at atTime. Only the
     * addOrUpdateKeyframe path passes a linear interpolator.
     */
    override fun perform() {
        if (obj.isAnimating()) {
            obj.addOrUpdateKeyframe(newValue, atTime, Interpolators.linear, keyCreator)
        } else {
            obj.setValueWithEase(newValue, keyCreator, atTime)
        }
    }

    /**
     * Undo mirrors perform. It uses addOrUpdateKeyframe under the same obj.isAnimating() test but
     * addNewKeyframe instead of setValueWithEase in the other branch.
     */
    override fun undo() {
        if (oldValue != null) {
            if (obj.isAnimating()) {
                obj.addOrUpdateKeyframe(oldValue, atTime, Interpolators.linear, keyCreator)
            } else {
                obj.addNewKeyframe(oldValue, keyCreator, atTime)
            }
        } else {
            obj.removeKeyframesAt(atTime)
        }
    }

}

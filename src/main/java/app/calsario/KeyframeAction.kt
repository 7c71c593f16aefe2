package app.calsario

import app.animation.animatable.x0_2
import interpolation.Interpolators
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.utils.UserAction

class KeyframeAction<K, V>
    (val obj: x0_2<K, V>, private val atTime: Double, private val oldValue: K?, private val newValue: K, private val keyCreator: Layer.IKeyframeCreator<K> = Layer.g0 as Layer.IKeyframeCreator<K>): UserAction() {

    /**
     * The branch on obj.g() picks between two ways of writing newValue at atTime. Only the d0 path
     * passes a linear interpolator.
     */
    override fun perform() {
        if (obj.g()) {
            obj.d0(newValue, atTime, Interpolators.linear, keyCreator)
        } else {
            obj.C0(newValue, keyCreator, atTime)
        }
    }

    /**
     * Undo mirrors perform. It uses d0 under the same obj.g() test but B0 instead of C0 in the
     * other branch.
     */
    override fun undo() {
        if (oldValue != null) {
            if (obj.g()) {
                obj.d0(oldValue, atTime, Interpolators.linear, keyCreator)
            } else {
                obj.B0(oldValue, keyCreator, atTime)
            }
        } else {
            obj.z0(atTime)
        }
    }

}

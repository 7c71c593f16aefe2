/*
 * Describes how a three-component animated value is shown and edited. Subclasses supply the
 * labels, precision and step settings, and convert between K and a float triple, while the base
 * class sends every write to Layer. setKeyframeValue adds a linear keyframe at the given frame,
 * writeValue goes through setValueAt instead, and reads go through getValueAtTime.
 */
package app.animation.valueeditor

import app.animation.animatable.AnimatableValue
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.utils.Tuple
import interpolation.Interpolators

abstract class AbstractThreeValueDelegate<K,V>{
    open fun setKeyframeValue(layer:Layer,animatable: AnimatableValue<K, V>,
                                   realvalue:K,
                         atFrame:Double,redrawTypeOnChange:Int){
        layer.putKeyframe(animatable,realvalue,atFrame, Interpolators.linear,keyframeCreator,
            redrawTypeOnChange)

    }
    abstract val iconRes:Int
    abstract val labelText:String
    abstract val hint:String
    abstract val keyName:String
    abstract val suffix:String
    abstract val prefix:String
    open val keyframeCreator: Layer.IKeyframeCreator<K>
        get() = Layer.g0 as Layer.IKeyframeCreator<K>
    abstract val unitText: String
    abstract val isRequired: Boolean
    abstract val precision: Int
    abstract val stepCount: Int
    /**
     * Nothing in this class changes this flag, so getIsEnabled returns true unless a subclass
     * overrides it.
     */
    private var enabled = true
    abstract fun toTuple(value:K):Tuple<Float,Float,Float>
    abstract fun createValue(x:Float,y:Float,z:Float):K
    open fun getValueAt(obj: AnimatableValue<K,V>, time:Double):K{
        return obj.getValueAtTime(time)
    }

    open fun writeValue(layer:Layer,animatable: AnimatableValue<K,V>, realvalue:K, atFrame:Double, redrawTypeOnChange:Int){
        layer.setValueAt(animatable,realvalue,keyframeCreator,atFrame,redrawTypeOnChange)
    }
    abstract val description:String

    open fun getIsEnabled():Boolean{
        return enabled
    }
}

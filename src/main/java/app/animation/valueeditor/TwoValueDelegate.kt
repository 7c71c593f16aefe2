/*
 * Describes a two-component editable value: implementations convert K to and from a float pair and
 * supply labels, decimals and a maximum, while valueAt reads the animatable at a given time.
 */
package app.animation.valueeditor

import app.animation.animatable.AnimatableValue
import com.airbnb.lottie.model.layer.Layer

interface TwoValueDelegate<K,V> {
    val keyframeCreator: Layer.IKeyframeCreator<K>
    val isEditable:Boolean
    val decimals:Int
    fun getMaxValue():Int
    fun toPair(value:K):Pair<Float,Float>
    fun fromPair(x:Float,y:Float):K
    val title:String
    fun valueAt(obj: AnimatableValue<K, V>, time:Double):K{
        return obj.getValueAtTime(time)
    }
    val hintText:String
    val unitText:String
    val labelText:String
    val suffixText:String
}

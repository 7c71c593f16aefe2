/*
 * Describes one editable scalar property. It maps values to and from a percentage and names the
 * keyframe creator. Its optional hooks for text conversion, range and labels default to null, and
 * the default scale is 1.
 */
package app.animation.valueeditor

import android.widget.TextView
import com.airbnb.lottie.model.layer.Layer
import callback.ResultCallback
import app.async.Predicate
import app.async.TriFunction

interface PropertyDelegate<K,V>{
    val title:String
    val label:String
    val hint:String
    val defaultValue:Float
    fun valueToPercent(value:K):Float
    fun valueAtPercent(percentage:Float):K
    val keyframeCreator: Layer.IKeyframeCreator<K>
    val isEditable:Boolean
    val defaultScale:Float
        get() = 1f
    val textAdapter: ResultCallback<TextView, Float>?
        get() = null
    val textReverseAdapter: Predicate<Float, TextView>?
        get() = null
    val rangeInfo: TriFunction<Float, Float, Boolean>?
        get() = null
    val labelValue: Predicate<String,Float>?
        get() = null
}

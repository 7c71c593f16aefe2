/*
 * Gives PropertyDelegate implementations a shared keyframe creator from Layer, cast to
 * IKeyframeCreator<K>, and passes the optional text, range and label hooks straight through to the
 * interface defaults.
 */
package app.animation.valueeditor

import android.widget.TextView
import com.airbnb.lottie.model.layer.Layer
import callback.ResultCallback
import app.async.Predicate
import app.async.TriFunction

abstract class AbstractPropertyDelegate<K,V>: PropertyDelegate<K,V>{
    override val keyframeCreator: Layer.IKeyframeCreator<K>
        get() = Layer.g0 as Layer.IKeyframeCreator<K>

    /**
     * Each of these overrides returns the interface default, so the hooks stay null and the scale
     * stays 1f until a subclass overrides them.
     */
    override val textAdapter: ResultCallback<TextView, Float>?
        get() = super.textAdapter

    override val rangeInfo: TriFunction<Float, Float, Boolean>?
        get() = super.rangeInfo

    override val defaultScale: Float
        get() = super.defaultScale

    override val labelValue: Predicate<String,Float>?
        get() = super.labelValue

    override val textReverseAdapter: Predicate<Float, TextView>?
        get() = super.textReverseAdapter
}

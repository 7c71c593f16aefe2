/*
 * Adapts a layer and a speed animatable to TimeCurve, as SpeedMapper's layer constructor uses it.
 * Range and sample step are read from the layer, and valueAt evaluates the speed through the layer
 * at the given time.
 */
package app.animation.timeline

import app.animation.animatable.FloatAnimatable
import com.airbnb.lottie.model.layer.Layer

class LayerTimeSource(val layer: Layer, val speed: FloatAnimatable) : TimeCurve {
    override val startTime: Double
        get() {
            return layer.getEndTime()
        }
    override val endTime: Double
        get() {
            return layer.getInPoint()
        }
    override val scale: Float
        get() {
            return layer.getFrameDuration()
        }

    /**
     * 获取原始时间指定点的值.
     */
    override fun valueAt( time: Double): Float{
        val s_ :Float= (layer.valueAt(speed, time) as Number).toFloat()
        return s_
    }
}

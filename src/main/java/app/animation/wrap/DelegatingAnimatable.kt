/*
 * Wraps another LayerInfo and answers each query by forwarding it to that source: timing, offsets,
 * stretch, opacity, interpolation, the layer object and keyframe creators. Results come back
 * unchanged, and the wrapper keeps no state of its own, so its answers change only when the
 * source's do. markDirty is the one call that does nothing. Callers can therefore read the
 * source's timing through this object without ever flagging the source as dirty.
 */
package app.animation.wrap

import app.lottie.LayerInfo
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.value.Keyframe

class DelegatingAnimatable(private val source: LayerInfo) : LayerInfo {
    override fun getStartTime(): Double {
        return source.getStartTime()
    }

    override fun getStretchFactor(): Double {
        return source.getStretchFactor()
    }

    override fun markDirty() {
        // Intentionally not forwarded to the source.
    }

    /**
     * Both time conversions go to the same source, so converting layer time to comp time and back
     * uses one mapping.
     */
    override fun layerToCompTime(layerTime: Double): Double {
        return source.layerToCompTime(layerTime)
    }

    override fun getInPoint(): Double {
        return source.getInPoint()
    }

    override fun getTimeOffset(): Double {
        return source.getTimeOffset()
    }

    override fun getStartOffset(): Double {
        return source.getStartOffset()
    }

    override fun getOpacity(): Float {
        return source.getOpacity()
    }

    override fun compToLayerTime(compTime: Double): Double {
        return source.compToLayerTime(compTime)
    }

    override fun getInterpolatedValue(currentTime: Double, duration: Double): Float {
        return source.getInterpolatedValue(currentTime, duration)
    }

    override fun getLayer(): Any? {
        return source.getLayer()
    }

    override fun getParentStartTime(): Double {
        return source.getParentStartTime()
    }

    override fun getValueAt(value: Double): Float {
        return source.getValueAt(value)
    }

    /**
     * Returns the source's creator for this keyframe; the wrapper adds nothing around it.
     */
    override fun <T : Any?> createKeyframeCreator(keyframe: Keyframe<T>): Layer.IKeyframeCreator<T> {
        return source.createKeyframeCreator(keyframe)
    }

    override fun getCurrentTime(): Double {
        return source.getCurrentTime()
    }

    override fun getCurrentProgress(): Float {
        return source.getCurrentProgress()
    }

    override fun getEndTime(): Double {
        return source.getEndTime()
    }

    override fun getMaxTime(): Double {
        return source.getMaxTime()
    }
}

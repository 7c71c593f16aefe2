/*
 * Adapts a Lottie Layer to LayerInfo by forwarding each call to a single Layer method and
 * returning its result unchanged. The mapping does not follow the names: getInPoint returns
 * getKeyframeRangeEnd, and getStartTime returns the layer's in point. getStartOffset and
 * getEndTime both return getEndTime, and getOpacity and getCurrentProgress both return
 * getCurrentProgress.
 */
package app.lottie

import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.value.Keyframe

class LayerAdapter(layerMode:Layer):LayerInfo {
    /**
     * Exposed to Java as a plain field, in addition to getLayer(), which returns the same object
     * typed as Any?.
     */
    @JvmField
    val layer:Layer = layerMode

    override fun markDirty() {
        layer.markChanged(true)
    }

    override fun getInPoint(): Double {
        return layer.getKeyframeRangeEnd()
    }

    override fun getStartTime(): Double {
        return layer.getInPoint()
    }

    override fun getTimeOffset(): Double {
        return layer.getBaseTime()
    }

    override fun getStartOffset(): Double {
        return layer.getEndTime()
    }

    // The start of the range in which keyframes may be placed, in keyframe time (getInPoint is its end).
    override fun getStretchFactor(): Double {
        return layer.toKeyframeTime(layer.getInPoint())
    }

    /**
     * layerToCompTime and compToLayerTime map in opposite directions, through toTimelineTime and
     * toKeyframeTime respectively.
     */
    override fun layerToCompTime(t: Double):Double {
        return layer.toTimelineTime(t)
    }



    override fun compToLayerTime(t: Double): Double {
        return layer.toKeyframeTime(t)
    }

    override fun getOpacity(): Float {
        return layer.getCurrentProgress()
    }

    override fun getInterpolatedValue(time: Double, totalDuration: Double): Float {
        return layer.fractionOfDuration(time,totalDuration)
    }

    override fun getParentStartTime(): Double {
        // A layer without a container parent reports 0.0.
        return layer.getContainerParent()?.getInPoint()?:0.0
    }

    override fun getValueAt(time: Double): Float {
        return layer.timeToProgress(time)
    }

    override fun <T> createKeyframeCreator(keyframe: Keyframe<T>): Layer.IKeyframeCreator<T> {
        return layer.getKeyframeCreator(keyframe)
    }

    override fun getLayer(): Any? {
        return layer
    }

    override fun getCurrentTime(): Double {
        return layer.getCurrentKeyframeTime()
    }

    override fun getCurrentProgress(): Float {
        return layer.getCurrentProgress()
    }

    override fun getEndTime(): Double {
        return layer.getEndTime()
    }

    override fun getMaxTime(): Double {
        return layer.getLastFrameTime()
    }

}

package app.lottie

import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.value.Keyframe

/**
 * Read-only view of a layer's timing and animated values, plus a way to mark it for redraw.
 */
interface LayerInfo{
    fun markDirty()
    fun getInPoint():Double
    fun getStartTime():Double
    fun getTimeOffset():Double
    fun getStartOffset():Double

    fun getStretchFactor():Double
    fun layerToCompTime(t:Double):Double

    fun compToLayerTime(t:Double):Double
    fun getOpacity():Float
    fun getInterpolatedValue(time:Double, totalDuration:Double):Float

    fun getParentStartTime():Double

    fun getValueAt(time:Double):Float
    /**
     * Wraps a keyframe in the layer's own keyframe creator type.
     */
    fun <T> createKeyframeCreator(keyframe: Keyframe<T>): Layer.IKeyframeCreator<T>
    fun getLayer():Any?

    /** Current time of the layer, in keyframe time. */
    fun getCurrentTime():Double

    /** Progress of the layer's composition now. */
    fun getCurrentProgress():Float

    fun getEndTime():Double

    /** Latest time a keyframe may take: the start of the layer's last frame. */
    fun getMaxTime():Double
}

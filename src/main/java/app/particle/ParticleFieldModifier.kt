package app.particle

import app.lottie.LayerInfo
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.value.Keyframe

/**
 * Keyframe timing for a field modified by a particle modifier.
 */
class ParticleFieldModifier(
    /* Parent reference */
    private val ps: ParticleSystem,
    /* Type of the modifier */
    val modifierType: Int,
    /* The field property name to be modified */
    val filedName: String
) : LayerInfo {
    private var currentTime = 0.0
    private val baseValue = 4000.0
    private val owner: ParticleLayer
    val spread = 40.0

    init {
        owner = ps.layer
    }

    fun setTime(t: Double) {
        currentTime = t
    }

    override fun getStretchFactor(): Double {
        return 0.0
    }

    override fun markDirty() {
        owner.markChanged(true)
    }

    override fun getOpacity(): Float {
        return getValueAt(currentTime)
    }

    override fun getValueAt(startTime: Double): Float {
        // The duration is getTimeOffset, which is startTime minus a zero stretch: 4000 + 40 =
        // 4040.
        val duration: Double = getTimeOffset()
        return getInterpolatedValue(startTime, duration)
    }

    /**
     * Linear progress of curTime over curDuration minus the spread.
     * @param curTime  Time to evaluate
     * @param curDuration  Total duration
     * @return Progress ratio, or 0 when curDuration is not positive.
     */
    override fun getInterpolatedValue(curTime: Double, curDuration: Double): Float {
        if (curDuration <= 0) {
            return 0F
        }
        // Progress divides by the duration minus the spread. With duration 4040 and time 2000,
        // 2000 / 4000 gives 0.5. The result is not clamped, so it can exceed 1 or be negative.
        return (curTime / (curDuration - spread)).toFloat()
    }

    override fun getStartTime(): Double {
        // The start time is the base value plus the spread, 4040, which is also the duration used
        // by getValueAt.
        return baseValue + this.spread
    }

    override fun getInPoint(): Double {
        return baseValue
    }

    override fun getParentStartTime(): Double {
        return 0.0
    }

    override fun getLayer(): Any? {
        return this.ps
    }

    override fun layerToCompTime(t: Double): Double {
        return t
    }

    override fun compToLayerTime(t: Double): Double {
        return t
    }

    override fun getTimeOffset(): Double {
        return getStartTime() - getStretchFactor()
    }

    override fun getStartOffset(): Double {
        return currentTime
    }

    override fun <T> createKeyframeCreator(keyframe: Keyframe<T>): Layer.IKeyframeCreator<T> {
        // Every keyframe shares the same creator from Layer.g0; the unchecked cast relies on it
        // working for any T.
        return Layer.g0 as Layer.IKeyframeCreator<T>
    }

    override fun getCurrentTime(): Double {
        return currentTime
    }

    override fun getCurrentProgress(): Float {
        return getValueAt(currentTime)
    }

    // The field's keyframes span up to its start time, the same value getValueAt divides by.
    override fun getEndTime(): Double {
        return getStartTime()
    }

    override fun getMaxTime(): Double {
        return getStartTime()
    }
}

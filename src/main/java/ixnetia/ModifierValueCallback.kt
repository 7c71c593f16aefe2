package ixnetia

import app.async.HideListener
import app.lottie.Timeline
import app.particle.ParticleFieldModifier
import app.particle.ParticleSystem
import app.util2.ActionDispatcher

/**
 * The time line a particle modifier's curve is edited on: the curve spans one particle lifetime,
 * which its ParticleFieldModifier keeps as the times 0 to its in-point (progress 0 to 1). Edit,
 * layer, composition and frame times are all that same lifetime time.
 */
internal class ModifierValueCallback(
    private val currentIndex: Int,
    private val particleSystem: ParticleSystem,
    private val modifier: ParticleFieldModifier
) : Timeline {

    override val observers: ActionDispatcher<HideListener> = ActionDispatcher()

    override fun toLayerTime(editTime: Double): Double = editTime

    override fun toFrameTime(t: Double): Double = t

    override fun getInPoint(): Double = 0.0

    /** The curve ends with the lifetime; there is no time beyond it. */
    override fun getOutPoint(): Double = modifier.getInPoint()

    override fun getStretch(): Double = 1.0

    override fun toCompTime(editTime: Double): Double = editTime

    /** Moves the curve's current time and redraws the particles with the value there. */
    override fun setEditTime(editTime: Double) {
        modifier.setTime(editTime)
        particleSystem.layer.markChanged(true)
        observers.dispatch { it.onHide() }
    }

    override fun toEditTime(t: Double): Double = t

    override fun getCurrentTime(): Double = modifier.getCurrentTime()

    override fun toLayerOffset(editTime: Double): Double = editTime - getInPoint()

    override fun fromLayerOffset(editTime: Double): Double = editTime + getInPoint()

    /** One particle lifetime, as the modifier measures it. */
    override fun getDuration(): Double = modifier.getInPoint()

    override fun reset() {
        setEditTime(0.0)
    }

    /** A newly opened curve editor starts at the beginning of the lifetime. */
    override fun setInitialAdd(initAdd: Boolean) {
        if (initAdd) {
            reset()
        }
    }

    override fun getCount(): Int = currentIndex

    /** Editing ends: the layer draws again at the composition's own time. */
    override fun start() {
        particleSystem.layer.markChanged(true)
    }
}

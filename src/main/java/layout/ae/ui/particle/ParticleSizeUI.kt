/*
 * Holds a particle layer for a size panel and exposes its particle system; `ff` always returns
 * null, so this panel supplies no binding.
 */
package layout.ae.ui.particle

import app.particle.ParticleLayer
import app.particle.ParticleSystem
import app.ui.binding.ParticleSizeBinding
import layout.common.iviews.ViewWithNotifyImpl

class ParticleSizeUI protected constructor() : ViewWithNotifyImpl(null) {
    lateinit var layer: ParticleLayer

    val currentParticle: ParticleSystem
        get() = layer.particleSystem!!

    override val ff: ParticleSizeBinding?
        get() = null
}

/*
 * Extends the layer state with an optional particle system state: cloning gives the copy its own
 * particle state through clone_2, and each load, prepare-save and save hook runs the base layer's
 * work first and then passes the same storage and flag on to the particle state, skipping it when
 * it is null.
 */
package com.airbnb.lottie.persist

import layout.ae.persist.ILayerStorage

class ParticleLayerState: LayerState() {
    var psState: ParticleSystemState? = null
    override fun clone(): LayerState {
        val state = ParticleLayerState()
        copyToLayer(state)
        return state
    }

    override fun copyToLayer(state: LayerState) {
        super.copyToLayer(state)
        (state as ParticleLayerState).apply {
            // A null source particle state leaves the target's particle state null.
            this.psState = this@ParticleLayerState.psState?.clone_2()
        }
    }

    override fun loadChildFast(persist: ILayerStorage) {
        super.loadChildFast(persist)
        psState?.loadChildFast(persist)
    }

    override fun loadChildJson(persist: ILayerStorage) {
        super.loadChildJson(persist)
        psState?.loadChildJson(persist)
    }

    override fun onPrepareSave() {
        super.onPrepareSave()
        psState?.onPrepareSave()
    }

    override fun saveChildFast(persist: ILayerStorage, forceSave: Boolean) {
        super.saveChildFast(persist, forceSave)
        psState?.saveChildFast(persist, forceSave)
    }

    override fun saveChildJson(persist: ILayerStorage, forceSave: Boolean) {
        super.saveChildJson(persist, forceSave)
        psState?.saveChildJson(persist, forceSave)
    }
}

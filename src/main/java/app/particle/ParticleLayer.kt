/*
 * Wraps a ParticleSystem in a 3D, volume-bearing layer and keeps the layer's saved
 * ParticleLayerState bound to that system. Instances come only from the companion factories:
 * create builds a fresh system, and createFromState rebuilds one from saved state through
 * restoreState. The particleSystem setter is the single place that links the state's psState to
 * the live system's particleState and marks the layer changed. Resource checks, export collection,
 * cloning and attach/detach all read the system through ps!!, so they expect a system to be
 * installed.
 */
package app.particle

import ae.melvinor.ResourceHolder
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.model.layer.ExtrudableLayer
import com.airbnb.lottie.persist.LayerState
import com.airbnb.lottie.persist.MeshInfo
import com.airbnb.lottie.persist.ParticleLayerState
import com.airbnb.lottie.persist.ParticleSystemState
import com.elrirel.utils.FileUtils

/**
 * Layer that hosts a particle system.
 */
class ParticleLayer : ExtrudableLayer {
    /**
     * Backing field for particleSystem; both factories fill it before returning, and the members
     * below dereference it with !!.
     */
    private var ps: ParticleSystem? = null

    /**
     * メッシュプレビューが有効かどうかを示します
     * Indicates whether mesh preview is enabled
     */
    var useMeshPreview: Boolean = false
        set(useMeshPreview) {
            // Only a real change is stored and triggers markChanged(true), so setting the same value causes
            // no redundant refresh.
            if (this.useMeshPreview != useMeshPreview) {
                field = useMeshPreview
                this.markChanged(true)
            }
        }

    /**
     * Private so that every instance passes through create or createFromState, which install a
     * particle system.
     */
    private constructor(container: CompositionModel) :
            super(container.getComposition(), container)

    override fun onAttached() {
        super.onAttached()
        // The particle system joins frame updates only while the layer is active, and onDetached removes
        // it again.
        ps!!.registerFrameListener()
    }

    override fun createDefaultState(): LayerState {
        return ParticleLayerState()
    }

    override fun supports2DEffects(): Boolean {
        return false
    }

    override fun set3DMode(enable: Boolean) {
    }

    override fun onDetached() {
        super.onDetached()
        ps!!.unregisterFrameListener()
    }

    override fun getDisplayName(): String? {
        return getLayerName()
    }

    var particleSystem: ParticleSystem?
        get() = this.ps
        set(ps) {
            // Nothing happens for the same instance; a new non-null system has its particleState
            // written into the layer state, so saving and the live system share one object, and
            // the layer is flagged modified; setting null skips that binding but still refreshes.
            if (this.ps != ps) {
                this.ps = ps
                if (ps != null) {
                    (c as ParticleLayerState).psState = ps.particleState
                    setModified(true)
                }
                markChanged(true)
            }
        }

    /**
     * The layer is first initialised as a Particle-type layer in its container, then the new
     * system goes through the setter so that the binding and the refresh happen.
     */
    fun createParticleSystem() {
        initNewLayer(getContainerParent(), Layer.LayerType.Particle)
        particleSystem = ParticleSystem(this)
        (c as ParticleLayerState).psState = ps!!.particleState
    }

    /**
     * Returns true if the base layer uses the resource or if its id equals either the particle
     * resource id or the mask resource id; a null resource gives false.
     */
    override fun usesResource(res: ResourceHolder?): Boolean {
        if (res == null) {
            return false
        }
        if (super.usesResource(res)) {
            return true
        }
        val resid1 = this.ps!!.resourceIdParam.w()

        if (resid1 != null && resid1 == res.id) {
            return true
        }
        val resid2 = this.ps!!.maskResIdParam.w()
        return resid2 != null && resid2.equals(res.id)
    }

    override fun hasVolume(): Boolean {
        return true
    }

    /**
     * Adds files only for a sphere emitter whose mesh uri is not an assets uri: the resolved mesh
     * path, plus the preview file when previewUri is non-empty and readable.
     */
    override fun collectExportFiles(fileToAdd: MutableList<String>) {
        super.collectExportFiles(fileToAdd)
        if (this.ps!!.isEmitterSphereType()) {
            val meshInfo = ps!!.meshInfoParam.w()
            if (meshInfo != null && !FileUtils.isAssetsUri(meshInfo.uri)) {
                val file = resolveFilePath(meshInfo.uri)
                fileToAdd.add(file!!)

                if (meshInfo.previewUri != null && meshInfo.previewUri!!.isNotEmpty()) {
                    val previewFile = resolveFilePath(meshInfo.previewUri)
                    if (FileUtils.isReadableFile(previewFile)) {
                        fileToAdd.add(previewFile!!)
                    }
                }
            }
        }
    }

    /**
     * Unlike usesResource, only the particle resource id is checked here, not the mask resource
     * id.
     */
    override fun acceptsResource(resourceLayer: ResourceHolder?): Boolean {
        if (resourceLayer == null) {
            return false
        }
        if (super.acceptsResource(resourceLayer)) {
            return true
        }
        val resid1 = this.ps!!.resourceIdParam.w()
        val rid = resourceLayer.id
        return resid1 != null && rid == resid1
    }

    /**
     * The state must be a ParticleLayerState with a non-null psState; a new system is built from
     * it and installed through the setter, which rebinds psState to that system's particleState.
     */
    override fun restoreState(layerState: LayerState?) {
        super.restoreState(layerState)
        particleSystem = ParticleSystem(this, (layerState as ParticleLayerState).psState!!)
    }

    override fun clone(): Layer {
        val cloneState = ParticleLayerState()
        // The clone starts from an empty particle state, and copySettingsTo then copies this layer's particle
        // state into it.
        cloneState.psState = ParticleSystemState()
        val newLayer: ParticleLayer = createFromState(this.getContainerParent(), cloneState)
        copySettingsTo(newLayer)
        return newLayer
    }

    /**
     * The target's layer state must be a ParticleLayerState whose psState is set, as clone
     * arranges; this layer's particle state is copied into it.
     */
    override fun copySettingsTo(other: Layer?) {
        super.copySettingsTo(other)
        val state = other!!.getLayerState() as ParticleLayerState
        val srcState = ps!!.particleState
        val dstState = state.psState!!
        srcState.copyTo(dstState, false)
    }

    override fun is3D(): Boolean {
        return true
    }

    companion object {
        /**
         * Path for a brand-new layer with a default particle system.
         */
        fun create(container: CompositionModel): ParticleLayer {
            val layer = ParticleLayer(container)
            layer.createParticleSystem()
            return layer
        }

        /**
         * Path for loading and cloning; the layer's system comes from the given state.
         */
        fun createFromState(container: CompositionModel, state: ParticleLayerState): ParticleLayer {
            val layer = ParticleLayer(container)
            layer.restoreState(state)
            return layer
        }
    }
}

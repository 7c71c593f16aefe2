/*
 * Keeps an ordered list of 3D models for one layer, mirrored by the model-state list in
 * Pure3DLayerState. Adding and removing go through aa and ja, which update both lists in matching
 * positions and pass the list to modelsValue. A new layer comes from create, which sets the layer
 * type. A saved one comes from the state constructor, which rebuilds each model by kind in
 * restoreState. Layer events such as attach, detach, visibility and change notices are forwarded
 * to every model. Cloning creates a fresh layer and re-adds copied models through aa, so the
 * clone's state list is rebuilt too.
 */
package com.airbnb.lottie.model.layer

import android.text.TextUtils
import app.config.MakerHub
import app.glb.CylinderModel
import com.airbnb.lottie.model.pure3d.GlbModel
import app.util2.KeyedExecutor
import app.util2.ListUtils
import ae.melvinor.ResourceHolder
import com.airbnb.lottie.persist.LayerState
import com.airbnb.lottie.persist.Pure3DLayerState
import com.elrirel.R
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils
import java.util.concurrent.CopyOnWriteArrayList

class Pure3DLayer private constructor(container: CompositionModel) : ExtrudableLayer(container.composition, container) {
    /**
     * A copy-on-write list lets the many loops here iterate while models are added or removed,
     * each loop seeing a snapshot.
     */
    private val models: CopyOnWriteArrayList<Pure3DModel> = CopyOnWriteArrayList()
    private val modelsValue = com.airbnb.lottie.model.SwitchableChangeSource<List<Pure3DModel>>()

    /**
     * Unlike create, this path skips initPure3DType and rebuilds the layer from the saved state.
     */
    constructor(container: CompositionModel, state: Pure3DLayerState) : this(container) {
        restoreState(state)
    }

    companion object {
        /**
         * Created on first access and shared by every Pure3DLayer, since it lives in the
         * companion.
         */
        val lazyManager: Lazy<KeyedExecutor> = lazy({ KeyedExecutor() })

        fun create(container: CompositionModel): Pure3DLayer {
            val ret = Pure3DLayer(container)
            ret.initPure3DType()
            return ret
        }

        private fun isSameModel(model: Pure3DModel, other: Pure3DModel): Boolean = other == model
    }

    override fun createDefaultState(): LayerState = Pure3DLayerState()

    override fun supports2DEffects(): Boolean = false

    override fun notifyLayerChanged() {
        super.notifyLayerChanged()
        for (m in models) {
            m.onLayerUpdated(this)
        }
    }

    /**
     * This layer always reports itself as 3D, so the toggle is ignored.
     */
    override fun set3DMode(enable: Boolean) {}

    override fun onAttached() {
        super.onAttached()
        for (m in models) {
            m.F()
        }
    }

    /**
     * An empty model list counts as ready.
     */
    fun areAllModelsReady(): Boolean {
        for (model in models) {
            if (!model.canRender()) {
                return false
            }
        }

        return true
    }

    /**
     * Falls back from the layer name, to the first model's r(), to the models string from the
     * current activity.
     */
    override fun getDisplayName(): String {
        if (!TextUtils.isEmpty(getLayerName())) {
            return getLayerName()
        }

        if (models.size > 0) {
            val name = models[0].r()
            if (!TextUtils.isEmpty(name)) {
                return name
            }
        }

        return MakerHub.getCurrentActivity().getString(R.string.models)
    }

    fun initPure3DType() {
        initNewLayer(getContainerParent(), Layer.LayerType.Pure3D)
    }

    /**
     * An out-of-range index appends; for example, with 3 models, index 5 or -1 adds the model at
     * position 3, while index 1 inserts it at 1. Each branch adds the state at the same position,
     * so both lists keep the same order.
     */
    fun aa(model: Pure3DModel, index: Int = -1) {
        if (TextUtils.isEmpty(getLayerName()) && models.size < 1) {
            setLayerName(model.r())
        }

        if (index < 0 || index >= models.size) {
            getPure3DState().addModelState(model.w()!!, models.size)
            models.add(model)
        }
        else {
            models.add(index, model)
            getPure3DState().addModelState(model.w()!!, index)
        }

        model.updateKeyframeAnimation()
        modelsValue.o(null, models)
        // Notifies only when this is the sole model and the layer still has no name.
        if (models.size == 1 && TextUtils.isEmpty(getLayerName())) {
            notifyLayerChanged()
        }

        markChanged(true)
    }

    /**
     * A null resource is never in use; otherwise the layer matches if the base class or any
     * model's A reports it.
     */
    override fun usesResource(res: ResourceHolder?): Boolean {
        res ?: return false
        if (super.usesResource(res)) {
            return true
        }

        for (m in models) {
            if (m.A(res)) {
                return true
            }
        }

        return false
    }

    fun ba(model: Pure3DModel): Boolean = models.contains(model)

    override fun hasVolume(): Boolean = true

    fun getPure3DState(): Pure3DLayerState = getLayerState() as Pure3DLayerState

    fun ca(model: Pure3DModel): Int = ListUtils.indexOf(models) { other -> isSameModel(model, other) }

    /**
     * Collects relurl for each model where z() holds and relurl is non-empty. It throws with the
     * layer name and its 1-based position if that model's file cannot be read. It also adds the
     * preview path when the preview is not a local file by HttpManage and its cached file is
     * readable.
     */
    fun collectModelPaths(path: MutableList<String?>) {
        for (m in models) {
            if (!m.z()) {
                continue
            }
            val state = m.w()
            if (TextUtils.isEmpty(state!!.relurl)) {
                continue
            }

            if (!FileUtils.isReadableFile(m.getResolvedPath())) {
                throw IllegalStateException(MakerHub.getCurrentActivity().getString(R.string.modellost) + ": " + getLayerName() + "," + MakerHub.getCurrentActivity()
                    .getString(R.string.layer) + ":" + (getIndexInParent() + 1))
            }

            path.add(state.relurl)

            val previewUrl = state.previewUrl
            if (TextUtils.isEmpty(previewUrl)) {
                continue
            }

            m.cachePreviewUrl()
            // previewUrl is read again because cachePreviewUrl runs in between.
            val prevPath = state.previewUrl
            if (prevPath != null) {
                if (!HttpManage.isLocalFile(prevPath) && FileUtils.isReadableFile(m.previewPath)) {
                    // store the preview relative to the local root when it lies inside it
                    val localpath = composition.rootDir
                    // For example, with rootDir "/a/b/" and a preview at "/a/b/p/x.png", the added
                    // path is "p/x.png".
                    if (prevPath.startsWith(localpath)) {
                        val substr = prevPath.substring(localpath.length)
                        path.add(substr)
                    }
                    else {
                        path.add(state.previewUrl)
                    }
                }
            }
        }
    }

    fun ga(): CopyOnWriteArrayList<Pure3DModel> = models

    /**
     * Only models where E() holds follow the layer's visibility.
     */
    override fun setVisible(show: Boolean) {
        super.setVisible(show)
        for (m in models) {
            if (m.E()) {
                m.isActive = show
            }
        }
    }

    override fun acceptsResource(resourceLayer: ResourceHolder?): Boolean {
        if (super.acceptsResource(resourceLayer)) {
            return true
        }
        for (m in models) {
            // If the base check fails and a model exists, a null resource throws here through the
            // non-null assertion.
            if (m.d(resourceLayer!!)) {
                return true
            }
        }

        return false
    }

    /**
     * The state is removed before the model. The return value reports whether the model was in the
     * list.
     */
    fun ja(model: Pure3DModel): Boolean {
        getPure3DState().removeModelState(model.w()!!)
        val removed = models.remove(model)
        model.updateAnimationState()
        modelsValue.o(null, models)
        if (models.size == 0 && TextUtils.isEmpty(getLayerName())) {
            notifyLayerChanged()
        }

        markChanged(true)
        return removed
    }

    /**
     * Calls O(true) on the matching model and O(false) on all others, so a null argument clears
     * the flag on every model.
     */
    fun ka(model: Pure3DModel?) {
        for (m in models) {
            if (m == model) {
                m.O(true)
            }
            else {
                m.O(false)
            }
        }

        markChanged(true)
    }

    /**
     * The kind is chosen in order: isCylinder first, then isGlb, then a mesh model of the stored
     * type. Models are added directly rather than through aa, because the state list already holds
     * their states and must not gain duplicates.
     */
    override fun restoreState(layerState: LayerState?) {
        super.restoreState(layerState)
        val state = layerState as Pure3DLayerState
        for (modelState in state.modelStates) {
            val model: Pure3DModel
            if (modelState.isCylinder) {
                val model1 = CylinderModel(this)
                model = model1
                model1.B(modelState)
            }
            else if (modelState.isGlb) {
                val model1 = GlbModel(this)
                model = model1
                model1.B(modelState)
            }
            else {
                val model1 = Pure3DMeshModel(this, modelState.modelType)
                model = model1
                model1.B(modelState)
            }

            models.add(model)
            model.updateKeyframeAnimation()
        }
    }

    fun ea(): com.airbnb.lottie.model.SwitchableChangeSource<List<Pure3DModel>> = modelsValue

    /**
     * Throws if this layer has no container parent.
     */
    override fun clone(): Layer {
        val ret = create(getContainerParent()!!)
        copySettingsTo(ret)
        return ret
    }

    override fun copySettingsTo(layer: Layer?) {
        super.copySettingsTo(layer)
        val l = layer as Pure3DLayer
        for (model in models) {
            val m: Pure3DModel = model.e(l)
            // Goes through aa (insert) so the clone's state list gains each copied model state in
            // the same order.
            l.aa(m)
        }
    }

    override fun is3D(): Boolean = true

    override fun onDetached() {
        super.onDetached()
        for (model in models) {
            model.H()
            model.onLayerAttached(this)
        }
    }
}

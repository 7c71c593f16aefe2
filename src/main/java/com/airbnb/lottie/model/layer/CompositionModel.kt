/*
 * Keeps a composition layer that itself contains layers, holding in step the ordered model list, a
 * parallel list of render layers, id lookup maps and the persisted CompositionModeState. Edits go
 * through addLayers and removeLayers; the public wrappers then call refreshLayers to rebuild
 * adjustment-parent links from list order, and refreshTiming to recompute end times up the
 * container chain. Draw requests build up under stateLock through updateState and enqueueState and
 * are collected by takeState on the render side. For nested models, Wa marks the model dirty and
 * Fb, on the UI thread, either reuses the cached result file or calls rebuildComposition, which
 * renders every frame on a background pool into a video through FrameExporter and reports to
 * Listener. ViewportMapper converts between composition pixels and the world units of the 3D
 * scene.
 */
package com.airbnb.lottie.model.layer

import app.animation.timeline.RenderLayer
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.text.TextUtils
import androidx.annotation.UiThread
import app.animation.animatable.AnimatableValue
import app.animation.animatable.FloatAnimatable
import app.config.MakerHub
import analytics.BitmapPool
import app.callback.ActionCallback
import android.util.LongSparseArray
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.content.Mask
import com.airbnb.lottie.model.DrawRequest
import com.airbnb.lottie.persist.LayerState
import com.airbnb.lottie.persist.Point3D
import com.facebook.common.internal.Preconditions
import com.sellelix.math.Matrix4
import com.sellelix.math.Vector3
import com.elrirel.R
import com.elrirel.data.MySize
import com.elrirel.data.maker_entity.FontNameAndPath
import com.elrirel.utils.FileUtils
import app.encode.FrameExporter
import app.encode.Mp4Writer
import app.geom.RectPool
import layout.ae.persist.IdGenerator
import app.render2.Filament3DManager
import app.render2.ResourceTracker
import app.render2.writeWorldPosition
import ae.melvinor.ResourceHolder
import animation.keyframe.SceneManager
import animation.keyframe.WorldCoordinates
import app.ui.TextLayoutUtils
import app.util2.ActionDispatcher
import app.util2.AppLogger
import app.util2.CancelToken
import app.util2.ListUtils
import app.util2.ThreadPools
import java.util.Collections
import java.util.Hashtable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * isRootComposite separates the top-level model from nested ones. A root model has no resource
 * holder, never rebuilds in onAttached and reports the content duration from getDuration. The
 * secondary constructors below choose the container and either set up a fresh layer or restore
 * saved state.
 */
class CompositionModel(
    comp: LottieComposition,
    containerParent: CompositionModel?,
    val isRootComposite: Boolean
) : ExtrudableLayer(comp, containerParent) {
    /**
     * Created lazily by xb() under layerLock. Fb releases it for nested models and
     * releaseRenderQueue for root models. rebuildComposition does not use this queue; it makes its
     * own through createRenderQueue.
     */
    var renderQueue: CompositionLayerRenderer? = null
        private set
    /**
     * Set in onAttached for nested models only. Root models keep it null, and usesResource ignores
     * it for them.
     */
    var resourceLayer: ResourceHolder? = null
        private set
    /**
     * Memo for getContentDuration(); null means it must be recomputed. refreshTiming() resets it,
     * and Jd writes it directly.
     */
    var cachedDuration: Double? = null

    /**
     * Progress of the background frame render, from 0 to 1. rebuildComposition sets 1 when there
     * are no layers, and renderFrames keeps it below 1 until the last frame has been queued.
     */
    var renderProgress = 0f
        private set
    /**
     * System.nanoTime() taken when a render ends, either by cancel or by finishing.
     */
    var lastRenderNanos: Long = 0
        private set
    /**
     * True while renderFrames runs past its first cancel check; its finally block resets it.
     */
    var isRendering: Boolean = false
        private set

    /**
     * The draw request last handed out by takeState. It is returned again when nothing new is
     * pending.
     */
    private var currentState: DrawRequest? = null
    /**
     * Collects changes from updateState and enqueueState until takeState moves it to currentState.
     * Both fields are read and written only under stateLock.
     */
    private var pendingState: DrawRequest? = null

    /**
     * Assigned by initNewLayer or restoreState. getScene3D checks isInitialized, but applyProgress
     * and applyProgressBase use it directly, so one of those two must have run first.
     */
    lateinit var layer3dScene: Scene3DLayer

    /**
     * Progress as seen on the main thread; renderStartValue is the value for other threads (see
     * updateProgress).
     */
    var progressValue = 0f
        private set

    /**
     * Cache behind getVisibleLayers; refreshLayers clears it.
     */
    private var visibleLayerList: MutableList<Layer> = ArrayList()
    /**
     * Id lookup that addLayers uses to skip layers already present; removeLayers deletes entries.
     */
    private val layerById = LongSparseArray<Layer>()
    /**
     * Id-to-render-layer map, filled by registerBaseLayers and emptied one id at a time by
     * removeRenderLayerById.
     */
    private val baseLayerById = LongSparseArray<BaseLayer>()

    /**
     * The layer order itself. Index 0 is the front, and addLayer, addLayerList and reinsertLayers
     * insert there. baseLayers holds the matching render layers at the same positions, as long as
     * both lists are changed only through addLayers and removeLayers.
     */
    val models: MutableList<Layer> = Collections.synchronizedList(ArrayList())
    /**
     * Render layers from each model's getRenderer(), in models order. updateMattes pairs
     * neighbours in this list.
     */
    val baseLayers: MutableList<BaseLayer> = Collections.synchronizedList(ArrayList())

    /**
     * Built on first access from this model and its state; the two IBL values below are created
     * through it.
     */
    val modelLazy: Lazy<com.airbnb.lottie.model.NamedAnimatables> = lazy {
        com.airbnb.lottie.model.NamedAnimatables(this, compositionModeState)
    }

    /**
     * Stored under "ibl_intensity". The factory passes yb() as the second FloatAnimatable
     * argument, and yb() is read only once, when this lazy first runs, so the lighting state at
     * that moment decides the number.
     */
    val iblIntensityLazy: Lazy<AnimatableValue<Float, Float>> = lazy {
        modelLazy.value.a("ibl_intensity", null, { this.a }, { layer: Layer ->
            FloatAnimatable(layer.a, yb())
        })
    }

    /**
     * Same pattern under "ibl_rotation", with 0f in place of yb().
     */
    val iblRotationLazy: Lazy<AnimatableValue<Float, Float>> = lazy {
        modelLazy.value.a("ibl_rotation", null, { this.a }, { layer: Layer ->
            FloatAnimatable(layer.a, 0f)
        })
    }

    /**
     * Guards pendingState and currentState.
     */
    private val stateLock = Any()
    /**
     * Extra render layers registered with Sa and dropped with Cd. getRenderLayerById searches them
     * after baseLayerById, and getFontsInfoList and releaseRenderer also walk them.
     */
    private val renderLayers = ArrayList<BaseLayer>()
    /**
     * Set by Wa and consumed by Fb. renderFrames' cleanup and propagateRedraw also read it to
     * decide what to do.
     */
    private val isDirty = AtomicBoolean(false)
    /**
     * Receives the rebuild events from renderFrames, on the thread that runs it.
     */
    val listeners = ActionDispatcher<Listener>()

    /**
     * Stays -1 until the first off-main progress arrives. registerBaseLayers pushes the value into
     * new render layers only once it is 0 or more.
     */
    var renderStartValue: Float = -1f
        private set

    /**
     * One SceneManager per thread id; renderCache reads the entry for the calling thread.
     */
    private val renderQueues = Hashtable<Long, SceneManager>()
    /**
     * Token for the rebuild in flight. rebuildComposition cancels it and installs a new one;
     * cancelRebuild only cancels it.
     */
    private var cancelToken: CancelToken = CancelToken()
    /**
     * Id of the thread that built the model, compared by checkUiThread(false).
     */
    private val uiThreadId: Long = Thread.currentThread().id

    /**
     * The setter throws on a null value (value!!). It writes the state and requests a redraw
     * through invalidateAntialiasing only when the value differs from the stored one, and it
     * returns the value it was given. The getter reads the state.
     */
    val antialiasingSetting = com.airbnb.lottie.model.ObservableProperty<Boolean>({ value ->
        val valueChanged = compositionModeState.globalAntialiasing != value!!
        if (valueChanged) {
            compositionModeState.globalAntialiasing = value
            invalidateAntialiasing()
        }
        value
    }, { compositionModeState.globalAntialiasing })

    /**
     * Same pattern for dithering, which also triggers invalidateAntialiasing.
     */
    val ditheringSetting = com.airbnb.lottie.model.ObservableProperty<Boolean>({ value ->
        val valueChanged = compositionModeState.dithering != value!!
        if (valueChanged) {
            compositionModeState.dithering = value
            invalidateAntialiasing()
        }
        value
    }, { compositionModeState.dithering })

    val viewportMapper: ViewportMapper = ViewportMapper()
    /**
     * Keyed by layer id and cleared under layerLock by clearLayerCache after mask changes or the
     * layer change callback e.
     */
    val layerCache = HashMap<Long, ImageLayer.OutlineCache>()

    // The stored properties above under the names their callers use.
    fun Ec(): CompositionLayerRenderer? = renderQueue
    /**
     * Overwrites the duration memo; passing null makes getContentDuration recompute on its next
     * call.
     */
    fun Jd(duration: Double?) { cachedDuration = duration }
    fun Nc(): ViewportMapper = viewportMapper
    fun Ub(): Float = renderProgress
    fun Vb(): ActionDispatcher<Listener> = listeners
    fun Wb(): Long = lastRenderNanos
    fun ec(): com.airbnb.lottie.model.ObservableProperty<Boolean> = ditheringSetting
    fun kc(): com.airbnb.lottie.model.ObservableProperty<Boolean> = antialiasingSetting
    fun mc(): Lazy<AnimatableValue<Float, Float>> = iblIntensityLazy
    fun nc(): Lazy<AnimatableValue<Float, Float>> = iblRotationLazy
    fun nd(): Boolean = isRootComposite

    /**
     * Of these callbacks only e acts, clearing layerCache; all the others are empty.
     */
    var layerChangeListener: Layer.ChangeListener = object : Layer.ChangeListener {
        override fun a(layer: Layer, from: Layer.LayerChangedFrom) {
        }

        override fun b(layer: Layer) {
        }

        override fun c(layer: Layer, from: Layer.LayerChangedFrom) {
        }

        override fun d(layer: Layer) {
        }

        override fun e(layer: Layer, from: Layer.LayerChangedFrom) {
            clearLayerCache()
        }

        override fun f(layer: Layer) {
        }

        override fun g(layer: Layer) {
        }

        override fun h(layer: Layer) {
        }

        override fun i(layer: Layer) {
        }

        override fun j(layer: Layer, from: Layer.LayerChangedFrom) {
        }

        override fun k(layer: Layer, from: Layer.LayerChangedFrom) {
        }

        override fun l(layer: Layer, from: Layer.LayerChangedFrom) {
        }
    }

    /**
     * Builds a fresh nested model inside containerParent. initNewLayer sets it up as a PreComp
     * with the composition size, default timing, a new scene and a new resource id.
     */
    constructor(
        comp: LottieComposition,
        containerParent: CompositionModel
    ) : this(comp, containerParent, false) {
        this.initNewLayer(containerParent, Layer.LayerType.PreComp)
    }

    /**
     * Root model rebuilt from saved state, with no container.
     */
    constructor(comp: LottieComposition, state: CompositionModeState) : this(
        comp,
        null,
        true
    ) {
        restoreState(state)
    }

    /**
     * Nested model rebuilt from saved state; clone() uses this form.
     */
    constructor(
        comp: LottieComposition,
        containerParent: CompositionModel,
        state: CompositionModeState
    ) : this(comp, containerParent, false) {
        restoreState(state)
    }

    /**
     * Each new state gets a fresh id from IdGenerator and is prepared by initForNewCreate before
     * it is returned.
     */
    override fun createDefaultState(): LayerState {
        val defaultState = CompositionModeState(IdGenerator.nextId().toLong(), true)
        defaultState.initForNewCreate()
        return defaultState
    }

    fun getLayers(): List<Layer> = this.models

    /**
     * Mask changes make the cached per-layer outlines stale.
     */
    override fun invertMask(maskId: Int) {
        super.invertMask(maskId)
        clearLayerCache()
    }

    /**
     * Inserts layers at idx in models, baseLayers and the id maps, and also in the saved state
     * unless addToState is false, then flushes the pending draw request. It does not call
     * onAttached, relink parents or refresh timing; addLayer, insertLayer, ed and addLayerList do
     * that afterwards.
     */
    @UiThread
    fun addLayers(
        inputlayers: List<Layer>,
        idx: Int,
        addToState: Boolean = true
    ) {
        // With the default argument this check does nothing; see checkUiThread.
        checkUiThread()

        var checkedLayers = inputlayers
        // A single layer that is already registered ends the whole call with a warning.
        if (checkedLayers.size == 1) {
            if (this.layerById.get(checkedLayers[0].getLayerId()) != null) {
                AppLogger.w("Layer", "duplicate add layer")
                return
            }
        } else {
            // With several layers, those already registered are dropped and the rest are inserted.
            // Example: inputs [X, Y] with X registered give checkedLayers [Y]. An empty input list
            // passes through and inserts nothing.
            var onlyNewLayers = true
            for (l_ in checkedLayers) {
                if (this.layerById.get(l_.getLayerId()) != null) {
                    onlyNewLayers = false
                    break
                }
            }
            if (!onlyNewLayers) {
                val newLayers = ArrayList<Layer>()
                for (l_ in inputlayers) {
                    if (this.layerById.get(l_.getLayerId()) == null) {
                        newLayers.add(l_)
                    }
                }
                checkedLayers = newLayers
            }
        }
        // Ids and ownership are registered before insertion, so the render layers from getRenderer() must
        // already exist; registerBaseLayers fails on a null.
        for (l in checkedLayers) {
            this.layerById.put(l.getLayerId(), l)
            l.setContainerParent(this)
        }

        // An idx past the end appends to both lists. Example: with 3 models and idx 5, the layers
        // go to the end of models and their render layers to the end of baseLayers. insertLayer
        // and ed clamp idx into range before calling.
        if (this.models.size >= idx) {
            this.models.addAll(idx, checkedLayers)
            registerBaseLayers(idx, checkedLayers)
        } else {
            this.models.addAll(checkedLayers)
            registerBaseLayers(this.baseLayers.size, checkedLayers)
        }
        // restoreState passes false because its layers already come from
        // compositionModeState.layerStates.
        if (addToState) {
            compositionModeState.addLayer(checkedLayers, idx)
        }
        // Calls e() on the pending draw request so the next takeState sees the change.
        this.flushStateCurrentAll()
        checkLayerList()
    }

    /**
     * The base class's layer state cast to CompositionModeState. createDefaultState and
     * restoreState supply that type.
     */
    val compositionModeState: CompositionModeState
        get() = super.getLayerState() as CompositionModeState

    /**
     * Cached until refreshTiming() clears it. AdjustmentLayer and Scene3DLayer layers do not count.
     */
    fun getContentDuration(): Double {
        val cached = cachedDuration
        if (cached != null) {
            return cached
        }
        // The result starts at 0, so an empty model, or one holding only adjustment and 3D layers,
        // caches and returns 0.
        var maxTime = 0.0
        for (layer in getModelList()) {
            if (layer !is AdjustmentLayer && layer !is Scene3DLayer) {
                val endTime = layer.getEndTime()
                if (endTime > maxTime) {
                    maxTime = endTime
                }
            }
        }
        cachedDuration = maxTime
        return maxTime
    }

    /**
     * Drops the render layer from renderLayers and detaches its layer. A null argument only runs
     * the remove.
     */
    fun Cd(baseRenderLayer: BaseLayer?) {
        this.renderLayers.remove(baseRenderLayer)
        if (baseRenderLayer != null) {
            baseRenderLayer.layer.onDetached()
        }
    }

    /**
     * Throws if the composition reports no bounds.
     */
    override fun getLayerRect(): RectF {
        return composition.getBounds()!!
    }

    /**
     * Removes the layers from models, both id maps, baseLayers (through removeRenderLayerById,
     * which re-pairs mattes) and the saved state. It neither detaches the layers nor relinks
     * parents; removeLayer, removeLayerList and the move methods handle that.
     */
    fun removeLayers(removedlayers: List<Layer>) {
        this.checkUiThread()

        this.models.removeAll(removedlayers)
        for (l in removedlayers) {
            this.layerById.remove(l.getLayerId())
            // Each id triggers its own updateMattes pass inside removeRenderLayerById.
            removeRenderLayerById(l.getLayerId())
            compositionModeState.removeLayer(l)
        }
        this.flushStateCurrentAll()
        checkLayerList()
    }

    /**
     * Same filter as getContentDuration but uses getPlaybackEnd() and caches nothing.
     */
    fun maxLayerEndTime(): Double {
        var maxTime = 0.0
        for (layer in getModelList()) {
            if (layer !is AdjustmentLayer && layer !is Scene3DLayer) {
                val endTime = layer.getPlaybackEnd()
                if (endTime > maxTime) {
                    maxTime = endTime
                }
            }
        }
        return maxTime
    }

    /**
     * Moves the given layers to the front: they are removed everywhere and inserted at index 0,
     * and then parents and timing are refreshed. Listeners hear only about the count change, and
     * only when isActiveOrContainer is true.
     */
    fun reinsertLayers(layers: List<Layer>) {
        removeLayers(layers)
        addLayers(layers, 0)
        this.refreshLayers()
        this.refreshTiming()
        if (composition.isActiveOrContainer(this)) {
            this.notifyLayerChanged()
            composition.getCountListeners().dispatch(Layer.dispatchKey(this, "onLayerCountChange")) { observer -> observer.a() }
        }
    }

    /**
     * Throws if the composition size is null.
     */
    override fun getLayerSize(): MySize {
        return composition.getSize()!!
    }

    /**
     * Moves the layer, together with the layers it controls, one step down in the render order.
     * @return 0 on success, -1 no layers, -2 layer is not in list,
     * -5 layer is already the last one, -6 layer is the last child of its parent
     */
    fun moveLayerDown(layer: Layer): Int {
        // checkCompositionState has an empty body.
        this.checkCompositionState()
        if (this.models.size < 1) {
            AppLogger.w("Layer", "no layer exist")
            return -1
        }
        if (!this.models.contains(layer)) {
            AppLogger.w("Layer", "layer is not contained in list")
            return -2
        }
        if (this.models[this.models.size - 1] == layer) {
            AppLogger.w("Layer", "is the last one")
            return -5
        }
        // When qa on the parent is true for this layer, the move is refused with -6.
        if (layer.getAdjustParent() != null && layer.getAdjustParent().qa(layer)) {
            AppLogger.w("Layer", "it is the last child of parent")
            return -6
        }
        val controlledLayers: ArrayList<Layer>
        // An adjustment layer moves together with all its Qb descendants, itself first, so the
        // group stays contiguous.
        if (layer is AdjustmentLayer) {
            controlledLayers = ArrayList(this.Qb(layer))
            controlledLayers.add(0, layer)
        } else {
            controlledLayers = ArrayList(1)
            controlledLayers.add(layer)
        }

        // The position just past the moved block, read before removal. Example: a layer at 2 with
        // descendants at 3 and 4 gives nextIdx 5, and listTail is the layer at 5.
        val nextIdx: Int = controlledLayers[controlledLayers.size - 1].getIndexInParent() + 1
        val listTail: Layer? =
            if (nextIdx < this.models.size) this.models[nextIdx] else null

        // The block already ends the list. Parents are relinked and -5 is returned without
        // changing the order.
        if (listTail == null) {
            AppLogger.w("Layer", "layer is the last layer in list")
            refreshLayers()
            return -5
        }

        // This removal shifts indices, so the target position is looked up again from listTail
        // rather than taken from nextIdx.
        removeLayers(controlledLayers)

        // With a plain layer below, the block goes directly after it.
        if (listTail !is AdjustmentLayer) {
            addLayers(controlledLayers, this.models.indexOf(listTail) + 1)
        } else {
            // With an adjustment layer below: when listTail.na() is true the block goes to the end
            // of the list. Otherwise it goes after pc(listTail), the deepest last descendant, so
            // it lands below that whole group, or directly after listTail when pc returns null.
            if (listTail.na()) {
                addLayers(controlledLayers, this.models.size)
            } else {
                val topOfLast: Layer? = this.pc(listTail)
                val adjustPos: Int = if (topOfLast != null) topOfLast.getIndexInParent() else listTail.getIndexInParent()
                addLayers(controlledLayers, adjustPos + 1)
            }
        }
        // addLayers does not relink, so getAdjustParent() here still returns the parent from
        // before the move; refreshLayers below then rebuilds the links.
        if (layer.getAdjustParent() != null) {
            layer.getAdjustParent().sa()
        }
        refreshLayers()
        this.flushStateCurrentAll()
        return 0
    }

    override fun getInPoint(): Double {
        return super.getInPoint()
    }

    /**
     * Nested models register with the composition, take a holder from getOrCreateCompResource, add
     * themselves to it, and start a rebuild when no readable result file exists. Root models clear
     * resourceLayer.
     */
    override fun onAttached() {
        super.onAttached()
        if (!isRootComposite) {
            composition.addComposite(this)
        }
        if (!isRootComposite) {
            // holder!! throws when the resource manager returns null.
            val holder = composition.getResourceManager().getOrCreateCompResource(this)
            this.resourceLayer = holder
            holder!!.addLayer(this)
        } else {
            this.resourceLayer = null
        }
        if (!isRootComposite && !isResultCached()) {
            this.rebuildComposition()
        }
    }

    /**
     * Acts only when startRender (Wa) has marked the model dirty, and clears the flag first. A cached
     * result is reused unless forcerebuild is set, and the render queue is released afterwards.
     */
    @UiThread
    fun Fb(forcerebuild: Boolean) {
        // The flag is cleared before the work, so a second call does nothing until Wa sets it
        // again. A root model only clears the flag.
        if (this.isDirty.get()) {
            this.isDirty.set(false)
            if (!isRootComposite) {
                if (isResultCached() && !forcerebuild) {
                    getComposition().getResourceManager().refreshLayerResources(this)
                } else {
                    this.rebuildComposition()
                }
                // Refreshes the container's timing, which then continues upward by itself.
                containerParent.refreshTiming()
                // Without a user-set end, both ends follow the content: fEndTime becomes
                // computeMaxTime() plus the in point, and fResEndTime becomes the plain max time.
                // A user-set end is only clamped down to the new max.
                if (!this.compositionModeState.isUserMoved) {
                    this.compositionModeState.fEndTime = this.computeFullEndTime()
                    this.compositionModeState.fResEndTime = this.getMaxTime()
                } else {
                    val totalTime: Double = this.getMaxTime()
                    if (this.compositionModeState.fResEndTime > totalTime) {
                        this.compositionModeState.fResEndTime = totalTime
                    }
                }
                // Keeps start before end. The start is pulled back getFrameDuration() before the end, but never
                // below 0.
                if (this.compositionModeState.fResEndTime <= this.compositionModeState.fResStartTime) {
                    // Example: end 1000, start 1200 and frame duration 40 give start 960; with end
                    // 20 the start would be -20 and becomes 0.
                    this.compositionModeState.fResStartTime = this.compositionModeState.fResEndTime - getFrameDuration()
                    if (this.compositionModeState.fResStartTime < 0.0) {
                        this.compositionModeState.fResStartTime = 0.0
                    }
                }
                this.compositionModeState.setModified(true)
                // Released under layerLock, the same lock xb() takes to create the queue.
                synchronized(layerLock) {
                    if (this.renderQueue != null) {
                        this.renderQueue!!.quitRenderThread()
                        this.renderQueue = null
                    }
                }
                return
            }
        }
    }

    /**
     * Requests whose d() is false are dropped. Otherwise an existing pending request absorbs the
     * new one through h(), and the composition is invalidated when events are enabled. With
     * nothing pending, the new request becomes pendingState and no invalidate is issued.
     */
    fun enqueueState(newState: DrawRequest) {
        if (!newState.d()) {
            return
        }
        synchronized(this.stateLock) {
            if (this.pendingState != null) {
                this.pendingState!!.h(newState)
                if (this.isEventEnabled()) {
                    composition.invalidate()
                }
                return
            }
            pendingState = newState
        }
    }

    /**
     * Acts only on root models; nested models release their queue in Fb.
     */
    fun releaseRenderQueue() {
        synchronized(layerLock) {
            if (isRootComposite) {
                if (this.renderQueue != null) {
                    this.renderQueue!!.quitRenderThread()
                    this.renderQueue = null
                }
            }
        }
    }

    fun getResId(): Long {
        return this.compositionModeState.resId
    }

    /**
     * Without forcecreateQueue and with no queue yet, the callback is not run. With it, xb()
     * creates the queue first, and throws while ResourceTracker tracks the composition.
     */
    fun runWithQueue(
        forcecreateQueue: Boolean,
        callback: ActionCallback<SceneManager>
    ) {
        if (forcecreateQueue) {
            this.xb()
        }
        this.renderQueue?.postAction(callback)
    }

    /**
     * Uses the cached content duration, so the result reflects layer end times as of the last
     * refreshTiming.
     */
    override fun timeAtProgress(progress: Float): Double {
        return LottieComposition.progressToTime(progress, getContentDuration(), getFrameDuration())
    }

    /**
     * Looks in baseLayerById first, then scans renderLayers by id. Returns null when neither has
     * the id.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : BaseLayer> getRenderLayerById(id: Long): T? {
        val baseLayer: BaseLayer? = getBaseLayerById<BaseLayer>(id)
        if (baseLayer != null) {
            return baseLayer as T
        }
        return ListUtils.find(this.renderLayers) { renderLayer -> renderLayer.getLayerId() == id } as T?
    }

    fun getMaxTime(): Double {
        return this.computeMaxTime()
    }

    /**
     * Destroys and forgets only the calling thread's SceneManager; entries for other threads stay.
     */
    fun releaseRenderCache() {
        if (this.renderCache != null) {
            this.renderCache!!.destroy()
            this.renderQueues.remove(Thread.currentThread().id)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : BaseLayer> getRenderLayerOf(layer: Layer): T? {
        return layer.getRenderer() as T?
    }

    /**
     * Null until initNewLayer or restoreState has created the scene.
     */
    fun getScene3D(): Scene3DLayer? {
        if (this::layer3dScene.isInitialized) {
            return this.layer3dScene
        } else {
            return null
        }
    }

    /**
     * A copy, so callers can iterate it while the model list changes.
     */
    fun copyLayers(): List<Layer> = ArrayList(this.models)

    /**
     * Calls g() on the pending draw request, creating one if none is pending; Lb does the same.
     */
    fun invalidateAntialiasing() {
        updateState { state -> state.g() }
    }

    /**
     * The main thread reads progressValue and any other thread reads renderStartValue, which is -1
     * before its first update.
     */
    fun getProgressForThread(): Float {
        if (ThreadPools.isOnMainThread()) {
            return this.progressValue
        }
        return this.renderStartValue
    }

    /**
     * Releases this model's own renderer, then each child's render layer and renderer, then the
     * extra renderLayers. For root models it also releases the render queue.
     */
    override fun releaseRenderer() {
        super.releaseRenderer()
        for (layer in this.models) {
            if (layer.getRenderer() != null) {
                layer.getRenderer().release()
            }
            layer.releaseRenderer()
        }
        for (renderLayer in this.renderLayers) {
            renderLayer.release()
        }
        releaseRenderQueue()
    }

    /**
     * The model layers behind renderLayers, in that list's order.
     */
    val renderLayerLayers: List<Layer>
        get() {
            val list = ArrayList<Layer>(this.renderLayers.size)
            for (b_ in this.renderLayers) {
                list.add(b_.layer)
            }
            return list
        }

    /**
     * Off-main side of updateProgress. It pushes the value into the scene and render layers at
     * once and posts applyProgressBase to the main thread when the main value differs. It then
     * records renderStartValue and flushes state; the same value again stops before the flush.
     */
    fun applyProgress(value: Float) {
        layer3dScene.updateProgress(value)
        for (b in this.baseLayers) {
            b.setProgress(value)
        }

        if (this.progressValue != value) {
            ThreadPools.postOnMain { applyProgressBase(value) }
        }
        if (this.renderStartValue == value) {
            return
        }
        this.renderStartValue = value
        this.flushStateCurrentAll()
    }

    override fun canTrim(): Boolean {
        return false
    }

    /**
     * Every added layer must already have a renderer; getRenderer()!! throws otherwise. The render
     * layers go in as one block at idx, are indexed by id, and mattes are re-paired over the whole
     * list. The result is always true.
     */
    fun registerBaseLayers(
        idx: Int,
        addedlayers: List<Layer>
    ): Boolean {
        val renderlayers: MutableList<BaseLayer> = ArrayList()
        for (l in addedlayers) {
            val b_: BaseLayer = l.getRenderer()!!
            renderlayers.add(b_)
            // New render layers adopt the current off-main progress once one has been set.
            if (renderStartValue >= 0f) {
                b_.setProgress(renderStartValue)
            }
            baseLayerById.put(l.getLayerId(), b_)
        }
        this.baseLayers.addAll(idx, renderlayers)
        updateMattes()
        return true
    }

    fun Lb() {
        updateState { state -> state.g() }
    }

    /**
     * Filters renderLayers, not models, by type.
     */
    fun getRenderedLayersOfType(layerType: Layer.LayerType): List<Layer> {
        val list = ArrayList<Layer>()
        for (b_ in this.renderLayers) {
            if (b_.getLayerType() == layerType) {
                list.add(b_.layer)
            }
        }
        return list
    }

    /**
     * Main-thread side: the scene and render layers always receive the value, and progressValue is
     * stored only when it changed.
     */
    fun applyProgressBase(value: Float) {
        layer3dScene.updateProgress(value)
        for (b in this.baseLayers) {
            b.setProgress(value)
        }

        if (this.progressValue == value) {
            return
        }
        this.progressValue = value
    }

    /**
     * Inserts at index 0, attaches the layer, relinks parents and refreshes timing. It then fires
     * onLayerAdd, the changed notification and onLayerCountChange when isActiveOrContainer is
     * true.
     */
    fun addLayer(layer: Layer) {
        val newLayers = ListUtils.asList(layer)
        this.addLayers(newLayers, 0)
        layer.onAttached()
        this.refreshLayers()
        this.refreshTiming()
        if (composition.isActiveOrContainer(this)) {
            val addedLayers = ListUtils.asList(layer)
            composition.getLayerListeners().dispatch(Layer.dispatchKey(this, "onLayerAdd")) { observer -> observer.a(addedLayers) }
            this.notifyLayerChanged()
            composition.getCountListeners().dispatch(Layer.dispatchKey(this, "onLayerCountChange")) { observer -> observer.a() }
        }
    }

    /**
     * The list is filled lazily and cached until refreshLayers() clears it. An empty result is
     * rebuilt on every call.
     */
    fun getVisibleLayers(): List<Layer> {
        if (composition.n) {
            ThreadPools.assertOnMainThread()
        }
        if (this.visibleLayerList.size > 0) {
            return this.visibleLayerList
        }
        for (layer in this.models) {
            if (this.isRenderable(layer)) {
                this.visibleLayerList.add(layer)
            }
        }
        return this.visibleLayerList
    }

    /**
     * Stored as the static property "hide_others"; lc reads it back.
     */
    fun Md(value: Boolean) {
        compositionModeState.addStaticProperty("hide_others", value)
    }

    /**
     * Nested models use the base class duration; the root uses the content duration.
     */
    override fun getDuration(): Double {
        if (!isRootComposite) {
            return super.getDuration()
        }
        return getContentDuration()
    }

    /**
     * A Layer token records add(id, 1) on the pending request. Any other token, null included,
     * calls g() instead.
     */
    fun notifyChildChanged(token: Any?) {
        updateState { state -> if (token is Layer) state.add(token.getLayerId(), 1) else state.g() }
    }

    /**
     * Root models return fEndTime, filled by ensureEndTime when it was null.
     */
    override fun getInOutDuration(): Double {
        if (!isRootComposite) {
            return super.getInOutDuration()
        }
        this.ensureEndTime()
        return this.compositionModeState.fEndTime
    }

    fun flushStateCurrentAll() {
        updateState { state -> state.e() }
    }

    /**
     * Unregisters from the composition, cancels any running rebuild, leaves the resource holder
     * and has the resource manager detach it.
     */
    override fun onDetached() {
        super.onDetached()
        composition.removeComposite(this)
        this.cancelRebuild()
        if (this.resourceLayer != null) {
            this.resourceLayer!!.removeLayer(this)
            getComposition().getResourceManager().detachResourceLayers(this.resourceLayer!!)
        }
    }

    /**
     * The list form of addLayer: inserts at 0 and attaches each layer before one refresh and one
     * round of notifications.
     */
    fun addLayerList(layers: List<Layer>) {
        addLayers(layers, 0)
        for (l in layers) {
            l.onAttached()
        }
        refreshLayers()
        this.refreshTiming()
        if (composition.isActiveOrContainer(this)) {
            composition.getLayerListeners().dispatch(Layer.dispatchKey(this, "onLayerAdd")) { observer -> observer.a(layers) }
            this.notifyLayerChanged()
            composition.getCountListeners().dispatch(Layer.dispatchKey(this, "onLayerCountChange")) { observer -> observer.a() }
        }
    }

    /**
     * The handler runs under stateLock, and when events are enabled composition.invalidate() is
     * also called while the lock is held.
     */
    fun updateState(handler: ActionCallback<DrawRequest>) {
        synchronized(this.stateLock) {
            if (pendingState == null) {
                pendingState = DrawRequest()
            }
            handler.doAction(pendingState)
            if (this.isEventEnabled()) {
                composition.invalidate()
            }
        }
    }

    /**
     * Returns every descendant in depth-first order. The precondition throws if a child's parent
     * link does not point back at this AdjustmentLayer.
     */
    fun Qb(parentMode: AdjustmentLayer): MutableList<Layer> {
        val childLayers: MutableList<Layer> = ArrayList()
        for (l in parentMode.fa()) {
            Preconditions.checkArgument(
                l.getAdjustParent() === parentMode,
                "layerparent is not right",
                *emptyArray<Any>()
            )
            // Example: A with children b and C, where C has child d, gives [b, C, d]; move callers
            // then put A in front.
            if (l !is AdjustmentLayer) {
                childLayers.add(l)
                continue
            }
            childLayers.add(l)
            childLayers.addAll(Qb(l))
        }
        return childLayers
    }

    /**
     * True when any model reports is3D(). toPoint3D uses it to choose between the scene camera and
     * the default position, and hasVisibleRenderLayer runs the same test.
     */
    fun hasVisibleLayer(): Boolean {
        for (layer in this.models) {
            if (layer.is3D()) {
                return true
            }
        }
        return false
    }

    /**
     * Returns whether the value changed for the calling thread's side: the main thread compares
     * with progressValue, other threads with renderStartValue.
     */
    fun updateProgress(progress: Float): Boolean {
        if (ThreadPools.isOnMainThread()) {
            if (this.progressValue == progress) {
                return false
            }
            applyProgressBase(progress)
            return true
        }
        if (this.renderStartValue == progress) {
            return false
        }
        applyProgress(progress)
        return true
    }

    /**
     * Collects fonts from TextLayers in models, then from TextLayers behind renderLayers,
     * appending only fontIds not yet in totalret. Returns how many were appended. Example:
     * totalret holds id 1 and the text layers list ids 1, 2, 2, so one entry is appended and 1 is
     * returned.
     */
    fun getFontsInfoList(totalret: MutableList<FontNameAndPath>): Int {
        var count = 0
        for (layer in this.models) {
            if (layer is TextLayer) {
                val layerFonts = layer.Uc()
                if (layerFonts != null && layerFonts.size > 0) {
                    for (info in layerFonts) {
                        val id = info.fontId
                        var existItem: FontNameAndPath? = null
                        for (existing in totalret) {
                            if (existing.fontId == id) {
                                existItem = existing
                                break
                            }
                        }
                        if (existItem == null) {
                            count++
                            totalret.add(info)
                        }
                    }
                }
            }
        }
        for (r_ in this.renderLayers) {
            val layer = r_.layer
            if (layer is TextLayer) {
                val layerFonts = layer.Uc()
                if (layerFonts != null && layerFonts.size > 0) {
                    for (info in layerFonts) {
                        val id = info.fontId
                        var existItem: FontNameAndPath? = null
                        for (existing in totalret) {
                            if (existing.fontId == id) {
                                existItem = existing
                                break
                            }
                        }
                        if (existItem == null) {
                            count++
                            totalret.add(info)
                        }
                    }
                }
            }
        }
        return count
    }

    fun hasVisibleRenderLayer(): Boolean {
        return this.models.firstOrNull { layer -> layer.is3D() } != null
    }

    /**
     * Starts a new background render of this model into a new result file, replacing any run in
     * progress.
     */
    @UiThread
    fun rebuildComposition(delayTime: Int = 0) {
        // Cancelling the old token makes a running renderFrames stop at its next check; the new
        // token belongs to this run alone.
        this.cancelToken.cancel()
        val token = CancelToken()
        this.cancelToken = token
        // The previous result file is deleted before the layer count check, so an empty model ends
        // with a fresh path, no file, and progress 1.
        val destpath: String = this.renewResultPath()
        AppLogger.w("PrecompRes", "newcomp path:$destpath")
        if (this.getLayerCount() < 1) {
            this.renderProgress = 1f
            return
        }

        this.renderProgress = 0f
        // Each run gets its own queue; renderFrames quits it in its finally block.
        val queue = createRenderQueue()
        getComposition().getResourceManager().refreshLayerResources(this)
        // With a delay, the submit is posted to the main thread delayTime ms later and then runs
        // on the single-thread pool, so runs execute one after another.
        if (delayTime > 0) {
            val runnable = Runnable {
                ThreadPools.getSingleThreadPool()
                    .submit(Runnable { renderFrames(queue, token, destpath) })
            }
            ThreadPools.postOnMainWithDelay(runnable, delayTime.toLong())
            return
        }
        ThreadPools.getSingleThreadPool().submit(Runnable {
            renderFrames(
                queue, token,
                destpath
            )
        })
    }

    /**
     * Adds the render layer once. A null argument throws unless the list already contains null.
     */
    fun Sa(baseRenderLayer: BaseLayer?) {
        if (!this.renderLayers.contains(baseRenderLayer)) {
            this.renderLayers.add(baseRenderLayer!!)
        }
    }

    /**
     * Render side: returns the newest pending request and makes it current, or the current one
     * again when nothing new arrived. Returns null before any request.
     */
    fun takeState(): DrawRequest? {
        synchronized(this.stateLock) {
            val newState: DrawRequest? = this.pendingState
            if (newState != null) {
                this.pendingState = null
                this.currentState = newState
                return newState
            } else {
                return this.currentState
            }
        }
    }

    fun isStartLocked(): Boolean {
        return false
    }

    override fun isSpeedChanged(): Boolean {
        return false
    }

    /**
     * Links each layer that uses a matte to the render layer directly above it (its parentLayer,
     * which then follows its progress). Only a shown layer that is not an adjustment layer can
     * serve as the matte.
     */
    fun updateMattes() {
        for (b_ in this.baseLayers) {
            b_.layer.g_2 = false
            b_.parentLayer = null
        }

        // Runs bottom up, pairing each matte user with baseLayers[i-1]. Example: [A, B with a
        // matte type, C] gives B.parentLayer = A and A.g_2 = true. A matte user at index 0 gets no
        // partner.
        for (i in this.baseLayers.size - 1 downTo 0) {
            val curLayer: BaseLayer = this.baseLayers[i]
            if (curLayer.layer.c.matteType == Layer.MatteType.None) {
                continue
            }
            var adjacentMatte: BaseLayer? = null
            if (i - 1 >= 0) {
                adjacentMatte = this.baseLayers[i - 1]
            }
            if (adjacentMatte != null && adjacentMatte.layer.isVisible() && adjacentMatte.layer.c.layerType != Layer.LayerType.Adjust) {
                curLayer.parentLayer = adjacentMatte
                adjacentMatte.layer.g_2 = true
            }
        }
    }

    /**
     * Yb() creates and stores a path when none exists, so a first call fixes the path and returns
     * false unless that file happens to be readable.
     */
    fun isResultCached(): Boolean {
        return FileUtils.isReadableFile(Yb())
    }

    /**
     * Forwards the version step to every model layer and to the scene.
     */
    override fun migrateData(curVersion: Int, newversio: Int) {
        for (l in models) {
            l.migrateData(curVersion, newversio)
        }

        if (layer3dScene != null) {
            layer3dScene.migrateData(curVersion, newversio)
        }
    }

    /**
     * True when a layer in the visible list is an ImageLayer that is visible, not muted and
     * reports hasPlayableAudio().
     */
    fun Va(): Boolean {
        for (layer in this.getVisibleLayers()) {
            if (layer is ImageLayer) {
                if (layer.isVisible() && !layer.isMuted() && layer.hasPlayableAudio()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Creates the queue, cancels any rebuild in progress and marks the model dirty so
     * finishRebuild (Fb) runs.
     */
    @UiThread
    fun Wa() {
        this.isDirty.get()
        // xb() throws while ResourceTracker tracks the composition; in that case the dirty flag is
        // never set.
        this.xb()
        this.cancelRebuild()
        this.isDirty.set(true)
        // Without a user-set end, fEndTime follows the content right away; fResEndTime waits for
        // Fb.
        if (!this.compositionModeState.isUserMoved) {
            this.compositionModeState.fEndTime = this.computeFullEndTime()
        }
    }

    /**
     * Moves the layer, together with the layers it controls, one step up in the render order.
     * @return 0 on success, -1 no layers, -2 layer is not in list,
     * -3 layer is already the top one, -4 layer is the first child of its parent or has no layer above it
     */
    fun moveLayerUp(layer: Layer): Int {
        this.checkCompositionState()
        if (this.models.size < 1) {
            AppLogger.w("Layer", "no layer exist")
            return -1
        }
        if (!this.models.contains(layer)) {
            AppLogger.w("Layer", "layer is not contained in list")
            return -2
        }
        if (this.models[0] === layer) {
            AppLogger.w("Layer", "already is the top one")
            return -3
        }
        // When oa on the parent is true for this layer, the move is refused with -4.
        if (layer.getAdjustParent() != null && layer.getAdjustParent().oa(layer)) {
            AppLogger.w("Layer", "cannot up,because it is the first child of parent")
            return -4
        }
        val controlledLayers: MutableList<Layer>
        // The group moves together, the adjustment layer first.
        if (layer is AdjustmentLayer) {
            controlledLayers = this.Qb(layer)
            controlledLayers.add(0, layer)
        } else {
            controlledLayers = ArrayList(1)
            controlledLayers.add(layer)
        }

        // The loop leaves uppLayer as the layer directly before `layer` and idx as its index.
        // Example: models [P, Q, L] and layer L give uppLayer Q and idx 1.
        var uppLayer: Layer? = null
        var idx = 0
        for (l in models) {
            if (l === layer) {
                idx--
                break
            }
            idx++
            uppLayer = l
        }
        if (uppLayer == null) {
            AppLogger.w("Layer", "already is the top one")
            return -4
        }
        // When `layer` has no parent but the layer above belongs to a group for which ka(layer) is
        // false, the block has to move above that group rather than into it.
        var uppAdjust: AdjustmentLayer? = uppLayer.getAdjustParent()
        val myAdjust: AdjustmentLayer? = layer.getAdjustParent()
        if (myAdjust == null && uppAdjust != null && !uppAdjust.ka(layer)) {
            // climb to the outermost parent that does not cover the moved layer
            while (uppAdjust != null && uppAdjust.getAdjustParent() != null && !uppAdjust.getAdjustParent().ka(layer)) {
                uppAdjust = uppAdjust.getAdjustParent()
            }
        }

        removeLayers(controlledLayers)
        // uppAdjust differs from the layer's own parent: inserting at its index puts the block
        // just above that group. The group sits above the removed block, so the removal does not
        // shift its index.
        if (uppAdjust != null && uppAdjust !== myAdjust) {
            addLayers(controlledLayers, uppAdjust.getIndexInParent())
            if (layer.getAdjustParent() != null) {
                layer.getAdjustParent().sa()
            }
            this.refreshLayers()
            this.flushStateCurrentAll()
            return 0
        }
        // Otherwise the block goes at idx, the old position of uppLayer, landing just above it;
        // the block was below, so removing it does not shift idx.
        addLayers(controlledLayers, idx)
        if (layer.getAdjustParent() != null) {
            layer.getAdjustParent().sa()
        }
        this.refreshLayers()
        this.flushStateCurrentAll()
        return 0
    }

    /**
     * Runs on the single-thread pool. Each frame is drawn through the queue into a pooled ARGB
     * bitmap, handed to the exporter with its timestamp, and reported as progress. Cancelling,
     * finishing and failing each end the loop with their own cleanup.
     */
    fun renderFrames(
        renderQueue: CompositionLayerRenderer,
        cancelToken: CancelToken,
        destpath: String
    ) {
        try {
            var frameExporterRef: FrameExporter? = null
            try {
                // A token already cancelled, or a closed composition, returns at once; the finally
                // block still quits the queue.
                if (cancelToken.checkCancelled() || !composition.isOpen()) {
                    return
                }
                isRendering = true
                listeners.dispatch { listener -> listener.onStart(this) }
                composition.getResourceManager().updateLayerTextures(this)
                val segWidth: Int = composition.getWidth()
                val segHeight: Int = composition.getHeight()
                // hc() is the latest playback end among visible layers that are neither adjustment
                // nor 3D layers.
                val totalduration: Double = hc()
                val durationPerFrame: Float = composition.getFrameDuration().toFloat()
                AppLogger.w("Layer", "toal comp time:$totalduration,durationperframe:$durationPerFrame")
                // Below 1 ms, for example when no layer is visible and hc() is 0, this throws into
                // the catch below, which schedules another attempt.
                if (totalduration < 1.0) {
                    throw IllegalStateException("totalduration $totalduration < 1")
                }

                if (this.models.size >= 1) {
                    // The frame rate comes from the truncated frame duration: 33.33 ms becomes 33,
                    // and 1000/33 gives 30.
                    val fps: Int = 1000 / durationPerFrame.toInt()
                    AppLogger.w("Layer", "curfps:%d,fps:%f", fps, composition.getFrameRate())
                    val frameExporter = FrameExporter(
                        destpath,
                        false,
                        true,
                        segWidth,
                        segHeight,
                        fps.toFloat(),
                        Mp4Writer(true)
                    )
                    frameExporterRef = frameExporter
                    val transform = Matrix()
                    val matrix = Matrix4()

                    // One draw request is obtained once and reused for every frame.
                    val cItem: DrawRequest = DrawRequest.obtain()
                    // Times run in ms from 0. The frame at exactly totalduration is drawn and
                    // queued too, so the last queued timestamp equals totalduration.
                    var currentTime = 0.0
                    while (true) {
                        val frame = BitmapPool.obtainArgb8888(segWidth, segHeight)
                        renderQueue.drawSync(
                            cItem, Canvas(frame), frame,
                            currentTime, transform, matrix, cancelToken
                        )
                        // Reset so each frame starts from identity transforms.
                        transform.reset()
                        matrix.idt()
                        // On cancel, the frame just drawn is returned to the pool and the exporter
                        // is cancelled and waited for (its partial file is removed). No finished
                        // event fires.
                        if (cancelToken.checkCancelled() || !composition.isOpen()) {
                            BitmapPool.release(frame)
                            frameExporter.cancel()
                            renderProgress = 0f
                            frameExporter.finish()
                            frameExporterRef = null
                            lastRenderNanos = System.nanoTime()
                            break
                        }
                        // A refused frame cancels the exporter and throws into the catch.
                        if (!frameExporter.queueFrame(frame, currentTime)) {
                            frameExporter.cancel()
                            throw IllegalStateException("failed to make compframe")
                        }
                        // Completion: the exporter finishes with an empty callback, progress is
                        // set to 1 under layerLock, onProgress(1) and then onFinished fire, and
                        // the main thread refreshes the layer resources and marks the content
                        // changed.
                        if (currentTime >= totalduration) {
                            frameExporter.finish { }
                            frameExporterRef = null
                            synchronized(layerLock) {
                                renderProgress = 1f
                            }
                            listeners.dispatch { listener -> listener.onProgress(this, 1.0f) }
                            listeners.dispatch { listener -> listener.onFinished(this) }
                            composition.getResourceManager().updateLayerTextures(this)
                            lastRenderNanos = System.nanoTime()
                            ThreadPools.postOnMain {
                                getComposition().getResourceManager().refreshLayerResources(this)
                                markContentChanged(true, 1)
                            }
                            break
                        }
                        // Steps by the truncated frame duration and clamps the last step. Example:
                        // totalduration 100 and step 33 give times 0, 33, 66, 99 and 100.
                        currentTime += durationPerFrame.toLong().toDouble()
                        if (currentTime > totalduration) {
                            currentTime = totalduration
                        }
                        // Progress stays below 1 while frames remain; exactly 1.0 is sent only
                        // from the completion branch. Example: at time 100 of 100 the value is
                        // clamped to 0.99, and the next pass finishes.
                        var progress: Double = currentTime / totalduration.toFloat()
                        if (progress >= 1.0) {
                            progress = 0.99
                        }
                        renderProgress = progress.toFloat()
                        listeners.dispatch { listener -> listener.onProgress(this, renderProgress) }
                        composition.getResourceManager().updateLayerTextures(this)
                    }
                } else {
                    AppLogger.w("Layer", "layers is empty")
                }
            } catch (e: Exception) {
                // The exporter is cancelled and finished, another rebuild is scheduled 1000 ms
                // later, and then onError fires.
                AppLogger.e("Layer", e)
                frameExporterRef?.cancel()
                frameExporterRef?.finish()
                rebuildComposition(1000)
                listeners.dispatch { listener -> listener.onError(this, e) }
            }
        } finally {
            // The queue is quit on every path. The renderer is released on the main thread unless
            // Wa has marked the model dirty again in the meantime.
            renderQueue.quitRenderThread()
            this.isRendering = false
            ThreadPools.postOnMain {
                if (!this.isDirty.get()) {
                    releaseRenderer()
                }
            }
        }
    }

    /**
     * With any 3D layer, the position comes from the scene's active camera, or from a new one made
     * by createCamera(1). Otherwise the Filament3DManager default camera position is used. Either
     * position is converted by writeWorldPosition within the given coordinates.
     */
    fun toPoint3D(worldCoordinate: WorldCoordinates): Point3D {
        if (this.hasVisibleLayer()) {
            val camera = layer3dScene.getActiveCamera()
            val position: Point3D = (camera ?: layer3dScene.createCamera(1))
                .getCameraTransform(worldCoordinate).cameraInfo.pos
            val result = Vector3()
            writeWorldPosition(position, result, worldCoordinate)
            return Point3D(result.x, result.y, result.z)
        }
        val defaultView = Filament3DManager.defaultCameraPosition
        val defaultPoint = Point3D(
            defaultView.x,
            defaultView.y,
            defaultView.z
        )
        val result = Vector3()
        writeWorldPosition(defaultPoint, result, worldCoordinate)
        return Point3D(result.x, result.y, result.z)
    }

    /**
     * Like invertMask, a mask mode change makes the outline cache stale.
     */
    override fun setMaskMode(maskId: Int, maskMode: Mask.MaskMode?) {
        super.setMaskMode(maskId, maskMode)
        clearLayerCache()
    }

    /**
     * Returns the stored result path, or creates "<layerId>_<currentTimeMillis>" under resDir,
     * stores it and marks the layer modified. Unlike renewResultPath, it deletes nothing.
     */
    fun Yb(): String {
        if (!TextUtils.isEmpty(this.compositionModeState.resultPath)) {
            return this.compositionModeState.resultPath
        }
        val path: String? = FileUtils.joinFilePath(
            composition.getResourceManager().resDir,
            getLayerId().toString() + "_" + System.currentTimeMillis()
        )
        this.compositionModeState.resultPath = path!!
        this.setModified(true)
        return this.compositionModeState.resultPath
    }

    /**
     * A layer with no adjustment parent gives an empty list; the method returns a list on every
     * path, never null.
     */
    fun getAdjustRenderLayers(baseRenderLayer: BaseLayer): List<RenderLayer>? {
        val list: MutableList<RenderLayer> = ArrayList()
        var layer: Layer? = baseRenderLayer.getLayer().getAdjustParent()
        while (layer != null) {
            // Ancestors are listed outermost first; each one must carry an RenderLayer.
            list.add(0, layer.o as RenderLayer)
            layer = layer.getAdjustParent()
        }
        return list
    }

    /**
     * A nested model also counts its own holder as a used resource.
     */
    override fun usesResource(res: ResourceHolder?): Boolean {
        if (super.usesResource(res)) {
            return true
        }
        return !isRootComposite && res == resourceLayer
    }

    /**
     * Fills fEndTime from computeEndTime (the max getEndTime over all models) only when it is
     * unset. fResEndTime copies it only while it is still 0.
     */
    fun ensureEndTime() {
        if (this.compositionModeState.fEndTime == null) {
            this.compositionModeState.fEndTime = computeEndTime()
            if (this.compositionModeState.fResEndTime == 0.0) {
                this.compositionModeState.fResEndTime = this.compositionModeState.fEndTime
            }
            this.setModified(true)
        }
    }

    /**
     * The render thread is started before the queue is returned.
     */
    fun createRenderQueue(): CompositionLayerRenderer {
        val newQueue = CompositionLayerRenderer(this)
        newQueue.startRenderThread()
        return newQueue
    }

    /**
     * Replaces the calling thread's SceneManager with a new Filament3DManager, destroying the old
     * one first.
     */
    fun createRenderCache(width: Int, height: Int) {
        if (this.renderCache != null) {
            this.renderCache!!.destroy()
        }
        val sceneManager: SceneManager = this.createRenderQueueCache()
        this.renderQueues.put(Thread.currentThread().id, sceneManager)
    }

    /**
     * The time for the calling thread's progress value.
     */
    fun dc(): Double = composition.progressToTime(getProgressForThread(), getContentDuration())

    /**
     * Clamps idx into 0..models.size with a warning (7 with 3 layers becomes 3, and -1 becomes 0),
     * then proceeds like addLayer.
     */
    @UiThread
    fun insertLayer(layer: Layer, idx: Int) {
        var index: Int = idx
        checkUiThread()
        if (index > this.models.size) {
            AppLogger.w(
                "Layer",
                "insert layer index :%d not invalid layers:%d",
                index,
                this.models.size
            )
            index = this.models.size
        } else if (index < 0) {
            AppLogger.w(
                "Layer",
                "insert layer index :%d not invalid layers:%d",
                index,
                this.models.size
            )
            index = 0
        }
        val newLayers = ListUtils.asList(layer)
        addLayers(newLayers, index)
        layer.onAttached()
        refreshLayers()
        this.refreshTiming()
        if (composition.isActiveOrContainer(this)) {
            val addedLayers = ListUtils.asList(layer)
            composition.getLayerListeners().dispatch(Layer.dispatchKey(this, "onLayerAdd")) { observer -> observer.a(addedLayers) }
            this.notifyLayerChanged()
            composition.getCountListeners().dispatch(Layer.dispatchKey(this, "onLayerCountChange")) { observer -> observer.a() }
        }
    }

    /**
     * The list form of insertLayer, with the same clamping and a single round of notifications.
     */
    @UiThread
    fun ed(
        layers: List<Layer>,
        idx: Int
    ) {
        var index: Int = idx
        this.checkUiThread()
        if (index > this.models.size) {
            AppLogger.w(
                "Layer",
                "insert layer index :%d not invalid layers:%d",
                index,
                this.models.size
            )
            index = this.models.size
        } else if (index < 0) {
            AppLogger.w(
                "Layer",
                "insert layer index :%d not invalid layers:%d",
                index,
                this.models.size
            )
            index = 0
        }
        addLayers(layers, index)
        for (l in layers) {
            l.onAttached()
        }
        refreshLayers()
        this.refreshTiming()
        if (composition.isActiveOrContainer(this)) {
            composition.getLayerListeners().dispatch(Layer.dispatchKey(this, "onLayerAdd")) { observer -> observer.a(layers) }
            this.notifyLayerChanged()
            composition.getCountListeners().dispatch(Layer.dispatchKey(this, "onLayerCountChange")) { observer -> observer.a() }
        }
    }

    fun getModelList(): List<Layer> {
        return this.models
    }

    /**
     * Covers all models, adjustment and 3D layers included, by getEndTime.
     */
    fun computeEndTime(): Double {
        var endTime = 0.0
        for (l_ in this.models) {
            val newEndTime = l_.getEndTime()
            if (newEndTime > endTime) {
                endTime = newEndTime
            }
        }
        return endTime
    }

    /**
     * Created on first read and kept in o; later reads return the same object.
     */
    val compositionRenderLayer: CompositionLayer
        get() {
            val renderLayer = this.o
            if (renderLayer != null) {
                return renderLayer as CompositionLayer
            }
            val compositionLayer = CompositionLayer(this, composition)
            this.o = compositionLayer
            return compositionLayer
        }

    /**
     * Example: a max playback end of 3000 and an in point of 500 give 3500.
     */
    fun computeFullEndTime(): Double {
        return computeMaxTime() + this.getInPoint()
    }

    /**
     * Only layers passing isVisible() count. AdjustmentLayer and Scene3DLayer layers are skipped, and it is 0 when none
     * qualify.
     */
    fun hc(): Double {
        var duration = 0.0
        for (l in this.getModelList()) {
            if (!l.isVisible() || l is AdjustmentLayer || l is Scene3DLayer) {
                continue
            }
            val endTime: Double = l.getPlaybackEnd()
            if (endTime > duration) {
                duration = endTime
            }
        }
        return duration
    }

    /**
     * Includes adjustment and 3D layers, unlike hc() and getContentDuration; an empty model gives
     * 0.
     */
    fun computeMaxTime(): Double {
        var maxtime = 0.0
        for (l in this.models) {
            val endTime: Double = l.getPlaybackEnd()
            if (endTime > maxtime) {
                maxtime = endTime
            }
        }
        return maxtime
    }

    /**
     * Each layer adjusts itself to the new composition bounds.
     */
    fun updateBounds(newbound: RectF, oldbound: RectF) {
        for (layer in this.models) {
            layer.onCompositionResized(newbound, oldbound)
        }
    }

    /**
     * The deepest first descendant: follows ha() while the result is an AdjustmentLayer. When a
     * nested group yields null, that nested layer itself is returned.
     */
    fun jc(layer: AdjustmentLayer): Layer? {
        val firstLayer: Layer? = layer.ha()
        if (firstLayer !is AdjustmentLayer) {
            return firstLayer
        }
        val result: Layer? = this.jc(firstLayer)
        if (result == null) {
            return firstLayer
        }
        return result
    }

    /**
     * Events and invalidates fire only while the composition reports this model active or as a
     * container.
     */
    fun isEventEnabled(): Boolean {
        return composition.isActiveOrContainer(this)
    }

    /**
     * Same pairing as updateMattes, but it skips the check that the adjacent layer is shown.
     */
    fun updateMattesFast() {
        val size = this.baseLayers.size
        for (i_ in 0 until size) {
            val b_: BaseLayer = this.baseLayers[i_]
            b_.layer.g_2 = false
            b_.parentLayer = null
        }

        for (i in this.baseLayers.size - 1 downTo 0) {
            val curLayer: BaseLayer = this.baseLayers[i]
            if (curLayer.layer.c.matteType == Layer.MatteType.None) {
                continue
            }
            var adjacentMatte: BaseLayer? = null
            if (i - 1 >= 0) {
                adjacentMatte = this.baseLayers[i - 1]
            }
            // Example: [A hidden, B with a matte type] still pairs B with A here, whereas
            // updateMattes would leave B without a matte.
            if (adjacentMatte != null && adjacentMatte.layer.c.layerType != Layer.LayerType.Adjust) {
                curLayer.parentLayer = adjacentMatte
                adjacentMatte.layer.g_2 = true
            }
        }
    }

    /**
     * True when every layer after adjustIdx is covered by the AdjustmentLayer (canBeAdjustedBy). It is always false when
     * the AdjustmentLayer is the last layer.
     */
    fun isAdjustTail(adjustMode: AdjustmentLayer, adjustIdx: Int): Boolean {
        if (adjustIdx >= this.models.size - 1) {
            return false
        }
        val size = this.models.size
        // Example: models [X, Adj, y, z] with adjustIdx 1 give true only if both y and z
        // canBeAdjustedBy Adj.
        for (idx in adjustIdx + 1 until size) {
            if (!this.models[idx].canBeAdjustedBy(adjustMode)) {
                return false
            }
        }
        return true
    }

    /**
     * Stops the running rebuild at its next token check, without starting a new one.
     */
    fun cancelRebuild() {
        this.cancelToken.cancel()
    }

    /**
     * Returns false while "hide_others" has not been stored.
     */
    fun lc(): Boolean {
        val v = compositionModeState.getStaticObjectProperty("hide_others", Boolean::class.javaPrimitiveType) as Boolean?
        if (v != null) {
            return v
        }
        return false
    }

    /**
     * True between Wa and the next Fb.
     */
    fun ld(): Boolean {
        return this.isDirty.get()
    }

    /**
     * Only a nested model with at least one layer accepts a resource.
     */
    override fun acceptsResource(resourceLayer: ResourceHolder?): Boolean {
        return !isRootComposite && this.models.size > 0
    }

    /**
     * With the default true the check is skipped. With false, Preconditions throws
     * IllegalArgumentException when called off the thread that built the model.
     */
    fun checkUiThread(onlyDebug: Boolean = true) {
        if (!onlyDebug) {
            Preconditions.checkArgument(
                Thread.currentThread().id == this.uiThreadId,
                "not execute in ui thread",
                *emptyArray<Any>()
            )
        }
    }

    /**
     * A layer renders only if it and every ancestor pass isRenderEnabled() and no ancestor has pa() set.
     */
    fun isRenderable(layer: Layer): Boolean {
        if (!layer.isRenderEnabled()) {
            return false
        }
        var parent: AdjustmentLayer? = layer.getAdjustParent()
        while (parent != null) {
            if (parent.pa() || !parent.isRenderEnabled()) {
                return false
            }
            parent = parent.getAdjustParent()
        }
        return true
    }

    /**
     * Sets the size to the composition size, the default end to 4000, a generated name, a new
     * scene whose lighting style copies the container's scene or is 1, and a new resource id, then
     * relinks the layers.
     */
    override fun initNewLayer(
        containerModel: CompositionModel?,
        layerType: Layer.LayerType?
    ) {
        super.initNewLayer(containerModel, layerType)
        val compositionWidth: Int = composition.getWidth()
        val compositionHeight: Int = composition.getHeight()
        this.setLayerSize(MySize(compositionWidth, compositionHeight), isRootComposite)

        this.compositionModeState.fEndTime = 4000.0
        this.compositionModeState.layerName = this.generateLayerName()
        this.layer3dScene = Scene3DLayer(composition, this)
        val sceneState = this.layer3dScene.getSceneState()
        val parentScene: Scene3DLayer? = containerModel?.getScene3D()
        val parentState = parentScene?.getSceneState()
        sceneState.lightingStyle = if (parentState != null) parentState.lightingStyle else 1
        this.compositionModeState.resId = composition.getResourceManager().generateResourceId()
        this.setModified(true)
        this.relinkLayers()
    }

    fun checkCompositionState() {
    }

    /**
     * Maps a composition time into the stored result's timeline. Example: in point 500,
     * fResStartTime 1000 and an effect-adjusted time of 1700 give offset 1200 and result 2200.
     * Results before the start clamp to the start; results at or past the end wrap by clipTime()
     * when it is positive, so if it returns 2000 with end 3000, 3500 becomes 1500.
     */
    fun toSourceTime(time: Double): Double {
        val offset: Long = Math.round(n.applyEffectsToTime(time) - this.getInPoint())
        var result: Double = this.compositionModeState.fResStartTime + offset
        if (result < this.compositionModeState.fResStartTime) {
            return this.compositionModeState.fResStartTime
        }

        if (result >= this.compositionModeState.fResEndTime) {
            val clipTime: Double = this.compositionModeState.clipTime()
            if (clipTime > 0.0) {
                result = (result - this.compositionModeState.fResEndTime) % clipTime +
                        this.compositionModeState.fResStartTime
            }
        }
        return result
    }

    /**
     * Only render layers whose layer is ownerLayer are re-parented into newcomp.
     */
    fun replaceLayerWith(ownerLayer: Layer, newcomp: CompositionModel) {
        ListUtils.forEach(this.renderLayers) { renderLayer ->
            if (renderLayer.getLayer() === ownerLayer) {
                renderLayer.getLayer().setContainerParent(newcomp)
            }
        }
    }

    /**
     * Rebuilds layers from saved state without writing them back (addToState false). It links
     * parents before onAttached() so each layer initialises with its final parent.
     */
    override fun restoreState(layerState: LayerState?) {
        super.restoreState(layerState)
        // The saved path goes through normalizeUri before anything reads it.
        this.compositionModeState.resultPath =
            composition.getResourceManager().normalizeUri(
                this.compositionModeState.resultPath
            )
        val comingNewLayerList: MutableList<Layer> = ArrayList(this.compositionModeState.layerStates.size)
        for (s in this.compositionModeState.layerStates) {
            // States for which createLayer returns null are skipped.
            val l: Layer? = composition.createLayer(this, s)
            if (l != null) {
                comingNewLayerList.add(l)
            }
        }
        this.addLayers(comingNewLayerList, 0, false)
        // A restored model without layers falls back to the default end of 4000.
        if (this.models.size < 1) {
            this.compositionModeState.fEndTime = 4000.0
        }
        if (TextUtils.isEmpty(this.compositionModeState.layerName)) {
            this.compositionModeState.layerName = this.generateLayerName()
            this.setModified(true)
        }
        // lightLayerState!! throws when the saved state lacks it.
        this.layer3dScene = Scene3DLayer(
            composition, this, this.compositionModeState.lightLayerState!!
        )

        this.relinkLayers()

        for (layer in comingNewLayerList) {
            layer.onAttached()
        }
        this.refreshTiming()
    }

    fun checkLayerList() {
    }

    /**
     * The deepest last descendant, mirroring jc but following ia().
     */
    fun pc(layer: AdjustmentLayer): Layer? {
        val lastLayer: Layer? = layer.ia()
        if (lastLayer !is AdjustmentLayer) {
            return lastLayer
        }
        val result: Layer? = this.pc(lastLayer)
        if (result == null) {
            return lastLayer
        }
        return result
    }

    /**
     * Moves the layer, together with the layers it controls, to the end of its parent or of the list.
     * @return false when the layer cannot move further
     */
    fun moveLayerToEnd(layer: Layer): Boolean {
        this.checkCompositionState()
        if (this.models.size < 1) {
            AppLogger.w("Layer", "no layer exist")
            return false
        }
        if (!this.models.contains(layer)) {
            AppLogger.w("Layer", "layer is not contained in list")
            return false
        }
        if (this.models[this.models.size - 1] === layer) {
            AppLogger.w("Layer", "already is the last one")
            return false
        }

        // Inside a group, the target is the spot after the parent's last child ia(); a layer that
        // already is that child stays where it is.
        val parentLayer: AdjustmentLayer? = layer.getAdjustParent()
        val lastLayer: Layer? =
            if (parentLayer != null) parentLayer.ia() else null
        if (lastLayer === layer) {
            AppLogger.w("Layer", "already is the last one")
            return false
        }

        val controlledLayers: MutableList<Layer>
        if (layer is AdjustmentLayer) {
            // An adjustment layer whose following layers are all covered by it counts as already
            // at the end.
            if (isAdjustTail(layer, this.models.indexOf(layer))) {
                AppLogger.w("Layer", "already is the last adjustmode one")
                return false
            }
            controlledLayers = this.Qb(layer)
            controlledLayers.add(0, layer)
        } else {
            controlledLayers = ArrayList(1)
            controlledLayers.add(layer)
        }
        this.removeLayers(controlledLayers)
        // The index is read after removal, so lastLayer's getIndexInParent() already reflects the shortened
        // list.
        val idx: Int = if (parentLayer == null) {
            this.models.size
        } else {
            lastLayer!!.getIndexInParent() + 1
        }
        this.addLayers(controlledLayers, idx)
        if (layer.getAdjustParent() != null) {
            layer.getAdjustParent().sa()
        }
        this.flushStateCurrentAll()
        this.refreshLayers()
        return true
    }

    /**
     * The copy shares the composition and container, and its state is a clone of this one; it is
     * not added to any list here.
     */
    override fun clone(): Layer {
        return CompositionModel(
            composition,
            containerParent,
            compositionModeState.clone() as CompositionModeState
        )
    }

    fun clearLayerCache() {
        // may run from the base constructor before this field is assigned
        if (this.layerCache != null) {
            synchronized(layerLock) {
                this.layerCache.clear()
            }
            return
        }
    }

    /**
     * Reads only baseLayerById; getRenderLayerById also searches renderLayers.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : BaseLayer> getBaseLayerById(id: Long): T? {
        return baseLayerById.get(id) as T?
    }

    /**
     * Moves the layer, and for an adjustment layer its Qb descendants, to index 0 or to just after
     * its parent. Returns false when it is already first overall or, by oa, first in its group.
     */
    fun moveLayerToStart(layer: Layer): Boolean {
        this.checkCompositionState()
        if (this.models.size < 1) {
            AppLogger.w("Layer", "no layer exist")
            return false
        }
        if (!this.models.contains(layer)) {
            AppLogger.w("Layer", "layer is not contained in list")
            return false
        }
        if (this.models[0] === layer) {
            AppLogger.w("Layer", "already is the top one")
            return false
        }
        if (layer.getAdjustParent() != null && layer.getAdjustParent().oa(layer)) {
            AppLogger.w("Layer", "already is the first child of parent")
            return false
        }

        // Computed before removal; the parent sits above the moved block, so its index does not
        // change.
        val newLayerIdx: Int = if (layer.getAdjustParent() == null) 0 else layer.getAdjustParent().getIndexInParent() + 1

        val myLayers: MutableList<Layer>
        if (layer is AdjustmentLayer) {
            myLayers = this.Qb(layer)
            myLayers.add(0, layer)
        } else {
            myLayers = ArrayList(1)
            myLayers.add(layer)
        }
        this.removeLayers(myLayers)

        this.addLayers(myLayers, newLayerIdx)
        if (layer.getAdjustParent() != null) {
            layer.getAdjustParent().sa()
        }
        this.refreshLayers()
        this.flushStateCurrentAll()
        return true
    }

    /**
     * Clears the visible cache, relinks parents, then refreshes timing through sd().
     */
    fun refreshLayers() {
        if (composition.n) {
            ThreadPools.assertOnMainThread()
        }
        this.visibleLayerList.clear()
        relinkLayers()
        this.sd()
    }

    /**
     * Null until createRenderCache has run on the calling thread.
     */
    val renderCache: SceneManager?
        get() {
            return this.renderQueues[Thread.currentThread().id]
        }

    /**
     * Null when the layer is first or not in the list.
     */
    fun getLayerBefore(layer: Layer): Layer? {
        var prior: Layer? = null
        for (l in models) {
            if (l === layer) {
                return prior
            }
            prior = l
        }
        return null
    }

    /**
     * Uses the cached content duration, like timeAtProgress.
     */
    override fun timeToProgress(time: Double): Float {
        return LottieComposition.timeToProgress(time, getContentDuration(), getFrameDuration())
    }

    /**
     * Returns the index of the first layer the parent did not adopt, so the caller resumes there.
     * Nested AdjustmentLayer layers take their own run recursively. Returns layers.size when the list runs
     * out.
     */
    fun linkLayers(layers: List<Layer>, parentIdx: Int, curIdx: Int, parent: AdjustmentLayer): Int {
        var idx = curIdx
        while (idx < layers.size) {
            val sub: Layer = layers[idx]
            // The parent link is cleared before the ma() check, so the layer that ends the group
            // comes back to the caller without a parent.
            sub.setAdjustParent(null)
            if (parent.ma()) {
                return idx
            }
            parent.Y9(sub)
            sub.setAdjustParent(parent)
            // A nested group calls ba() and adopts its following layers by recursion; the loop
            // then resumes at the index the recursion returned.
            if (sub is AdjustmentLayer) {
                sub.ba()
                idx = this.linkLayers(layers, idx, idx + 1, sub)
                continue
            }
            idx++
        }
        return layers.size
    }

    fun sd() {
        this.refreshTiming()
    }

    /**
     * Clears keyframe times and the duration memo, then recomputes the full end. Only when that
     * changes are fEndTime and, for nested models, fResEndTime updated, the model marked modified
     * and listeners notified. The call climbs to containerParent either way, so a change deep in
     * the tree refreshes every ancestor up to the root.
     */
    override fun refreshTiming() {
        this.clearKeyframeTimes()
        this.cachedDuration = null
        val endTime: Double = this.computeFullEndTime()
        if (compositionModeState.fEndTime == null || endTime != compositionModeState.fEndTime) {
            this.compositionModeState.fEndTime = endTime
            if (!isRootComposite) {
                if (!this.compositionModeState.isUserMoved) {
                    this.compositionModeState.fResEndTime = this.getMaxTime()
                } else {
                    val totalTime: Double = this.getMaxTime()
                    if (this.compositionModeState.fResEndTime > totalTime) {
                        this.compositionModeState.fResEndTime = totalTime
                    }
                }
            }
            this.setModified(true)
            if (composition.isActiveOrContainer(this)) {
                composition.notifyTimingChanged(this)
            }
        }
        if (containerParent != null) {
            containerParent.refreshTiming()
        }
    }

    /**
     * True when either id lookup of getRenderLayerById finds the layer.
     */
    fun tb(layer: Layer): Boolean {
        return getRenderLayerById<BaseLayer>(layer.getLayerId()) != null
    }

    fun countLayersOfType(layerType: Layer.LayerType): Int {
        var count = 0
        for (l in this.models) {
            if (l.getLayerType() == layerType) {
                count++
            }
        }
        return count
    }

    /**
     * Same as timeAtProgress.
     */
    fun progressToTime(progress: Float): Double {
        return timeAtProgress(progress)
    }

    /**
     * S is set for the duration of the call, so a nested call that arrives while it is set returns
     * at once; the finally clears it again.
     */
    override fun propagateRedraw(byAction: Boolean, @LottieComposition.RedrawType redrawType: Int, token: Any?) {
        if (composition.isReleased() || S) {
            return
        }
        S = true
        try {
            val layer: Layer? = getOwnerLayer()
            if (layer != null) {
                layer.markChanged(byAction)
            }
            // A nested container is marked changed unless this model is dirty, in which case only
            // this model's pending request is flushed. A root container gets
            // notifyChildChanged(this), which records add(id, 1). A model without a container
            // flushes itself.
            if (containerParent != null && !containerParent.isRootComposite) {
                if (!isDirty.get()) {
                    containerParent.markChanged(byAction)
                } else {
                    flushStateCurrentAll()
                }
            } else if (containerParent != null) {
                containerParent.notifyChildChanged(this)
            } else {
                flushStateCurrentAll()
            }
        } catch (e: Exception) {
            // Errors are logged and not rethrown.
            AppLogger.e("Layer", e)
            return
        } finally {
            S = false
        }
    }

    override fun getOutPoint(): Double {
        this.ensureEndTime()
        val compositionTime: Double = compositionModeState.fEndTime
        // Example: in point 1000 with fEndTime 800 returns 5000.
        if (compositionTime <= this.getInPoint()) {
            AppLogger.w(
                "Layer", "composition endtime < starttime:" + this.getInPoint() + ",so set to starttime + 4000"
            )
            return this.getInPoint() + 4000
        }
        return compositionTime
    }

    /**
     * Picks a number at least the count of composites and above any trailing number found in their
     * names. Example: 5 composites, with names ending in 3 and 7, start at 5; 3 is skipped and 7
     * raises it to 8, giving "<precomp string>-8". With no composites the number is 1.
     */
    fun generateLayerName(): String {
        val projectComps: List<CompositionModel> = this.composition.getComposites()
        var maxNameIdx: Int = projectComps.size
        for (pc_ in projectComps) {
            val nameId: Int? = TextLayoutUtils.parseTrailingInt(pc_.getLayerName())
            if (nameId == null || nameId < maxNameIdx) {
                continue
            }
            maxNameIdx = nameId + 1
        }
        val nameIdx = if (maxNameIdx == 0) 1 else maxNameIdx
        return MakerHub.getCurrentActivity().getString(R.string.calvivo_precomp) + "-" + nameIdx
    }

    /**
     * Counts the layers after `layer` in models. With withoutParent, only top-level ones or direct
     * children of `layer` count. A layer not in the list, or null, gives 0.
     */
    fun uc(layer: Layer?, withoutParent: Boolean): Int {
        var count = 0
        var started = false
        for (candidate in this.models) {
            if (layer === candidate) {
                started = true
                continue
            }
            if (started && (!withoutParent || candidate.getAdjustParent() == null || candidate.getAdjustParent() === layer)) {
                count++
            }
        }
        return count
    }

    /**
     * Rebuilds parent links from list order. Each AdjustmentLayer adopts the following layers, through
     * linkLayers, until it reports full through ma(). Layers before or after any group get no
     * parent.
     */
    fun relinkLayers() {
        val ls: List<Layer> = this.models
        var idx = 0
        while (idx < ls.size) {
            val layer: Layer = ls[idx]
            layer.setAdjustParent(null)
            if (layer !is AdjustmentLayer) {
                idx++
                continue
            }
            // ba() runs on every adjustment layer before it adopts children, including one that
            // ends the list.
            layer.ba()
            val next = idx + 1
            if (next >= ls.size) {
                break
            }
            // Continues at the first layer not adopted. Example: [A adjustment, b, c] where A.ma()
            // is true when c is reached: b gets parent A, linkLayers returns 2, and c is then
            // handled as a top-level layer.
            idx = this.linkLayers(ls, idx, next, layer)
        }
    }

    fun renewResultPath(): String {
        val oldPath: String? = this.compositionModeState.resultPath
        // A readable old file is deleted first, so only the new path remains in the state.
        if (FileUtils.isReadableFile(oldPath)) {
            FileUtils.deleteFile(oldPath)
        }
        val path: String? = FileUtils.joinFilePath(
            composition.getResourceManager().resDir,
            getLayerId().toString() + "_" + System.currentTimeMillis()
        )
        this.compositionModeState.resultPath = path!!
        this.setModified(true)
        return this.compositionModeState.resultPath
    }

    /**
     * -1 when the layer is absent.
     */
    fun indexOfLayer(layer: Layer?): Int {
        return this.models.indexOf(layer)
    }

    /**
     * Removes the id entry and the first matching render layer, and re-pairs mattes whether or not
     * a match was found. Returns the removed render layer or null.
     */
    fun removeRenderLayerById(id: Long): BaseLayer? {
        baseLayerById.remove(id)
        var idx = 0
        for (l_ in this.baseLayers) {
            if (l_.getLayerId() == id) {
                this.baseLayers.removeAt(idx)
                updateMattes()
                return l_
            }
            idx++
        }
        updateMattes()
        return null
    }

    /**
     * Moving the end marks it as user-set, so later time refreshes no longer reset the resource
     * end. The resource end shifts by the rounded delta. It is kept above start + getFrameDuration() and never
     * beyond the content's total time.
     */
    override fun setOutPoint(time: Double): Double {
        this.compositionModeState.isUserMoved = true
        val delta: Double = time - getOutPoint()
        if (delta == 0.0) {
            return getOutPoint()
        }
        roundUpToFrame(time)
        val maxTime: Double = this.getMaxTime()
        val oldEndTime: Double = this.compositionModeState.fResEndTime
        // Example: out point 5000 moved to 6000 gives delta 1000, and fResEndTime goes from 3000
        // to 4000. If the max time is 3500 it clamps to 3500, so endChange is 500 and the base out
        // point becomes 5500.
        this.compositionModeState.fResEndTime = this.compositionModeState.fResEndTime + Math.round(delta)
        if (this.compositionModeState.fResEndTime <= this.compositionModeState.fResStartTime) {
            this.compositionModeState.fResEndTime = this.compositionModeState.fResStartTime + getFrameDuration()
        }
        if (this.compositionModeState.fResEndTime > maxTime) {
            this.compositionModeState.fResEndTime = maxTime
        }
        val endChange: Double = this.compositionModeState.fResEndTime - oldEndTime
        val result: Double = super.setOutPoint(getOutPoint() + endChange)
        this.compositionModeState.setModified(true)
        return result
    }

    fun createRenderQueueCache(): SceneManager {
        val sceneManager = Filament3DManager()
        sceneManager.initWithContext(composition.e)
        return sceneManager
    }

    fun getParentChain(layer: Layer): List<Layer> {
        val parentChain = ArrayList<Layer>()
        var parent: Layer? = layer.getAdjustParent()
        while (parent != null) {
            parentChain.add(0, parent)
            parent = parent.getAdjustParent()
        }
        return parentChain
    }

    @UiThread
    fun removeLayer(layer: Layer, clearVisible: Boolean) {
        this.checkUiThread()
        val myLayers = ListUtils.asList(layer)
        removeLayers(myLayers)
        layer.onDetached()
        if (clearVisible) {
            refreshLayers()
        }
        this.refreshTiming()
        if (composition.isActiveOrContainer(this)) {
            composition.getLayerListeners().dispatch(Layer.dispatchKey(this, "onLayerRemvoed")) { observer -> observer.b(ListUtils.asList(layer)) }
            composition.getCountListeners().dispatch(Layer.dispatchKey(this, "onLayerCountChange")) { observer -> observer.a() }
            this.notifyLayerChanged()
        }
    }

    /**
     * The in point and the resource start move together, so the part of the result that plays
     * keeps its alignment with the composition time.
     */
    override fun setInPoint(time: Double): Double {
        // A start at or past the current end is pulled to end - getFrameDuration(). The resource start moves by
        // the rounded delta, is clamped at 0, and stays below the resource end.
        val newStartTime: Double = roundToFrame(if (time >= getOutPoint()) getOutPoint() - getFrameDuration().toInt() else time)
        val delta: Double = newStartTime - getInPoint()
        if (delta == 0.0) {
            return getInPoint()
        }
        // Example: in point 500, fResStartTime 1000 and a new start of 700 give delta 200 and a
        // resource start of 1200; moving to 200 instead would give 700.
        this.compositionModeState.fResStartTime = this.compositionModeState.fResStartTime + Math.round(delta)
        if (this.compositionModeState.fResStartTime < 0.0) {
            this.compositionModeState.fResStartTime = 0.0
        }
        if (this.compositionModeState.fResStartTime >= this.compositionModeState.fResEndTime) {
            this.compositionModeState.fResStartTime = this.compositionModeState.fResEndTime - getFrameDuration()
        }
        this.compositionModeState.setModified(true)
        val result: Double = super.setInPoint(newStartTime)
        isStartLocked()
        return result
    }

    /**
     * Throws IllegalStateException with this message while ResourceTracker tracks the composition.
     * The queue is created once under layerLock and reused afterwards.
     */
    fun xb() {
        check(!ResourceTracker.isCompositionTracked(composition)) { "Diagnostic owner is paused" }
        synchronized(layerLock) {
            if (this.renderQueue == null) {
                this.renderQueue = createRenderQueue()
            }
        }
    }

    fun getLayerList(): List<Layer> {
        return this.models
    }

    fun yb(): Float {
        // The ambient IBL intensity is 22000 when the scene's lighting is on, otherwise 30000.
        if (Scene3DLayer.isLightingEnabled(this)) {
            return 22000f
        }
        return 30000f
    }

    fun getLayerCount(): Int {
        return this.models.size
    }

    /**
     * The cast to T is unchecked; the caller picks a T that matches layerType.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Layer> zc(layerType: Layer.LayerType): List<T> {
        val layers = ArrayList<T>()
        for (l in this.models) {
            if (l.getLayerType() == layerType) {
                layers.add(l as T)
            }
        }
        return layers
    }

    /**
     * Removes, detaches, refreshes parents and timing, then fires onLayerRemvoed,
     * onLayerCountChange and the changed notification when isActiveOrContainer is true.
     */
    fun removeLayerList(layers: List<Layer>) {
        this.checkUiThread()
        this.removeLayers(layers)
        for (l in layers) {
            l.onDetached()
        }
        this.refreshLayers()
        this.refreshTiming()
        if (composition.isActiveOrContainer(this)) {
            composition.getLayerListeners().dispatch(Layer.dispatchKey(this, "onLayerRemvoed")) { observer -> observer.b(layers) }
            composition.getCountListeners().dispatch(Layer.dispatchKey(this, "onLayerCountChange")) { observer -> observer.a() }
            this.notifyLayerChanged()
        }
    }

    /**
     * Called on the thread running renderFrames: onStart once per run that passes the first check,
     * then onProgress values below 1, and finally either onProgress(1) followed by onFinished, or
     * onError.
     */
    interface Listener {
        fun onStart(model: CompositionModel)

        fun onError(model: CompositionModel, ex: Exception)

        fun onFinished(model: CompositionModel)

        fun onProgress(model: CompositionModel, progress: Float)
    }

    /**
     * Maps between composition pixels and world units; the shorter side spans [baseExtent] world units.
     */
    inner class ViewportMapper : WorldCoordinates {
        /**
         * Both world extents share cachedWidth and cachedHeight. When the size changes,
         * recomputing one extent drops the other so it is recomputed too.
         */
        var cachedWorldWidth: Float? = null
        var cachedWorldHeight: Float? = null
        var cachedWidth: Int? = null
        var cachedHeight: Int? = null
        val baseExtent: Float = 2.0f

        /**
         * World width: 2 when the view is portrait or square, otherwise 2*width/height. Example:
         * 1920x1080 gives about 3.556, and 1080x1920 gives 2.
         */
        override fun getLeft(): Float {
            val width = getWidth()
            val height = getHeight()
            if (cachedWorldWidth != null) {
                if (cachedWidth!!.toFloat() == width) {
                    if (cachedHeight!!.toFloat() == height) {
                        return cachedWorldWidth!!
                    }
                }
                cachedWorldHeight = null
            }
            cachedWidth = width.toInt()
            cachedHeight = height.toInt()
            val extent: Float
            if (height >= width) {
                extent = baseExtent
            } else {
                extent = baseExtent * width / height
            }
            cachedWorldWidth = extent
            return extent
        }

        /**
         * Scales a pixel x into world units without centring. Example: 960 of 1920 px gives about
         * 1.778 on a 3.556-wide world.
         */
        override fun toScreenX(x: Float): Float {
            return x / getWidth() * getLeft()
        }

        /**
         * Same scaling for y with the sign flipped, since world y grows upward.
         */
        override fun toScreenY(y: Float): Float {
            return -(y / getHeight() * getTop())
        }

        /**
         * Both axes use the width ratio, like toScreenX.
         */
        override fun scaleX(z: Float): Float {
            return scaleY(z)
        }

        override fun scaleY(length: Float): Float {
            return getLeft() / getWidth() * length
        }

        /**
         * World height is the world width times height/width. Example: 1920x1080 gives
         * 3.556*1080/1920 = 2.
         */
        override fun getTop(): Float {
            val width = getWidth()
            val height = getHeight()
            if (cachedWorldHeight != null) {
                if (cachedWidth!!.toFloat() == width) {
                    if (cachedHeight!!.toFloat() == height) {
                        return cachedWorldHeight!!
                    }
                }
                cachedWorldWidth = null
            }
            cachedWidth = width.toInt()
            cachedHeight = height.toInt()
            val extent = getLeft() * height / width
            cachedWorldHeight = extent
            return extent
        }

        /**
         * World length back to pixels, the inverse of toScreenX: 1.778 gives 960 on 1920x1080.
         */
        override fun toWorldX(length: Float): Float {
            return getWidth() * length / getLeft()
        }

        override fun getHeight(): Float {
            return this@CompositionModel.getLayerSize().height.toFloat()
        }

        override fun getWidth(): Float {
            return this@CompositionModel.getLayerSize().width.toFloat()
        }

        /**
         * Moves the centre to the origin, normalizes to -1..1 with y up, then scales by half the
         * world extents. Example: the full 1920x1080 rect gives (-1.778, 1, 1.778, -1). The result
         * comes from RectPool.instance.
         */
        override fun mapRect(src: RectF): RectF {
            val width = getWidth()
            val height = getHeight()
            val divisor = 2f
            val halfWidth = width / divisor
            val halfHeight = height / divisor
            val normalized = RectF(src)
            normalized.offset(-halfWidth, -halfHeight)
            normalized.set(
                normalized.left / halfWidth,
                -normalized.top / halfHeight,
                normalized.right / halfWidth,
                -normalized.bottom / halfHeight
            )
            val worldWidth = getLeft()
            val worldHeight = getTop()
            val result = RectPool.instance.obtainRectF()
            result.set(
                normalized.left * worldWidth / divisor,
                normalized.top * worldHeight / divisor,
                normalized.right * worldWidth / divisor,
                normalized.bottom * worldHeight / divisor
            )
            return result
        }

        /**
         * Example on 1920x1080: pixel (0,0) gives (-1.778, 1) and the centre gives (0,0).
         */
        override fun mapPoint(x: Float, y: Float): PointF {
            val width = getWidth()
            val height = getHeight()
            val point = PointF(x, y)
            val divisor = 2f
            val halfWidth = width / divisor
            val halfHeight = height / divisor
            val dx = point.x - halfWidth
            val dy = point.y - halfHeight
            point.x = dx / halfWidth
            point.y = dy / -halfHeight
            val worldWidth = getLeft()
            val worldHeight = getTop()
            point.x *= worldWidth / divisor
            point.y *= worldHeight / divisor
            return point
        }

        override fun mapPointF(pt: PointF): PointF {
            return mapToWorld(pt)
        }

        /**
         * This is the inverse of mapPoint: world (0,0) maps back to the pixel centre (width/2,
         * height/2).
         */
        override fun toWorldPoint(worldX: Float, worldY: Float): PointF {
            val width = getWidth()
            val height = getHeight()
            val worldWidth = getLeft()
            val worldHeight = getTop()
            val divisor = 2f
            val halfWidth = width / divisor
            val halfHeight = height / divisor
            val point = PointF(worldX, worldY)
            // Divides by the half extents to return to -1..1, then scales by the half pixel size
            // and flips y back.
            val nx = point.x / (worldWidth / divisor)
            val ny = point.y / (worldHeight / divisor)
            point.x = nx * halfWidth + halfWidth
            point.y = ny * -halfHeight + halfHeight
            return point
        }

        /**
         * Same as mapPoint on the point's coordinates; a new PointF is returned and src is not
         * changed.
         */
        fun mapToWorld(src: PointF): PointF {
            return mapPoint(src.x, src.y)
        }
    }
}

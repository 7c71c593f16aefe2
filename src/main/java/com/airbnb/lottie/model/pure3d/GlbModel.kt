package com.airbnb.lottie.model.pure3d

import app.glb.GlbMaterialOverrideAttempt
import app.glb.GlbMaterialOverrideResult
import app.glb.GlbMaterialPartRecord
import app.glb.GlbMaterialSlot
import app.glb.GlbModelNames
import app.glb.GlbModelVersion

import com.airbnb.lottie.model.ChangeSource
import com.airbnb.lottie.model.layer.Pure3DLayer
import com.airbnb.lottie.model.layer.Pure3DModel
import com.airbnb.lottie.persist.EntityInfo
import com.airbnb.lottie.persist.GlbMaterialPartState
import com.airbnb.lottie.persist.GlbTextureInfo
import com.airbnb.lottie.persist.Point3D
import com.airbnb.lottie.persist.Pure3DModelState
import app.callback.ActionCallback as Consumer
import app.util2.AppLogger
import java.util.concurrent.CopyOnWriteArrayList
import app.render.RenderEntityGroup
import ae.melvinor.ResourceHolder
import layout.ae.resourcemanage.ui.CropInfo
import layout.common.ColorParser
import animation.keyframe.WorldCoordinates

class GlbModel: Pure3DModel {
    val entityInfos = CopyOnWriteArrayList<EntityInfo>()
    val baseColorObservable = ChangeSource<GlbModel>()
    val resourceObservable = ChangeSource<GlbModel>()
    val textureInfos = CopyOnWriteArrayList<GlbTextureInfo>()
    /**
     * Default bounds form a unit cube centered on the origin, 1 across on each axis.
     */
    private var minPoint = Point3D(-0.5f, -0.5f, -0.5f)
    private var maxPoint = Point3D(0.5f, 0.5f, 0.5f)
    /**
     * Advances whenever the model file changes; a builder of an older generation hands its
     * requests to the current one (dispatchBuild).
     */
    @Volatile
    var generation = 0L
        private set
    private var builder: GlbModelBuilder? = null
    val helper: GlbModelBuilder
        get() = synchronized(this) {
            builder ?: GlbModelBuilder(this, generation).also { builder = it }
        }
    private var selectedIndex = -1//默认为-1
    private val sceneNodes = ArrayList<RenderEntityGroup>()
    private val materialLock = Any()
    private var materialEpoch = 0L
    private val partRevisions = HashMap<Pair<Int, Int>, Long>()
    private val materialObservers = LinkedHashMap<Any, (GlbMaterialOverrideResult) -> Unit>()
    private var cachedMaterialOwner: Any? = null
    /** Told when the stored material parts change or pending material edits are dropped. */
    val materialChanges = ChangeSource<GlbModel>()

    constructor(layer: Pure3DLayer): super(layer, Pure3DModelState.kModelType_GLB)

    constructor(layer: Pure3DLayer, mState: Pure3DModelState): this(layer) {
        B(mState)
    }

    override fun B(state: Pure3DModelState) {
        super.B(state)
        if(state.glbModelEntitis.size > 0) {
            entityInfos.addAll(state.glbModelEntitis)
        }
        if(state.glbTextureInfos.size > 0) {
            textureInfos.addAll(state.glbTextureInfos)
        }
    }

    override fun F() {
        super.F()
        helper.reacquire()
    }

    override fun H() {
        super.H()
        helper.release()
        cancelMaterialEdits()
    }

    fun G() {
        helper.release()
    }

    override fun L(f: Float) {
        super.L(f)
        helper.setProgress(f)
    }

    override fun Q(name: String, modelurl: String, previewUrl: String) {
        // Compare before super.O runs, since the old relurl is needed; a new model url makes the
        // saved entity list invalid, so it is cleared.
        val eq = w()!!.relurl == modelurl
        super.Q(name, modelurl, previewUrl)
        if(!eq) {
            w()!!.glbModelEntitis.clear()
            entityInfos.clear()
            w()!!.glbEntityCount = -1
            nextGeneration()
        }
    }

    fun setCropInfo(index: Int, info: CropInfo?) {
        // Out-of-range indexes are logged and ignored, not thrown.
        if(index < 0 || index >= textureInfos.size) {
            AppLogger.debug(GlbModelNames.GLB_MODEL_NAME, "$index is out of range")
            return
        }
        // Returns early on an equal crop, so observers and the state are not touched.
        if(textureInfos[index].cropInfo == info) {
            return
        }
        textureInfos[index].cropInfo = info
        resourceObservable.e(this, this)
        val data = textureInfos[index].getResData(this)
        data?.resource?.setCropInfo(info)
        w()!!.setModified(true)
        n().markChanged(true)
    }

    fun fetchEntityInfos(action: Consumer<List<EntityInfo>>) {
        // Uses cached entities first, then a saved count of zero or more, and asks the helper only
        // when the count is negative.
        if(entityInfos.size > 0) {
            action.doAction(entityInfos)
        } else if(w()!!.glbEntityCount >= 0) {
            createEntityInfos(w()!!.glbEntityCount)
            action.doAction(entityInfos)
        } else {
            helper.observeEntityCount { _, it ->
                AppLogger.debug(GlbModelNames.GLB_MODEL_NAME, "glb model entitycount:$it")
                w()!!.glbEntityCount = it
                // A negative count from the helper is stored but never passed to action; modified
                // is still set.
                if(it >= 0) {
                    createEntityInfos(w()!!.glbEntityCount)
                    action.doAction(entityInfos)
                }
                w()!!.setModified(true)
            }
        }
    }

    fun findBaseColor(entityIndex: Int): Int? {
        // Despite the name, this clears the entity's base color to null and returns the old one;
        // it returns null if no entity has that index.
        entityInfos.firstOrNull {
            it.entityIndex == entityIndex
        }?.run {
            val oldColor = baseColor
            if(baseColor != null) {
                baseColor = null
                needReset = true
                baseColorObservable.e(this@GlbModel, this@GlbModel)
                w()!!.setModified(true)
            }
            // This runs even when nothing changed, unlike in setBaseColor.
            n().markChanged(true)
            return oldColor
        }
        return null
    }

    fun clearCropInfo(index: Int) {
        if(index < 0 || index >= textureInfos.size) {
            AppLogger.debug(GlbModelNames.GLB_MODEL_NAME, "$index is out of range")
            return
        }
        // Fields change and listeners are told only when updateResData reports a change.
        if(textureInfos[index].updateResData(null, n())) {
            textureInfos[index].cropInfo = null
            resourceObservable.e(this, this)
            w()!!.setModified(true)
            n().markChanged(true)
        }
    }

    override fun d(res: ResourceHolder): Boolean {
        return if(super.d(res)) {
            true
        } else {
            // A resource is also in use when any saved texture has its id, even before
            // textureInfos is filled.
            w()!!.glbTextureInfos.any {
                it.resId == res.id
            }
        }
    }

    private fun createEntityInfos(count: Int) {
        if(count > 0) {
            repeat(count) {
                val info = EntityInfo(it, 0)
                entityInfos.add(info)
            }
        }
        // The saved entity list must be empty here, or the new entries would be added next to
        // stale ones; the check throws IllegalStateException otherwise.
        check(w()!!.glbModelEntitis.size == 0) { "glbModelEntitis is not empty" }
        w()!!.glbModelEntitis.addAll(entityInfos)
        w()!!.setModified(true)
    }

    fun fetchTextureInfos(action: Consumer<List<GlbTextureInfo>>) {
        if(textureInfos.size > 0) {
            action.doAction(textureInfos)
            // Copies the cached list to the state only when the two sizes differ, e.g. 3 cached
            // against 0 saved.
            if(textureInfos.size != w()!!.glbTextureInfos.size) {
                w()!!.glbTextureInfos.clear()
                w()!!.glbTextureInfos.addAll(textureInfos)
                w()!!.setModified(true)
                w()!!.glbTextureCount = textureInfos.size
            }
        } else {
            helper.observeTextures {
                // A null or empty result clears the textures, and action still gets the empty
                // list.
                if(it == null || it.size < 1) {
                    textureInfos.clear()
                    action.doAction(textureInfos)
                    return@observeTextures
                }
                var lastRefIndex = 0
                // The list is rebuilt only when its size differs, so entries that already match
                // keep their crop and resource data.
                if(textureInfos.size != it.size) {
                    textureInfos.clear()
                    if(it.size > 0) {
                        repeat(it.size) { index ->
                            val info = GlbTextureInfo(index)
                            textureInfos.add(info)
                        }
                    }
                }
                w()!!.glbTextureInfos.clear()
                w()!!.glbTextureInfos.addAll(textureInfos)
                w()!!.setModified(true)
                w()!!.glbTextureCount = textureInfos.size
                // After the resize above, textureInfos has the same size as it, so each raw
                // texture goes to the info at the same position.
                it.forEach {
                    textureInfos[lastRefIndex++].rawTextureObj = it
                }
                action.doAction(textureInfos)
            }
        }
    }


    override fun e(layer: Pure3DLayer): Pure3DModel {
        val mState = g()
        w()!!.copyTo(mState)
        // Names the copy with a numeric suffix: a null parse appends "_1", and a parse of 2
        // appends "_3".
        val index = ColorParser.parseInt(mState.name)
        if(index == null) {
            mState.name += "_1"
        } else {
            mState.name += "_" + (index + 1)
        }
        return GlbModel(layer, mState)
    }

    //返回为修改前的值
    fun setBaseColor(entityIndex: Int, color: Int?): Int? {
        entityInfos.firstOrNull {
            it.entityIndex == entityIndex
        }?.run {
            val oldColor = baseColor
            if(baseColor != color) {
                baseColor = color
                if(color == null) {
                    // needReset is set only when the color is cleared, not when it changes to
                    // another color.
                    needReset = true
                }
                baseColorObservable.e(this@GlbModel, this@GlbModel)
                w()!!.setModified(true)
                n().markChanged(true)
            }
            return oldColor
        }
        return null
    }

    fun setMaxPoint(point: Point3D) {
        maxPoint = point
    }

    override fun h(sceneRenderImpl: WorldCoordinates): List<RenderEntityGroup> {
        // The same list is reused and returned, so callers' lists are cleared by the next call.
        sceneNodes.clear()
        helper.addWireframeEntities(sceneRenderImpl, sceneNodes)
        return sceneNodes
    }

    fun setMinPoint(point: Point3D) {
        minPoint = point
    }

    fun getSelectedIndex(): Int {
        return selectedIndex
    }

    fun setSelectedIndex(index: Int) {
        // Redraws only when the selection really changes.
        if(index != selectedIndex) {
            selectedIndex = index
            n().markChanged(true)
        }
    }

    fun setResData(index: Int, mRes: ResourceHolder?) {
        if(index < 0 || index >= textureInfos.size) {
            AppLogger.debug(GlbModelNames.GLB_MODEL_NAME, "$index is out of range")
            return
        }
        if(textureInfos[index].updateResData(mRes, n())) {
            resourceObservable.e(this, this)
            w()!!.setModified(true)
            n().markChanged(true)
        }
    }

    fun getMaterialVariantIndex(): Int = w()!!.glbMaterialVariant

    /**
     * Whether the model is lit by the scene's global light (true) or by the lights its file
     * brings; a change is saved with the state and redraws the layer.
     */
    private val useGlobalLight = com.airbnb.lottie.model.ObservableProperty<Boolean>(
        { value ->
            val state = w()!!
            if (value != null && value != state.glbUseGlobalLight) {
                state.glbUseGlobalLight = value
                state.setModified(true)
                n().markChanged(true)
            }
            state.glbUseGlobalLight
        },
        { w()!!.glbUseGlobalLight }
    )

    fun getGlobalLightSetting(): com.airbnb.lottie.model.ObservableProperty<Boolean> = useGlobalLight

    /**
     * Calls [action] once it is known whether the model file brings its own lights: at once when
     * the state already records it, else after the file has been loaded (the answer is stored
     * in the state first). A load finished for an older file is not reported.
     */
    fun whenLightsKnown(action: () -> Unit) {
        if (w()!!.glbHasLight != null) {
            action()
            return
        }
        helper.observeHasLights { loadedGeneration, hasLights ->
            if (loadedGeneration != generation) return@observeHasLights
            val state = w()!!
            if (state.glbHasLight != hasLights) {
                state.glbHasLight = hasLights
                state.setModified(true)
            }
            action()
        }
    }

    /**
     * Drops the current builder; the next request builds the model anew under a new generation,
     * and requests still running for the old one are handed over to it.
     */
    private fun nextGeneration() {
        synchronized(this) {
            builder?.release()
            builder = null
            generation += 1
        }
        // Material parts name entities and primitives of the old file, so they go with it.
        synchronized(materialLock) {
            w()!!.glbMaterialPartStates.clear()
            partRevisions.clear()
            cachedMaterialOwner = null
        }
        cancelMaterialEdits()
    }

    fun captureSnapshot(): GlbModelVersion = synchronized(materialLock) {
        GlbModelVersion(generation, materialEpoch)
    }

    fun isCurrentVersion(version: GlbModelVersion): Boolean = captureSnapshot() == version

    fun findMaterialPart(entityIndex: Int, primitiveIndex: Int): GlbMaterialPartState? =
        synchronized(materialLock) { findStoredPart(entityIndex, primitiveIndex)?.clone() }

    fun snapshotMaterialParts(): List<GlbMaterialPartRecord> = synchronized(materialLock) {
        w()!!.glbMaterialPartStates.map {
            GlbMaterialPartRecord(it.clone(), partRevisions[it.entityIndex to it.primitiveIndex] ?: 0L)
        }
    }

    /**
     * Stores each part in place of the one with the same entity and primitive; a part in its
     * default state removes the stored one. A part whose content changes gets the next revision.
     * Returns copies of the parts now stored for the given keys.
     */
    fun replaceMaterialParts(parts: List<GlbMaterialPartState>): List<GlbMaterialPartState> {
        var changed = false
        val stored = synchronized(materialLock) {
            val list = w()!!.glbMaterialPartStates
            parts.mapNotNull { part ->
                val index = list.indexOfFirst {
                    it.entityIndex == part.entityIndex && it.primitiveIndex == part.primitiveIndex
                }
                val before = if (index >= 0) list[index] else null
                val after = if (part.isDefault()) null else part.clone()
                if (before != after) {
                    when {
                        after == null -> list.removeAt(index)
                        index >= 0 -> list[index] = after
                        else -> list.add(after)
                    }
                    val key = part.entityIndex to part.primitiveIndex
                    partRevisions[key] = (partRevisions[key] ?: 0L) + 1
                    changed = true
                }
                after?.clone()
            }
        }
        if (changed) {
            w()!!.setModified(true)
            materialChanges.e(this, this)
            n().markChanged(true)
        }
        return stored
    }

    /** True while the stored part still has the attempt's revision and values. */
    fun isAttemptCurrent(attempt: GlbMaterialOverrideAttempt): Boolean = synchronized(materialLock) {
        val revision = partRevisions[attempt.entityIndex to attempt.primitiveIndex] ?: 0L
        val stored = findStoredPart(attempt.entityIndex, attempt.primitiveIndex)
            ?: GlbMaterialPartState(attempt.entityIndex, attempt.primitiveIndex)
        GlbMaterialOverrideAttempt.fromPartState(stored, revision) == attempt
    }

    /** Registers an edit result observer; the returned token removes it (removeObserver). */
    fun addObserver(observer: (GlbMaterialOverrideResult) -> Unit): Any = synchronized(materialLock) {
        Any().also { materialObservers[it] = observer }
    }

    fun removeObserver(token: Any?) {
        if (token == null) return
        synchronized(materialLock) { materialObservers.remove(token) }
    }

    /**
     * Tells the edit observers how the renderer took an attempt; an attempt that is no longer
     * current (edited again, cancelled, other model file) is dropped.
     */
    fun reportMaterialResult(attempt: GlbMaterialOverrideAttempt, success: Boolean) {
        val observers = synchronized(materialLock) {
            if (!isAttemptCurrent(attempt)) return
            materialObservers.values.toList()
        }
        val result = GlbMaterialOverrideResult(attempt, success)
        observers.forEach { it(result) }
    }

    /** The material editor owner of this model, made once by [factory] until the model file changes. */
    fun getOrCreateCached(factory: () -> Any): Any = synchronized(materialLock) {
        cachedMaterialOwner ?: factory().also { cachedMaterialOwner = it }
    }

    fun collectMaterialSlots(callback: (List<GlbMaterialSlot>) -> Unit) {
        helper.observeMaterialSlots { _, slots -> callback(slots) }
    }

    /**
     * Ends every pending material edit: the epoch moves on, so older attempts are no longer
     * current, and each observer hears one cancellation and is then dropped.
     */
    private fun cancelMaterialEdits() {
        val observers = synchronized(materialLock) {
            materialEpoch += 1
            materialObservers.values.toList().also { materialObservers.clear() }
        }
        observers.forEach { it(GlbMaterialOverrideResult.canceledResult) }
        materialChanges.e(this, this)
    }

    private fun findStoredPart(entityIndex: Int, primitiveIndex: Int): GlbMaterialPartState? =
        w()!!.glbMaterialPartStates.firstOrNull {
            it.entityIndex == entityIndex && it.primitiveIndex == primitiveIndex
        }

    /** Runs [action] on the builder of the current generation, through [dispatcher]. */
    fun dispatchBuild(dispatcher: (Runnable) -> Unit, action: (GlbModelBuilder) -> Unit) {
        dispatcher(Runnable { action(helper) })
    }

    /**
     * Takes what a builder found in the loaded file: bounds in unit-cube space, whether the file
     * brings its own lights, the renderable count and the base colour textures. A builder of an
     * older generation is refused.
     */
    fun applyGeneratedModel(
        generation: Long,
        textures: List<GlbTextureInfo>,
        entityCount: Int,
        hasLights: Boolean,
        min: Point3D,
        max: Point3D
    ): Boolean {
        if (generation != this.generation) {
            return false
        }
        setMinPoint(min)
        setMaxPoint(max)
        val state = w()!!
        if (state.glbHasLight != hasLights) {
            state.glbHasLight = hasLights
            state.setModified(true)
        }
        if (state.glbEntityCount < 0) {
            state.glbEntityCount = entityCount
            state.setModified(true)
        }
        // Known texture slots take the new texture objects and sizes; a different count is
        // rebuilt by fetchTextureInfos.
        if (textureInfos.size == textures.size) {
            textures.forEachIndexed { index, loaded ->
                textureInfos[index].width = loaded.width
                textureInfos[index].height = loaded.height
                textureInfos[index].rawTextureObj = loaded.rawTextureObj
            }
        }
        return true
    }

    /**
     * The composition's resource with that id, or null when the manager no longer holds it.
     */
    fun findResolvedResource(id: Long): ResourceHolder? {
        return n().composition.getResourceManager().findResourceById(id)
    }

    override fun o(): Point3D? {
        return maxPoint
    }

    override fun p(): Point3D? {
        return minPoint
    }

    override fun A(res: ResourceHolder): Boolean {
        return textureInfos.any {
            it.getResData(this) == res
        }
    }

}

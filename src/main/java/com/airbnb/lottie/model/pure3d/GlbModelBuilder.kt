/*
 * Loads a GLB model's Filament asset for one generation of its model and hands out its textures,
 * entity count, material slots, light presence and wireframe bounds. Asynchronous requests run on
 * the render dispatcher, load through an asset source and deliver results through the UI
 * dispatcher. At each hop the builder compares its generation with the model's. A stale request
 * goes back through model.dispatchBuild with a lambda that repeats the same call on the builder it
 * receives. acquireAsset and bind write the shared asset, texture, entity and root-node fields.
 * release drops references and sets the released flag, and reacquire only clears that flag.
 */
package com.airbnb.lottie.model.pure3d

import app.callback.ActionCallback
import com.airbnb.lottie.persist.GlbTextureInfo
import com.airbnb.lottie.persist.Point3D
import com.google.android.filament.Texture
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.utils.Float4
import app.render2.Filament3DManager
import app.glb.GlbAssetLoader
import app.glb.GlbAssetSource
import app.glb.GlbBuilderTag
import app.glb.GlbMaterialSlot
import com.airbnb.lottie.model.pure3d.GlbModel
import app.graph.NodeStates
import layout.animation.nodes.filament.FiGlbEntitiesNode
import app.render.AssetSource
import app.render.ModelIndicatorNode
import app.render.RenderEntityGroup
import animation.keyframe.SceneManager
import animation.keyframe.WorldCoordinates
import app.util2.AppLogger
import app.util2.ThreadPools
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * renderDispatcher runs work that needs a SceneManager, and uiDispatcher delivers results. By
 * default assetHostProvider wraps a Filament3DManager in a GlbAssetLoader and gives null for any
 * other manager or for null.
 */
class GlbModelBuilder(
    private val model: GlbModel,
    private val generation: Long,
    private val renderDispatcher: (ActionCallback<SceneManager>) -> Unit,
    private val uiDispatcher: (Runnable) -> Unit,
    private val assetHostProvider: (SceneManager?) -> GlbAssetSource? = { renderManage ->
        (renderManage as? Filament3DManager)?.let(::GlbAssetLoader)
    }
) {
    // Render work is posted through the container parent's Ec() postAction. When the container
    // parent or Ec() is null, the safe call skips the post, so that callback never runs.
    constructor(model: GlbModel, generation: Long) : this(
        model,
        generation,
        { callback -> model.n().getContainerParent()?.Ec()?.postAction(callback) },
        { runnable -> ThreadPools.postOnMain(runnable) }
    )

    // Volatile because the render-thread action writes the cache while getMaterialSlots reads it
    // on the calling thread, and release clears it.
    @Volatile
    private var materialSlotCache: MaterialSlotCache? = null
    // Created on first use in addWireframeEntities. Its transform lambda reads rootTransform, so
    // rootNode must already have been set by resolveRootNode.
    private val entityGroup: ModelIndicatorNode by lazy {
        ModelIndicatorNode(
            model.n().getRenderer().getThickCache(),
            { rootTransform },
            true
        )
    }

    // Set by acquireAsset on every successful load and read by addWireframeEntities for wireframe
    // bounds.
    private var loadedAsset: FilamentAsset? = null
    private var baseColorTextures: Array<Texture>? = null
    // The asset whose data last went to model.applyGeneratedModel. bind compares it by identity
    // and only rebinds when a different asset instance arrives.
    private var boundAsset: FilamentAsset? = null
    private val released = AtomicBoolean(false)
    // Copied from the loaded asset in acquireAsset. Indexed by the model's selected index in
    // addWireframeEntities and sized for the render count in bind.
    private var renderableEntities: IntArray? = null
    private var rootNode: FiGlbEntitiesNode? = null

    // Generation is checked again on the UI thread because the model can advance between the
    // render-thread work and delivery. In that case the result is dropped and the request is
    // restarted for the current builder with the same completion.
    private fun postTextures(completion: OnceCallback<Array<Texture>?>, textures: Array<Texture>?) {
        uiDispatcher(Runnable {
            if (isCurrentGeneration()) {
                completion(generation, textures)
            } else {
                model.dispatchBuild(
                    uiDispatcher,
                    { currentBuilder -> currentBuilder.getTextures(completion) })
            }
        })
    }

    private fun postEntityCount(completion: OnceCallback<Int>, count: Int) {
        uiDispatcher(Runnable {
            if (isCurrentGeneration()) {
                completion(generation, count)
            } else {
                model.dispatchBuild(
                    uiDispatcher,
                    { currentBuilder -> currentBuilder.getEntityCount(completion) })
            }
        })
    }

    private fun postAsset(completion: OnceCallback<FilamentAsset?>, asset: FilamentAsset?) {
        uiDispatcher(Runnable {
            if (isCurrentGeneration()) {
                completion(generation, asset)
            } else {
                model.dispatchBuild(
                    uiDispatcher,
                    { currentBuilder -> currentBuilder.getAsset(completion) })
            }
        })
    }

    private fun postMaterialSlots(
        completion: OnceCallback<List<GlbMaterialSlot>>,
        slots: List<GlbMaterialSlot>
    ) {
        // Released is checked again at delivery, so a release that lands while the action is
        // queued yields an empty list. toList hands the caller a fresh list, not the cached one.
        uiDispatcher(Runnable {
            if (isCurrentGeneration()) {
                completion(
                    generation,
                    when {
                        released.get() -> emptyList()
                        else -> slots.toList()
                    }
                )
            } else {
                model.dispatchBuild(
                    uiDispatcher,
                    { currentBuilder -> currentBuilder.getMaterialSlots(completion) })
            }
        })
    }

    // Only drops references and raises the flag. rootNode, renderableEntities and the root node's
    // load state stay as they are. Only getMaterialSlots and postMaterialSlots consult the flag.
    fun release() {
        released.set(true)
        loadedAsset = null
        baseColorTextures = null
        boundAsset = null
        materialSlotCache = null
    }

    // Generation is checked before posting, again on the render thread and again after loading,
    // since the model may change while the action waits or the load runs. A missing asset host or
    // any exception completes with null.
    private fun getAsset(onComplete: OnceCallback<FilamentAsset?>) {
        if (!isCurrentGeneration()) {
            model.dispatchBuild(
                uiDispatcher,
                { currentBuilder -> currentBuilder.getAsset(onComplete) })
            return
        }
        renderDispatcher(ActionCallback { renderManage ->
            if (!isCurrentGeneration()) {
                model.dispatchBuild(
                    uiDispatcher,
                    { currentBuilder -> currentBuilder.getAsset(onComplete) })
                return@ActionCallback
            }
            try {
                val assetHost = assetHostProvider(renderManage)
                if (assetHost == null) {
                    AppLogger.log(GlbBuilderTag.TAG, "rendermanage is null")
                    postAsset(onComplete, null)
                    return@ActionCallback
                }
                // Null when the request is stale, the path is empty, the load fails, or the root
                // node rejects the asset.
                val loadedAsset = acquireAsset(resolveRootNode(assetHost), assetHost)?.asset
                if (isCurrentGeneration()) {
                    postAsset(onComplete, loadedAsset)
                    return@ActionCallback
                }
                model.dispatchBuild(
                    uiDispatcher,
                    { currentBuilder -> currentBuilder.getAsset(onComplete) })
            } catch (e: Exception) {
                AppLogger.error(GlbBuilderTag.TAG, e)
                postAsset(onComplete, null)
            }
        })
    }

    // Same flow as getAsset. The count is the loaded asset's renderable entity array size, and
    // every failure path reports 0.
    private fun getEntityCount(onComplete: OnceCallback<Int>) {
        if (!isCurrentGeneration()) {
            model.dispatchBuild(
                uiDispatcher,
                { currentBuilder -> currentBuilder.getEntityCount(onComplete) })
            return
        }
        renderDispatcher(ActionCallback { renderManage ->
            if (!isCurrentGeneration()) {
                model.dispatchBuild(
                    uiDispatcher,
                    { currentBuilder -> currentBuilder.getEntityCount(onComplete) })
                return@ActionCallback
            }
            try {
                val assetHost = assetHostProvider(renderManage)
                if (assetHost == null) {
                    AppLogger.log(GlbBuilderTag.TAG, "rendermanage is null")
                    postEntityCount(onComplete, 0)
                    return@ActionCallback
                }
                val loadedAsset = acquireAsset(resolveRootNode(assetHost), assetHost)?.asset
                if (isCurrentGeneration()) {
                    postEntityCount(onComplete, loadedAsset?.renderableEntities?.size ?: 0)
                    return@ActionCallback
                }
                model.dispatchBuild(
                    uiDispatcher,
                    { currentBuilder -> currentBuilder.getEntityCount(onComplete) })
            } catch (e: Exception) {
                AppLogger.error(GlbBuilderTag.TAG, e)
                postEntityCount(onComplete, 0)
            }
        })
    }

    // A cached result is reused only when the resolved path is non-null and both path and
    // generation match. For example, slots cached for "a.glb" at generation 3 miss once the path
    // becomes "b.glb", even at generation 3.
    private fun getMaterialSlots(onComplete: OnceCallback<List<GlbMaterialSlot>>) {
        if (!isCurrentGeneration()) {
            model.dispatchBuild(
                uiDispatcher,
                { currentBuilder -> currentBuilder.getMaterialSlots(onComplete) })
            return
        }
        if (released.get()) {
            postMaterialSlots(onComplete, emptyList())
            return
        }
        val modelPath = model.getResolvedPath()
        val cached = materialSlotCache
        if (modelPath != null &&
            cached != null &&
            cached.modelPath == modelPath &&
            cached.generation == generation
        ) {
            postMaterialSlots(onComplete, cached.slots)
            return
        }
        // The released flag is checked again here because release can run while this action is
        // queued.
        renderDispatcher(ActionCallback { renderManage ->
            if (!isCurrentGeneration()) {
                model.dispatchBuild(
                    uiDispatcher,
                    { currentBuilder -> currentBuilder.getMaterialSlots(onComplete) })
                return@ActionCallback
            }
            if (released.get()) {
                postMaterialSlots(onComplete, emptyList())
                return@ActionCallback
            }
            // The path is read again on the render thread, and that value is the one stored as the
            // cache key.
            try {
                val assetHost = assetHostProvider(renderManage)
                val path = model.getResolvedPath()
                if (assetHost == null || path == null) {
                    postMaterialSlots(onComplete, emptyList())
                    return@ActionCallback
                }
                val asset = acquireAsset(resolveRootNode(assetHost), assetHost)?.asset
                if (isCurrentGeneration()) {
                    if (released.get() || asset == null) {
                        postMaterialSlots(onComplete, emptyList())
                        return@ActionCallback
                    }
                    // Only built when the asset is present and the builder was not released.
                    // Callbacks read names, slot counts and highlight support straight from the
                    // loaded asset.
                    val slots = buildMaterialSlots(
                        renderEntities = asset.renderableEntities,
                        entityName = { index: Int -> asset.getName(index) },
                        materialSlotCount = { index: Int -> asset.getMaterialSlotCount(index) },
                        materialName = { entityIndex: Int, index: Int ->
                            asset.getMaterialSlotName(
                                entityIndex,
                                index
                            )
                        },
                        supportedLit = { entityIndex: Int, index: Int ->
                            asset.isMaterialSlotHighlightSupported(entityIndex, index)
                        }
                    ).toList()
                    materialSlotCache = MaterialSlotCache(
                        modelPath = path,
                        generation = generation,
                        slots = slots
                    )
                    postMaterialSlots(onComplete, slots)
                    return@ActionCallback
                }
                model.dispatchBuild(
                    uiDispatcher,
                    { currentBuilder -> currentBuilder.getMaterialSlots(onComplete) })
            } catch (e: Exception) {
                AppLogger.error(GlbBuilderTag.TAG, e)
                postMaterialSlots(onComplete, emptyList())
            }
        })
    }

    // Runs synchronously on the caller's thread with the given manager, binding first if needed.
    // getOrNull maps an out-of-range index to null: with two textures, index 2 gives null.
    fun getTexture(baseColorIndex: Int, renderManage: SceneManager?): Texture? {
        if (!isCurrentGeneration()) {
            return null
        }
        val assetHost = assetHostProvider(renderManage) ?: return null
        val loadState = bind(resolveRootNode(assetHost), assetHost)
        return if (loadState) {
            baseColorTextures?.getOrNull(baseColorIndex)
        } else {
            null
        }
    }

    // Runs bind on the render thread. A failed bind is only re-dispatched when the generation has
    // moved on. A failure while still current posts null.
    private fun getTextures(onComplete: OnceCallback<Array<Texture>?>) {
        if (!isCurrentGeneration()) {
            model.dispatchBuild(
                uiDispatcher,
                { currentBuilder -> currentBuilder.getTextures(onComplete) })
            return
        }
        renderDispatcher(ActionCallback { renderManage ->
            if (!isCurrentGeneration()) {
                model.dispatchBuild(
                    uiDispatcher,
                    { currentBuilder -> currentBuilder.getTextures(onComplete) })
                return@ActionCallback
            }
            try {
                val assetHost = assetHostProvider(renderManage)
                if (assetHost == null) {
                    AppLogger.log(GlbBuilderTag.TAG, "rendermanage is null")
                    postTextures(onComplete, null)
                    return@ActionCallback
                }
                val resolved = bind(resolveRootNode(assetHost), assetHost)
                if (!resolved &&
                    !isCurrentGeneration()
                ) {
                    model.dispatchBuild(
                        uiDispatcher,
                        { currentBuilder -> currentBuilder.getTextures(onComplete) })
                    return@ActionCallback
                }
                postTextures(onComplete, if (resolved) baseColorTextures else null)
            } catch (e: Exception) {
                AppLogger.error(GlbBuilderTag.TAG, e)
                postTextures(onComplete, null)
            }
        })
    }

    // Marks a load start on the root node with an AssetSource of the resolved path and this
    // generation. Each failing exit before acceptance calls abortAssetLoad, and thrown errors also
    // abort before rethrowing. A false from acceptLoadedAsset returns null without that call.
    private fun acquireAsset(
        rootNode: FiGlbEntitiesNode,
        assetHost: GlbAssetSource
    ): AcquiredFilamentAsset? {
        if (!isCurrentGeneration()) return null
        val source = AssetSource(model.getResolvedPath(), generation)
        rootNode.beginAssetLoad(source)
        try {
            val path = source.path
            if (path.isNullOrEmpty()) {
                rootNode.abortAssetLoad(source)
                return null
            }
            // A weak reference keeps the loader's callback from holding the builder. The lambda
            // returns true when the builder is gone (!(null ?: false)) and false when canRelease
            // is true.
            val builderRef = WeakReference(this)
            val asset = assetHost.loadModel(
                path, model.m(),
                model.getMaterialVariantIndex(),
                { !(builderRef.get()?.canRelease() ?: false) })
            // Rechecked after loading, because the model's generation may advance while loadModel
            // runs.
            if (!isCurrentGeneration() ||
                asset == null
            ) {
                rootNode.abortAssetLoad(source)
                return null
            }
            if (!rootNode.acceptLoadedAsset(source, asset)) {
                return null
            }
            this.loadedAsset = asset
            renderableEntities = asset.renderableEntities
            return AcquiredFilamentAsset(source, asset)
        } catch (throwable: Throwable) {
            rootNode.abortAssetLoad(source)
            throw throwable
        }
    }

    // Stores the node for rootTransform before the non-null assertion. A null from getEntitiesNode
    // therefore leaves rootNode null and throws NullPointerException.
    private fun resolveRootNode(assetHost: GlbAssetSource): FiGlbEntitiesNode {
        val resolved = assetHost.getEntitiesNode(model)
        rootNode = resolved
        return resolved!!
    }

    // Loads the asset and, for a new asset instance only, sends its textures, render count, light
    // presence and unit-cube bounds to model.applyGeneratedModel. A false from that call aborts
    // the load and leaves boundAsset unchanged, so a later call retries the binding.
    private fun bind(rootNode: FiGlbEntitiesNode, assetHost: GlbAssetSource): Boolean {
        val acquired = acquireAsset(rootNode, assetHost) ?: return false
        val source = acquired.source
        val asset = acquired.asset
        try {
            if (boundAsset !== asset) {
                val boundingBox = asset.boundingBox
                val center = boundingBox.center
                val halfExtent = boundingBox.halfExtent
                // Box corners are center minus and plus halfExtent, with w = 1 for a point. For
                // example, center (0,1,0) and halfExtent (1,1,2) give (-1,0,-2) and (1,2,2) before
                // conversion.
                val normalMin = rootNode.toUnitCubeSpace(
                    asset,
                    Float4(
                        center[0] - halfExtent[0],
                        center[1] - halfExtent[1],
                        center[2] - halfExtent[2], 1.0f
                    )
                )
                val normalMax = rootNode.toUnitCubeSpace(
                    asset,
                    Float4(
                        center[0] + halfExtent[0],
                        center[1] + halfExtent[1],
                        center[2] + halfExtent[2], 1.0f
                    )
                )
                val textures = asset.baseColorTextures
                // Sizes come from mip level 0 of each texture, and the list position becomes the
                // base color index.
                val textureFiles = textures?.mapIndexed { baseColorIndex, texture ->
                    GlbTextureInfo(
                        baseColorIndex
                    ).apply {
                        width = texture.getWidth(0)
                        height = texture.getHeight(0)
                        rawTextureObj = texture
                    }
                } ?: emptyList()
                // acquireAsset has just set renderableEntities from this same asset, so the count
                // matches it.
                val renderCount = renderableEntities?.size ?: 0
                if (!model.applyGeneratedModel(
                        generation,
                        textureFiles,
                        renderCount,
                        asset.lightEntities.isNotEmpty(),
                        Point3D(normalMin.x, normalMin.y, normalMin.z),
                        Point3D(normalMax.x, normalMax.y, normalMax.z)
                    )
                ) {
                    rootNode.abortAssetLoad(source)
                    return false
                }
                this.baseColorTextures = textures
                boundAsset = asset
                AppLogger.log(
                    GlbBuilderTag.TAG,
                    "bound GLB textures path=${source.path} asset=${System.identityHashCode(asset)} count=${textures?.size ?: 0}"
                )
            }
            return true
        } catch (throwable: Throwable) {
            rootNode.abortAssetLoad(source)
            throw throwable
        }
    }

    // The completion generation is dropped here. The other observers pass it through to their
    // callers.
    fun observeTextures(action: ActionCallback<Array<Texture>?>) {
        getTextures(OnceCallback { _, textures ->
            action.doAction(textures)
        })
    }

    fun observeEntityCount(action: (Long, Int) -> Unit) {
        getEntityCount(OnceCallback(action))
    }

    fun observeMaterialSlots(callback: (Long, List<GlbMaterialSlot>) -> Unit) {
        getMaterialSlots(OnceCallback(callback))
    }

    // True only when the loaded asset has at least one light entity. A null asset reports false.
    fun observeHasLights(callback: (Long, Boolean) -> Unit) {
        getAsset(OnceCallback { completionGeneration, asset ->
            callback(completionGeneration, (asset?.lightEntities?.size ?: 0) > 0)
        })
    }

    // Runs synchronously with the container parent's renderCache and adds the bound root node
    // first. An indicator is only added while previewing with preview cache on, and only when E(),
    // v() or a non-negative selected index holds. Exceptions are logged, and the root node may
    // already have been added by then.
    fun addWireframeEntities(sceneRenderImpl: WorldCoordinates, outEntities: MutableList<RenderEntityGroup>) {
        try {
            if (!isCurrentGeneration()) return
            val renderManage = model.n().getContainerParent()?.renderCache
            val assetHost = assetHostProvider(renderManage) ?: return
            val node = resolveRootNode(assetHost)
            if (!bind(node, assetHost)) {
                return
            }
            outEntities.add(node)
            val variantIndex = model.getSelectedIndex()
            if (model.n().composition.isPreviewCacheOff() ||
                !model.n().composition.isPreviewing() ||
                (!model.E() &&
                        !model.v() &&
                        variantIndex < 0)
            ) {
                return
            }
            node.resetTransform()
            // A selected index picks that renderable entity, otherwise the asset root is used. An
            // index past the array's end throws and is caught below.
            val entityIndex = when {
                variantIndex >= 0 -> renderableEntities!![variantIndex]
                else -> loadedAsset!!.root
            }
            // Six values are used: indices 0–2 as the minimum corner and 3–5 as the maximum, each
            // converted to unit-cube space.
            val bounds = loadedAsset!!.getWireframeByEntity(entityIndex)
            val localMin = node.toUnitCubeSpace(
                loadedAsset!!,
                Float4(bounds[0], bounds[1], bounds[2], 1.0f)
            )
            val min = Point3D(localMin.x, localMin.y, localMin.z)
            val localMax = node.toUnitCubeSpace(
                loadedAsset!!,
                Float4(bounds[3], bounds[4], bounds[5], 1.0f)
            )
            val max = Point3D(localMax.x, localMax.y, localMax.z)
            entityGroup.setIndicatorBounds(
                min,
                model.E(),
                max,
                model.i(sceneRenderImpl),
                sceneRenderImpl
            )
            outEntities.add(entityGroup)
            node.setState(NodeStates.TRANSFORM_BIT)
        } catch (e: Exception) {
            AppLogger.error(GlbBuilderTag.TAG, e)
        }
    }

    // Throws when rootNode was never resolved or was set to null by a failed resolve.
    private val rootTransform: FloatArray
        get() = rootNode!!.matrix

    // True only when this generation is current, the model is contained in n().ga(), and the
    // container parent exists.
    private fun canRelease(): Boolean {
        return isCurrentGeneration() &&
                model.n().ga().contains(model) &&
                model.n().getContainerParent() != null
    }

    // Every request path gates on this equality. Any change to model.generation makes this builder
    // stale.
    private fun isCurrentGeneration(): Boolean = generation == model.generation

    fun setProgress(progress: Float) {
    }

    // Only clears the flag. References dropped by release are filled again by the next successful
    // load or bind.
    fun reacquire() {
        released.set(false)
    }

    // compareAndSet lets exactly one invoke run the action, even across threads. Re-dispatched
    // stale requests reuse the same instance, so any later delivery is ignored.
    private class OnceCallback<T>(
        private val action: (Long, T) -> Unit
    ) {
        private val invoked = AtomicBoolean(false)

        operator fun invoke(generation: Long, value: T) {
            if (invoked.compareAndSet(false, true)) {
                action(generation, value)
            }
        }
    }

    // Keyed by resolved path and generation. Both must match before the slots are reused.
    private data class MaterialSlotCache(
        val modelPath: String,
        val generation: Long,
        val slots: List<GlbMaterialSlot>
    )

    // Pairs the source used for the load with its asset, so bind can abort that same source on
    // failure.
    private data class AcquiredFilamentAsset(
        val source: AssetSource,
        val asset: FilamentAsset
    )

    companion object {
        /**
         * Flattens every renderable entity's material slots into one list. The slot's entityIndex
         * is the array position, while the callbacks receive the entity value. Negative counts
         * become 0. For example, entities [7, 9] with counts 2 and -1 give two slots with
         * entityIndex 0 and primitiveIndex 0 and 1.
         */
        fun buildMaterialSlots(
            renderEntities: IntArray,
            entityName: (Int) -> String?,
            materialSlotCount: (Int) -> Int,
            materialName: (Int, Int) -> String?,
            supportedLit: (Int, Int) -> Boolean
        ): List<GlbMaterialSlot> {
            val slots = mutableListOf<GlbMaterialSlot>()
            renderEntities.forEachIndexed { modelRecord, entityIndex ->
                val count = materialSlotCount(entityIndex).coerceAtLeast(0)
                repeat(count) { slotIndex ->
                    slots += GlbMaterialSlot(
                        entityIndex = modelRecord,
                        primitiveIndex = slotIndex,
                        entityName = entityName(entityIndex).trimToNull(),
                        materialName = materialName(entityIndex, slotIndex).trimToNull(),
                        supportedLit = supportedLit(entityIndex, slotIndex)
                    )
                }
            }
            return slots
        }

        /**
         * Trims whitespace and maps blank or null to null: " a " becomes "a", and "  " becomes
         * null.
         */
        private fun String?.trimToNull(): String? {
            return this?.trim()?.takeIf(String::isNotEmpty)
        }
    }
}

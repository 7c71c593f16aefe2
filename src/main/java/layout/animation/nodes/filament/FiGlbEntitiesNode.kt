package layout.animation.nodes.filament

import android.opengl.Matrix
import animation.keyframe.WorldCoordinates
import app.async.Disposable
import app.graph.NodeStates
import app.graph.SceneNode
import app.render.AssetSource
import app.render.GlbMaterialRenderKey
import app.render.GlbReflectionResource
import app.render.GlbValidator
import app.render.LightKeyHolder
import app.render.MaterialParams
import app.render.MaterialSnapshot
import app.render.OpaqueGlbDrawState
import app.render.RenderCacheManager
import app.render.RenderEntityGroup
import app.render.SnapshotPolicy
import app.render.StateSyncer
import app.render2.BitmapTextures
import app.util2.AppLogger
import com.airbnb.lottie.model.pure3d.GlbModel
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Texture
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.utils.Float4
import layout.ae.effects.FixedPointConstants
import java.io.File

/**
 * The renderable entities of one loaded GLB asset of a [GlbModel]. The builder of the model hands
 * loads in through beginAssetLoad / acceptLoadedAsset (or abortAssetLoad); only the load begun
 * last is accepted, so an asset finished for an older path or generation never replaces a newer
 * one. The asset is drawn in unit-cube space (its bounding box scaled into a cube of side 1 around
 * the origin), placed by the node matrix. Each round the model's stored material parts (highlight
 * and reflection) are brought onto the primitives, and the outcome of each edit is reported back
 * to the model.
 */
class FiGlbEntitiesNode(val model: GlbModel) : RenderEntityGroup(
    "glb model:${model.m()} entities",
    true,
    model.n().getRenderer().getThickCache()
), Disposable {
    private var pendingSource: AssetSource? = null
    private var loadedSource: AssetSource? = null
    private var asset: FilamentAsset? = null
    private var released = false
    private val materialSync = StateSyncer(
        { attempt -> model.reportMaterialResult(attempt, false) },
        { attempt -> model.reportMaterialResult(attempt, true) }
    )
    private val reflections = RenderCacheManager { key ->
        LightKeyHolder(key, GlbReflectionResource(this, model, key))
    }

    /** The last transform pushed to the asset root: node matrix, layer order and unit cube. */
    var transform: FloatArray? = null
        private set

    /** The layer opacity (0..1) seen at the last coordinate update. */
    var lastOpacity: Float = 1f
        private set

    fun beginAssetLoad(source: AssetSource) {
        pendingSource = source
    }

    fun abortAssetLoad(source: AssetSource) {
        if (pendingSource == source) pendingSource = null
    }

    /**
     * Takes the asset when [source] is the load begun last (or the one already held); false for a
     * load that was aborted or superseded, or after release.
     */
    fun acceptLoadedAsset(source: AssetSource, asset: FilamentAsset): Boolean {
        if (released) return false
        if (source != (pendingSource ?: loadedSource)) return false
        pendingSource = null
        if (this.asset !== asset) {
            this.asset = asset
            transform = null
            // The new asset brings fresh material instances: every part is applied again.
            materialSync.reset()
            reflections.values().forEach(LightKeyHolder::reset)
            setState(NodeStates.MESH_BIT)
        }
        loadedSource = source
        return true
    }

    /** Maps a point of the asset's model space into unit-cube space. */
    fun toUnitCubeSpace(asset: FilamentAsset, point: Float4): Float4 {
        val out = FloatArray(4)
        Matrix.multiplyMV(out, 0, unitCubeMatrix(asset), 0,
            floatArrayOf(point.x, point.y, point.z, point.w), 0)
        return Float4(out[0], out[1], out[2], out[3])
    }

    /** Forgets the last pushed transform, so the next round pushes the current one again. */
    fun resetTransform() {
        transform = null
        setState(NodeStates.TRANSFORM_BIT)
    }

    override fun buildEntity() {
        entityIds.clear()
        asset?.renderableEntities?.forEach { entityIds.add(it) }
    }

    override fun rebuildIfNeeded(roundId: Long): Boolean {
        if (!super.rebuildIfNeeded(roundId)) return false
        syncMaterials()
        return true
    }

    /**
     * Brings the stored material parts onto the primitives: reflection sources follow the parts
     * that have one, then the syncer applies, resets or acknowledges each part.
     */
    private fun syncMaterials() {
        if (asset == null) return
        val records = model.snapshotMaterialParts()
        val layerTimeMs = model.n().getCurrentKeyframeTime()
        val withReflection = records.filter { it.state.reflection != null }
        reflections.retainKeys(withReflection.map {
            GlbMaterialRenderKey(it.state.entityIndex, it.state.primitiveIndex)
        }.toSet())
        withReflection.forEach { record ->
            reflections.getEntry(GlbMaterialRenderKey(record.state.entityIndex, record.state.primitiveIndex))
                ?.applyState(record.state.reflection!!, layerTimeMs, record.editRevision)
        }
        materialSync.sync(
            records.map { GlbMaterialRenderState.fromPersisted(it.state, it.editRevision) },
            GlbLightDirection.ofScene(model.n()),
            materialPolicy
        )
        reflections.releaseStale()
    }

    /** The material instance of one primitive, when the loaded asset has it. */
    private fun materialOf(key: GlbMaterialRenderKey): MaterialInstance? {
        val loaded = asset ?: return null
        val entity = loaded.renderableEntities.getOrNull(key.entityIndex) ?: return null
        val rm = renderScene.engine.renderableManager
        val instance = rm.getInstance(entity)
        if (key.primitiveIndex < 0 || key.primitiveIndex >= rm.getPrimitiveCount(instance)) return null
        return rm.getMaterialInstanceAt(instance, key.primitiveIndex)
    }

    private fun supportsHighlight(key: GlbMaterialRenderKey): Boolean {
        val loaded = asset ?: return false
        val entity = loaded.renderableEntities.getOrNull(key.entityIndex) ?: return false
        return loaded.isMaterialSlotHighlightSupported(entity, key.primitiveIndex)
    }

    private fun applyReflection(material: MaterialInstance, texture: Any?, enabled: Boolean, mapping: Int): Boolean {
        MaterialParams.applyParameter(material, "videoaeReflectionEnabled", enabled)
        MaterialParams.applyParameter(material, "videoaeReflectionMapping", mapping)
        material.setParameter("videoaeReflectionMap", (texture as? Texture) ?: renderScene.dummyTexture,
            BitmapTextures.defaultSampler())
        return true
    }

    private val materialPolicy = object : SnapshotPolicy {
        /** A part can take an override only where the primitive exists and its material supports it. */
        override fun shouldRevert(key: GlbMaterialRenderKey, snapshot: MaterialSnapshot): Boolean =
            materialOf(key) != null && supportsHighlight(key)

        override fun shouldApply(key: GlbMaterialRenderKey, snapshot: MaterialSnapshot): Boolean {
            val material = materialOf(key) ?: return false
            return try {
                MaterialParams.applyParameter(material, "videoaeHighlightStrength", snapshot.strength01)
                MaterialParams.applyParameter(material, "videoaeHighlightColor", snapshot.getLinearColor())
                MaterialParams.applyParameter(material, "videoaeKeyLightDirection", snapshot.getLightPosition())
                reflections.getEntry(key)?.bindMapped(snapshot.reflectionEnabled, snapshot.mappingMode) { texture, enabled, mode ->
                    applyReflection(material, texture, enabled, mode)
                } ?: applyReflection(material, null, false, snapshot.mappingMode)
            } catch (t: Throwable) {
                AppLogger.error(TAG, t)
                false
            }
        }

        /**
         * Puts the primitive back to its own look (no highlight, no reflection); true when that
         * is done or the primitive is gone.
         */
        override fun isBlocked(key: GlbMaterialRenderKey): Boolean {
            val material = materialOf(key) ?: return true
            return try {
                MaterialParams.applyParameter(material, "videoaeHighlightStrength", 0f)
                applyReflection(material, null, false, 0)
            } catch (t: Throwable) {
                AppLogger.error(TAG, t)
                false
            }
        }
    }

    override fun applyTransforms() {
        pushTransform(0)
    }

    override fun onCoordinateUpdate(worldCoordinate: WorldCoordinates, groupIndex: Int, totalOrder: Int) {
        lastOpacity = group.renderLayer.getOpacity() / 255f
        pushTransform(totalOrder)
    }

    /**
     * The whole asset moves with its root entity: matrix, then the layer order along z (as for
     * other meshes), then the unit-cube mapping.
     */
    private fun pushTransform(order: Int) {
        val loaded = asset ?: return
        val placed = FloatArray(16)
        val ordered = matrix.copyOf()
        Matrix.translateM(ordered, 0, 0f, 0f, order * FixedPointConstants.scale)
        Matrix.multiplyMM(placed, 0, ordered, 0, unitCubeMatrix(loaded), 0)
        val tm = renderScene.engine.transformManager
        tm.setTransform(tm.getInstance(loaded.root), placed)
        transform = placed
    }

    /**
     * Key of what this node draws this round: duplicate opaque draws of one model file, variant,
     * placement and entity colours give the same picture, so later copies can be skipped.
     */
    fun computeRenderCacheKey(): OpaqueGlbDrawState {
        val path = model.getResolvedPath()
        val opaque = asset != null && lastOpacity >= 1f && path != null && isOpaqueFile(path)
        val key = if (opaque) {
            listOf(path, model.getMaterialVariantIndex(), transform?.toList(),
                model.entityInfos.map { listOf(it.entityIndex, it.baseColor) })
        } else null
        return OpaqueGlbDrawState(opaque, key)
    }

    /** A reflection texture starts being drawn with this node: it is prepared each round from now on. */
    fun startTask(task: SceneNode) {
        addDependency(task)
        setState(NodeStates.MATERIAL_BIT)
    }

    /** The reflection texture is set aside: no longer prepared with this node until started again. */
    fun prepareTask(task: SceneNode) {
        if (removeDependency(task)) setState(NodeStates.MATERIAL_BIT)
    }

    override fun dispose() {
        if (released) return
        released = true
        pendingSource = null
        loadedSource = null
        reflections.clearAll()
        materialSync.reset()
        asset = null
        transform = null
        entityIds.clear()
        removeAllDependencies()
    }

    private fun unitCubeMatrix(asset: FilamentAsset): FloatArray {
        val box = asset.boundingBox
        val center = box.center
        val half = box.halfExtent
        val maxHalf = maxOf(half[0], half[1], half[2])
        val scale = if (maxHalf > 0f) 0.5f / maxHalf else 1f
        val m = FloatArray(16)
        Matrix.setIdentityM(m, 0)
        Matrix.scaleM(m, 0, scale, scale, scale)
        Matrix.translateM(m, 0, -center[0], -center[1], -center[2])
        return m
    }

    companion object {
        private const val TAG = "FiGlbEntitiesNode"
        private val opaqueFiles = HashMap<String, Boolean>()

        private fun isOpaqueFile(path: String): Boolean = synchronized(opaqueFiles) {
            opaqueFiles.getOrPut(path) { GlbValidator.isSimpleGlb(File(path)) }
        }
    }
}

package layout.animation.nodes.filament

import android.opengl.Matrix
import animation.keyframe.WorldCoordinates
import app.async.Disposable
import app.graph.NodeStates
import app.graph.SceneNode
import app.render.AssetSource
import app.render.GlbValidator
import app.render.OpaqueGlbDrawState
import app.render.RenderEntityGroup
import com.airbnb.lottie.model.pure3d.GlbModel
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.utils.Float4
import layout.ae.effects.FixedPointConstants
import java.io.File

/**
 * The renderable entities of one loaded GLB asset of a [GlbModel]. The builder of the model hands
 * loads in through beginAssetLoad / acceptLoadedAsset (or abortAssetLoad); only the load begun
 * last is accepted, so an asset finished for an older path or generation never replaces a newer
 * one. The asset is drawn in unit-cube space (its bounding box scaled into a cube of side 1 around
 * the origin), placed by the node matrix.
 */
class FiGlbEntitiesNode(val model: GlbModel) : RenderEntityGroup(
    "glb model:${model.modelId} entities",
    true,
    model.n().n4().getThickCache()
), Disposable {
    private var pendingSource: AssetSource? = null
    private var loadedSource: AssetSource? = null
    private var asset: FilamentAsset? = null
    private var released = false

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
        if (pendingSource != source && loadedSource != source) return false
        pendingSource = null
        if (this.asset !== asset) {
            this.asset = asset
            transform = null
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
        val path = model.assetPath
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
        private val opaqueFiles = HashMap<String, Boolean>()

        private fun isOpaqueFile(path: String): Boolean = synchronized(opaqueFiles) {
            opaqueFiles.getOrPut(path) { GlbValidator.isSimpleGlb(File(path)) }
        }
    }
}

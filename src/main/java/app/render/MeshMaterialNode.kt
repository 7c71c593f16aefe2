/*
 * Collects the child meshes that have valid mesh data and their entity ids, then gives each
 * renderable its PBR material instance. On each coordinate update it pushes the node matrix,
 * shifted along z by the layer order, to every entity. It also switches frustum culling and
 * material culling modes when the matrix has nonzero entries at 3, 7 or 11, and assigns growing
 * polygon offsets. buildEntity must run before onEntityBuilt, onCoordinateUpdate and
 * updatePolygonOffset, because each of them dereferences meshNodes with !!.
 */
package app.render

import animation.keyframe.WorldCoordinates
import app.graph.RenderableNode
import app.util2.AppLogger
import app.util2.GlobalFlags
import com.google.android.filament.Material
import com.sellelix.math.Matrix4
import layout.ae.effects.FixedPointConstants

open class MeshMaterialNode(name: String, group: GroupLayer) :
    RenderEntityGroup(name, true, group) {
    /**
     * Stays null until buildEntity assigns the filtered list; its order must match entityIds index
     * for index.
     */
    var meshNodes: List<RenderableNode>? = null

    /**
     * Holds the cull flag from the previous onCoordinateUpdate, so the first non-projective update
     * after a projective one still re-enables culling and restores material culling modes.
     */
    private var cullingOverride = false

    /**
     * Every child is cast to RenderableNode and MeshRenderable, and a null getMeshData throws.
     * With no valid meshes it only logs and leaves entityIds empty.
     */
    override fun buildEntity() {
        val nodes = childList
        val list: MutableList<RenderableNode> = ArrayList()
        for (node in nodes) {
            var m = node as RenderableNode
            val meshData = (m as MeshRenderable).getMeshData()!!
            if (meshData.isValid()) {
                list.add(node)
            }
        }
        meshNodes = list
        entityIds.clear()
        if (meshNodes!!.size > 0) {
            for (com in meshNodes!!) {
                val entity = com as MeshRenderable
                if (entity.getEntityId() != null) {
                    entityIds.add(entity.getEntityId()!!)
                }
            }
            // A valid mesh with no entity id breaks the one-to-one pairing with entityIds, so a
            // partial list is rejected.
            if (entityIds.size <= 0) {
                throw IllegalStateException("entities is empty")
            }
        } else {
            AppLogger.error(Entity3DTag.getTag(), "mesh nodes is empty")
        }
        if (meshNodes!!.size != entityIds.size) {
            throw IllegalStateException("mesh size:" + meshNodes!!.size + " != entities:" + entityIds.size)
        }

    }

    /**
     * Pairs each mesh with the entity at the same index, so buildEntity's count check must have
     * held.
     */
    override fun onEntityBuilt() {
        val engine = renderScene.engine
        val rm = engine.renderableManager
        if (meshNodes!!.size != entityIds.size) {
            throw IllegalStateException("not empty:" + meshNodes!!.size + " is not entities:" + entityIds.size)
        }
        var index = 0
        val item = meshNodes!!.iterator()
        while (item.hasNext()) {
            val com = item.next()
            val entity = entityIds[index]

            val renderableInstance = rm.getInstance(entity)

            var m = com.material as PbrMaterial

            val mi = m.getOrCreateInstance().first
            // A new instance created after a projective update starts with culling disabled.
            if (cullingOverride) {
                mi.setCullingMode(Material.CullingMode.NONE)
            }
            // Only primitive slot 0 receives the material.
            rm.setMaterialInstanceAt(renderableInstance, 0, mi)

            index++
        }
    }

    override fun onCoordinateUpdate(
        worldCoordinate: WorldCoordinates,
        groupIndex: Int, lastOder: Int
    ) {
        val engine = renderScene.engine
        if (entityIds.size <= 0) {
            throw IllegalStateException("entity is null")
        }
        // For example, an order of 3 gives a z shift of three times FixedPointConstants.scale.
        val zvalue = lastOder * FixedPointConstants.scale
        val m: Matrix4 = Matrix4(matrix)
        val diffm =
            Matrix4()
        diffm.setTranslation(0f, 0f, zvalue)
        val value = m.mul(diffm).values
        // Nonzero values at these indices mark the matrix as projective.
        val cull = value[3] != 0f || value[7] != 0f || value[11] != 0f
        for (mesh in entityIds) {
            engine.transformManager.setTransform(
                engine.transformManager.getInstance(mesh),
                value
            )
            // a projective transform turns frustum culling off
            if (cull || cullingOverride) {
                val rm = engine.renderableManager
                val renderableInstance = rm.getInstance(mesh)
                // Culling is disabled while projective and turned back on during the first update
                // after that.
                rm.setCulling(
                    renderableInstance, !cull
                )
            }
        }
        // This must run before cullingOverride is overwritten, because updatePolygonOffset reads
        // the previous value.
        updatePolygonOffset(lastOder, cull)
        cullingOverride = cull
    }

    /**
     * The offset is cumulative over valid parts in list order, and invalid parts add nothing.
     * Example: curpartcount 2 with valid parts of opacity 0.5 and 1.0 gives 20+5=25 and then
     * 25+10=35.
     */
    private fun updatePolygonOffset(curpartcount: Int, projective: Boolean) {
        // offset starts at 10 per part count and grows with each part's opacity
        var polygon_offset = 10 * curpartcount
        for (part in meshNodes!!) {
            val diningTable = part as MeshRenderable
            val materialable = diningTable.getMeshData()!!
            if (materialable.isValid()) {
                val entity = part.material
                val mat = entity as PbrMaterial
                polygon_offset += (10 * diningTable.getOpacity()).toInt()
                val mi = mat.getOrCreateInstance().first
                // Outside projective or override updates, the culling mode of an instance is left
                // as it is.
                if (projective || cullingOverride) {
                    var cullingmode = mi.material.cullingMode
                    // Two-sided materials turn off culling only while projective or an override is
                    // active.
                    if (projective || mat.isUseTwoSideRender()) {
                        cullingmode = Material.CullingMode.NONE
                    }
                    mi.setCullingMode(cullingmode)
                }
                // Each later part gets a larger negative constant, so coplanar parts get distinct
                // depth offsets.
                mi.setPolygonOffset(1f, -polygon_offset.toFloat())
                if (GlobalFlags.enabled) {
                    AppLogger.error(Entity3DTag.getTag(), "part polyoffset:${polygon_offset}")
                }
            }
        }
    }
}

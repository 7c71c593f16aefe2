/*
 * Draws a set of 3D line segments as one Filament renderable, using LINES primitives with
 * per-vertex colour. setGeometry stores points, indices and colours, and raises MESH_BIT when any
 * of them changes. setBoundingBox builds the twelve edges of an axis-aligned box and passes them
 * to setGeometry. buildEntity then discards the previous mesh and entity and rebuilds the vertex
 * buffers, index buffer, material instance and renderable from those lists, after onPrepare has
 * restored the cached entity for the node id.
 */
package app.render

import animation.keyframe.SceneHost
import app.graph.NodeStates
import app.render2.buildLineBuffers
import app.render2.toIndexBuffer
import app.util2.AppLogger
import app.util2.ListUtils
import com.airbnb.lottie.persist.Point3D
import com.google.android.filament.IndexBuffer
import com.google.android.filament.RenderableManager
import com.google.android.filament.VertexBuffer

open class Line3DNode(name: String, group: GroupLayer) :
    RenderEntityGroup(name, true, group) {
    private var points: List<Point3D>? = null
    private var indices: List<Int>? = null
    private var colors: List<Int>? = null
    /**
     * Filament entity of the current renderable; it is null before the first build or when a build
     * stopped for missing data.
     */
    var entityId: Int? = null
        private set
    /**
     * The material instance is looked up, and created if needed, per node id under this name.
     */
    var materialName = "line3d_transmaterial"

    override fun onPrepare(
        sceneRender: SceneHost,
        paras: Map<String, Any>
    ) {
        super.onPrepare(sceneRender, paras)
        renderScene.getCachedMesh(id)
        // Restores the entity from an earlier build, so that buildEntity can remove it before
        // making a new one.
        entityId = renderScene.getCachedEntity(id)
        renderScene.getCachedMaterialInstance(id, materialName)
    }

    override fun buildEntity() {
        // The old mesh, entity list and entity are always torn down first, so an early return
        // below leaves nothing drawn rather than stale geometry.
        renderScene.removeMesh(id)
        entityIds.clear()
        if (null != entityId) {
            renderScene.removeEntity(id)
            entityId = null
        }

        // An empty or missing point or colour list logs an error and stops the build; indices are
        // not checked and must already be set before a build.
        if (null == points || points!!.size < 1) {
            AppLogger.e(Line3DName.NAME, "points is empty")
            return
        }

        if (null == colors || colors!!.size < 1) {
            AppLogger.e(Line3DName.NAME, "color is empty")
            return
        }

        val mesh = renderScene.createMeshBuffers(id)
        // The returned pair is bound with first as slot 0 (positions, FLOAT3) and second as slot 1
        // (colours, FLOAT4).
        val buffers = buildLineBuffers(points!!, colors!!)
        val engine = renderScene.engine

        // The vertex count follows the point list, so the bounding box yields eight vertices.
        mesh.vertexBuffer = VertexBuffer.Builder()
            .bufferCount(2)
            .vertexCount(points!!.size)
            .attribute(
                VertexBuffer.VertexAttribute.POSITION, 0,
                VertexBuffer.AttributeType.FLOAT3
            )
            .attribute(
                VertexBuffer.VertexAttribute.COLOR, 1,
                VertexBuffer.AttributeType.FLOAT4
            )
            .build(engine)
        mesh.vertexBuffer!!.setBufferAt(engine, 0, buffers.first)
        mesh.vertexBuffer!!.setBufferAt(engine, 1, buffers.second)

        val indicesArray = indices!!.toIntArray()
        // Uses 32-bit unsigned indices, two per segment; for example, the bounding box gives 24
        // indices for 12 edges.
        mesh.indexBuffer = IndexBuffer.Builder()
            .indexCount(indicesArray.size)
            .bufferType(IndexBuffer.Builder.IndexType.UINT)
            .build(engine)
        mesh.indexBuffer!!.setBuffer(engine, toIndexBuffer(indicesArray))

        entityId = renderScene.createEntity(id)

        // Reuses the material instance cached for this id and name, creating it only on first use.
        var materialInstance = renderScene.getCachedMaterialInstance(id, materialName)
        if (null == materialInstance) {
            materialInstance = renderScene.createMaterialInstance(id, materialName)
        }
        // Frustum culling is off, so the lines draw even though no bounding box is given to the
        // builder; they neither cast nor receive shadows.
        RenderableManager.Builder(1)
            .culling(false)
            .castShadows(false)
            .receiveShadows(false)
            .material(
                0,
                materialInstance
            )
            .geometry(
                0,
                RenderableManager.PrimitiveType.LINES,
                mesh.vertexBuffer!!,
                mesh.indexBuffer!!
            )
            .build(engine, entityId!!)
        // Recorded in entityIds, which the start of the next buildEntity clears.
        entityIds.add(entityId!!)
    }

    override fun onEntityBuilt() {
        super.onEntityBuilt()
    }

    /**
     * Corner index bits select max over min: 4 selects x, 2 selects y and 1 selects z. For
     * example, corner 3 is (min.x, max.y, max.z) and corner 4 is (max.x, min.y, min.z).
     */
    fun setBoundingBox(minpt: Point3D, maxpt: Point3D, boxColor: Int) {
        val points = mutableListOf<Point3D>()
        val indices = mutableListOf<Int>()
        points.add(Point3D(minpt))
        points.add(Point3D(minpt.x, minpt.y, maxpt.z))
        points.add(Point3D(minpt.x, maxpt.y, minpt.z))
        points.add(Point3D(minpt.x, maxpt.y, maxpt.z))
        points.add(Point3D(maxpt.x, minpt.y, minpt.z))
        points.add(Point3D(maxpt.x, minpt.y, maxpt.z))
        points.add(Point3D(maxpt.x, maxpt.y, minpt.z))
        points.add(Point3D(maxpt.x, maxpt.y, maxpt.z))

        // Edges of the min-x face, as the pairs 0-1, 1-3, 3-2 and 2-0.
        indices.add(0)
        indices.add(1)
        indices.add(1)
        indices.add(3)
        indices.add(3)
        indices.add(2)
        indices.add(2)
        indices.add(0)

        // The same square on the max-x face, with each index offset by 4.
        indices.add(4)
        indices.add(5)
        indices.add(5)
        indices.add(7)
        indices.add(7)
        indices.add(6)
        indices.add(6)
        indices.add(4)

        // The four edges parallel to x, each joining a min-x corner to its max-x partner.
        indices.add(0)
        indices.add(4)
        indices.add(2)
        indices.add(6)
        indices.add(1)
        indices.add(5)
        indices.add(3)
        indices.add(7)
        // One colour entry for the whole box; how it is spread over the eight vertices is decided
        // by buildLineBuffers.
        val colorList = ListUtils.listOf(boxColor)
        setGeometry(points, indices, colorList)
    }

    /**
     * Each list is compared with listsEqual and replaced only when it differs. Any change raises
     * MESH_BIT so the mesh is rebuilt, while identical input leaves the state untouched.
     */
    open fun setGeometry(
        pointsByModelCoord: List<Point3D>,
        idx: List<Int>,
        colors: List<Int>
    ) {
        if (!ListUtils.listsEqual(points, pointsByModelCoord)) {
            points = pointsByModelCoord
            setState(NodeStates.MESH_BIT)
        }

        if (!ListUtils.listsEqual(this.colors, colors)) {
            this.colors = colors
            setState(NodeStates.MESH_BIT)
        }

        if (!ListUtils.listsEqual(indices, idx)) {
            indices = idx
            setState(NodeStates.MESH_BIT)
        }
    }

}

/*
 * A renderable scene node that turns an optional vertex array, or else a world rectangle, into
 * Filament vertex and index buffers. setBounds and setVertices only record a change by setting
 * MESH_BIT. completeWait, once the superclass wait succeeds, fetches or creates this node id's
 * cached mesh buffers. It then either uploads the stored vertices or builds a single quad from the
 * world bounds. dirty tells whether new buffers were built during the latest completeWait.
 */
package app.render

import android.graphics.RectF
import app.graph.SceneNode
import app.graph.NodeStates
import app.graph.RenderableNode
import app.render2.Filament3DManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.VertexBuffer
import ribbon.QuadIndices
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays

open class MeshNode(
    name: String
) : RenderableNode(SceneNode.nextId(), name) {
    var geometry: Filament3DManager.MeshBuffers? = null
        private set
    /**
     * Used only for the fallback quad, when no vertex array is set.
     */
    private val worldBounds = RectF()
    /**
     * Five floats per vertex (x, y, z, u, v), matching the 20-byte stride of the vertex
     * attributes.
     */
    private var vertices: FloatArray? = null
    var dirty = false
        private set

    open fun setBounds(worldRc: RectF) {
        // RectF equality compares coordinates, so setting the same rectangle again does not flag
        // the mesh.
        if (worldBounds != worldRc) {
            setState(NodeStates.MESH_BIT)
            worldBounds.set(worldRc)
        }
    }

    fun hasVertices() = vertices != null

    fun setVertices(vertices: FloatArray?) {
        // The size must be a whole number of four-vertex quads, 20 floats each. The vertex count
        // may be at most 65532, so indices fit the unsigned 16-bit index type. For example, 40
        // floats pass as 8 vertices. Any other size throws IllegalArgumentException.
        require(vertices == null || (vertices.size % 20 == 0 && vertices.size / 5 <= 1024 * 64 - 4))
        // Arrays.equals treats two nulls as equal, so content that has not changed, or null stored
        // again, leaves MESH_BIT unset.
        if (Arrays.equals(this.vertices, vertices)) return
        // Stored as a copy, so later writes to the caller's array do not change the mesh.
        this.vertices = vertices?.clone()
        setState(NodeStates.MESH_BIT)
    }

    @Throws(InterruptedException::class)
    override fun completeWait(roundId: Long): Boolean {
        // Reset before the superclass check, so a failed wait returns with dirty false.
        dirty = false
        if (!super.completeWait(roundId)) return false
        geometry = renderScene.getCachedMesh(id)
        // An empty array is replaced by one quad of zeroed vertices
        val vertices = vertices?.let { array -> array.takeIf { it.isNotEmpty() } ?: FloatArray(4 * 5) }
        if (vertices != null) {
            val vertexCount = vertices.size / 5
            if (geometry == null) {
                geometry = renderScene.createMeshBuffers(id)
            }
            val data = geometry!!
            // Buffers are rebuilt only when none exist or the vertex count changed. Otherwise they
            // are kept and only the data is uploaded again.
            if (data.vertexBuffer == null || data.verticeCount != vertexCount) {
                data.destroy(renderScene.engine)
                data.verticeCount = vertexCount
                // Two triangles per quad of four vertices, so 8 vertices give 4 primitives.
                data.primitiveCount = vertexCount / 2
                data.vertexBuffer = VertexBuffer.Builder()
                    .bufferCount(1)
                    .vertexCount(vertexCount)
                    .attribute(
                        VertexBuffer.VertexAttribute.POSITION,
                        0,
                        VertexBuffer.AttributeType.FLOAT3,
                        0,
                        5 * Float.SIZE_BYTES
                    )
                    .attribute(
                        VertexBuffer.VertexAttribute.UV0,
                        0,
                        VertexBuffer.AttributeType.FLOAT2,
                        3 * Float.SIZE_BYTES,
                        5 * Float.SIZE_BYTES
                    )
                    .build(renderScene.engine)
                val indices = QuadIndices.quadIndices(vertexCount)
                // Two bytes per index, matching the USHORT index type.
                val ib = ByteBuffer
                    .allocateDirect(indices.size * 2)
                    .order(ByteOrder.nativeOrder())
                // Writing through the short view leaves the byte buffer's position at 0, so the
                // whole buffer is handed to setBuffer.
                ib.asShortBuffer().put(indices)
                data.indexBuffer = IndexBuffer.Builder()
                    .indexCount(indices.size)
                    .bufferType(IndexBuffer.Builder.IndexType.USHORT)
                    .build(renderScene.engine)
                data.indexBuffer!!.setBuffer(renderScene.engine, ib)
                dirty = true
            }
            // A newly built vertex buffer has no contents, so it is filled even if MESH_BIT is
            // clear.
            if (hasStateBit(NodeStates.MESH_BIT) || dirty) {
                val vb = ByteBuffer
                    .allocateDirect(vertices.size * Float.SIZE_BYTES)
                    .order(ByteOrder.nativeOrder())
                vb.asFloatBuffer().put(vertices)
                data.vertexBuffer!!.setBufferAt(renderScene.engine, 0, vb)
            }
            return true
        }
        // No vertex array is set. The quad from worldBounds is rebuilt only when the mesh is
        // flagged or no buffers exist yet. Otherwise the existing buffers stay.
        if (hasStateBit(NodeStates.MESH_BIT) || geometry == null) {
            dirty = true
            if (geometry != null) {
                geometry?.destroy(renderScene.engine)
            } else {
                geometry = renderScene.createMeshBuffers(id)
            }
            geometry!!.verticeCount = 4
            geometry!!.primitiveCount = 2
            geometry!!.vertexBuffer = VertexBuffer.Builder()
                .bufferCount(1)
                .vertexCount(4)
                .attribute(
                    VertexBuffer.VertexAttribute.POSITION,
                    0, VertexBuffer.AttributeType.FLOAT3,
                    0, 5 * Float.SIZE_BYTES
                )
                .attribute(
                    VertexBuffer.VertexAttribute.UV0,
                    0, VertexBuffer.AttributeType.FLOAT2,
                    3 * Float.SIZE_BYTES, 5 * Float.SIZE_BYTES
                )
                .build(renderScene.engine)
            // Quad corners at z 0, in the order top-left, bottom-left, bottom-right, top-right.
            val vb = createVertexData(0.0f)
            geometry!!.vertexBuffer!!.setBufferAt(renderScene.engine, 0, vb)
            // Two triangles, 0-1-2 and 2-3-0, over those four corners, using 12 bytes. flip sets
            // the limit to 12 and the position back to 0.
            val ibb: Buffer = ByteBuffer
                .allocateDirect(3 * 2 * 2)
                .order(ByteOrder.nativeOrder())
                .putShort(0)
                .putShort(1)
                .putShort(2)
                .putShort(2)
                .putShort(3)
                .putShort(0)
                .flip()
            geometry!!.indexBuffer = IndexBuffer.Builder()
                .indexCount(3 * 2)
                .bufferType(IndexBuffer.Builder.IndexType.USHORT)
                .build(renderScene.engine)
            geometry!!.indexBuffer!!.setBuffer(renderScene.engine, ibb)
        }
        return true
    }

    fun createVertexData(zoffset: Float): ByteBuffer {
        // Top is 1 and bottom is 0, so the rectangle's top edge gets v=1 and its bottom edge v=0.
        val textureRc = RectF(0.0f, 1.0f, 1.0f, 0.0f)
        // 4 vertices × 5 floats × 4 bytes = 80 bytes, flipped so it reads from position 0 to the
        // limit of 80.
        val vertices = ByteBuffer
            .allocateDirect(4 * 5 * Float.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
            .putVertex(
                Vertex(
                    worldBounds.left, worldBounds.top, zoffset,
                    textureRc.left, textureRc.top
                )
            )
            .putVertex(
                Vertex(
                    worldBounds.left, worldBounds.bottom, zoffset,
                    textureRc.left, textureRc.bottom
                )
            )
            .putVertex(
                Vertex(
                    worldBounds.right, worldBounds.bottom, zoffset,
                    textureRc.right, textureRc.bottom
                )
            )
            .putVertex(
                Vertex(
                    worldBounds.right, worldBounds.top, zoffset,
                    textureRc.right, textureRc.top
                )
            )
            .flip() as ByteBuffer
        return vertices
    }

    /**
     * Writes position at byte offset 0 and UV at offset 12, matching the attribute layout.
     */
    fun ByteBuffer.putVertex(v: Vertex): ByteBuffer {
        putFloat(v.x)
        putFloat(v.y)
        putFloat(v.z)
        putFloat(v.u)
        putFloat(v.v)
        return this
    }

    data class Vertex(val x: Float, val y: Float, val z: Float, val u: Float, val v: Float)
}

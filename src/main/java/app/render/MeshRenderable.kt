/*
 * Turns mesh arrays pulled from a source mesh into Filament vertex and index buffers plus one
 * renderable entity. setSourceMesh must run first. Each completeWait then calls syncFromSource,
 * which copies any changed arrays and sets MESH_BIT, and it rebuilds through buildBuffers and then
 * buildRenderable when that bit is set or when the cache lacks buffers or an entity. meshData and
 * entityId are looked up again from renderScene's per-id caches each round. The attribute and
 * primitive-type setters mark MESH_BIT so that the next round rebuilds, while the shadow setters
 * act on the live instance at once.
 */
package app.render

import app.data.boxFromMinMax
import app.data.vertexBox
import app.graph.NodeStates
import app.graph.RenderableNode
import app.graph.SceneNode
import animation.keyframe.SceneNode as MeshSource
import app.util2.DebugFlags
import app.util2.Logger
import app.render2.Filament3DManager.MeshBuffers
import app.render2.buildPosNormBuffers
import app.render2.buildPosUvNormBuffers
import app.render2.toFloatBuffer
import app.render2.toIndexBuffer
import com.google.android.filament.IndexBuffer
import com.google.android.filament.RenderableManager
import com.google.android.filament.RenderableManager.PrimitiveType.TRIANGLES
import com.google.android.filament.VertexBuffer
import com.google.android.filament.VertexBuffer.AttributeType.FLOAT2
import com.google.android.filament.VertexBuffer.AttributeType.FLOAT3
import com.google.android.filament.VertexBuffer.AttributeType.FLOAT4

class MeshRenderable(
    name: String,
) : RenderableNode(SceneNode.nextId(), name) {
    // 对应的实体ID
    private var entityId: Int? = null

    /**
     * Null until the first rebuild; refreshed from renderScene's cache on every completeWait.
     */
    private var meshData: MeshBuffers? = null

    /**
     * Flat xyz positions at three floats per vertex.
     */
    var vertices: FloatArray? = null
        set(value) {
            field = value
        }
    var indices: IntArray? = null
        set(value) {
            field = value
        }
    var normals: FloatArray? = null
        set(value) {
            field = value
        }
    /**
     * Floats per vertex follow sourceMesh.getDimension() when there are no custom attributes, and
     * are two otherwise.
     */
    var uvs: FloatArray? = null
        set(value) {
            field = value
        }

    private var castShadows: Boolean = false
    private var receiveShadows: Boolean = false
    /**
     * Private and read only by getOpacity; building the renderable does not use it.
     */
    private var opacity: Float = 1.0f

    /**
     * Must be set through setSourceMesh before completeWait, since syncFromSource and buildBuffers
     * dereference it with !!.
     */
    private var sourceMesh: MeshSource? = null

    /**
     * This property has no custom setter, so assigning it directly does not set MESH_BIT;
     * resetPrimitiveType does set it.
     */
    var primitiveType: RenderableManager.PrimitiveType = RenderableManager.PrimitiveType.TRIANGLES

    /**
     * Extra per-vertex FLOAT4 streams, keyed by attribute and paired with a debug name. When the
     * map is non-empty, buildBuffers takes the custom layout, and each array must hold
     * verticeCount * 4 floats.
     */
    val customAttributes =
        HashMap<
            VertexBuffer.VertexAttribute,
            Pair<
                FloatArray,
                String,
            >,
        >()

    override fun completeWait(roundId: Long): Boolean {
        // If the base class declines, nothing is synced or rebuilt this round.
        if (!super.completeWait(roundId)) {
            return false
        }

        // Syncing must come first because it sets MESH_BIT for changed arrays, and the rebuild
        // test below reads that bit.
        syncFromSource()

        checkNotNull(vertices) {
            "vertex is null"
        }

        checkNotNull(normals) {
            "normals is null"
        }

        meshData = renderScene.getCachedMesh(id)
        entityId = renderScene.getCachedEntity(id)
        // Rebuilds when the geometry changed or when either cache entry is missing, as on the
        // first round.
        if (hasStateBit(NodeStates.MESH_BIT) || meshData == null || entityId == null) {
            if (DebugFlags.enableShadowMapDebugLog) {
                Logger.log("3DMesh", "rebuild meshdata,name:$name")
            }
            // Old buffers are destroyed and the same MeshBuffers object is refilled; when none
            // exists, a new one is created in the cache.
            if (meshData != null) {
                meshData!!.destroy(renderScene.engine)
            } else {
                meshData = renderScene.createMeshBuffers(id)
            }

            // For example, 36 position floats give 12 vertices, and 18 indices as TRIANGLES give 6
            // primitives.
            meshData!!.verticeCount = vertices!!.size / 3
            meshData!!.primitiveCount = countPrimitives(indices!!.size)
            // With no vertices or primitives, no buffers or renderable are built and any earlier
            // entity is removed.
            if (meshData!!.verticeCount < 1 || meshData!!.primitiveCount < 1) {
                Logger.log(
                    Mesh3DTag.getTag(),
                    "error incur,vertex count:${meshData!!.verticeCount} <1 or primitiveCount:${meshData!!.primitiveCount} < 1 ",
                )
                if (entityId != null) {
                    renderScene.removeEntity(id)
                    entityId = null
                }
                // Reports completion even though nothing will be drawn.
                return true
            }
            // Buffers must exist first, since buildRenderable reads both vertexBuffer and
            // indexBuffer.
            buildBuffers()
            buildRenderable()
        }

        return true
    }

    /**
     * Always drops any existing entity first, so a call either replaces it or, if the buffers are
     * invalid, leaves the node with no entity.
     */
    fun buildRenderable() {
        if (entityId != null) {
            renderScene.removeEntity(id)
            entityId = null
        }

        if (!meshData!!.isValid()) {
            return
        }

        entityId = renderScene.createEntity(id)

        val builder =
            RenderableManager.Builder(1).apply {
                // Throws if bounds is still null; syncFromSource sets it only for non-empty vertex
                // data.
                boundingBox(bounds!!)

                geometry(
                    0,
                    primitiveType,
                    meshData!!.vertexBuffer!!,
                    meshData!!.indexBuffer!!,
                )

                // Throws ClassCastException if material is not a PbrMaterial.
                val mat = material as PbrMaterial
                val (meterinstance, _) = mat.getOrCreateInstance()
                material(0, meterinstance)
                // The shadow flags are captured at build time; later changes go through
                // setCastShadows and setReceiveShadows.
                castShadows(castShadows)
                receiveShadows(receiveShadows)
            }

        builder.build(
            renderScene.engine,
            entityId!!,
        )
    }

    /**
     * Integer division drops leftover indices, so 7 indices as TRIANGLES give 2 primitives; any
     * other primitive type throws.
     */
    fun countPrimitives(indice_size: Int): Int =
        when (primitiveType) {
            RenderableManager.PrimitiveType.TRIANGLES -> indice_size / 3
            RenderableManager.PrimitiveType.LINES -> indice_size / 2
            RenderableManager.PrimitiveType.POINTS -> indice_size
            else -> throw IllegalStateException("invalid primitive type:$primitiveType")
        }

    /**
     * Treats null and empty uvs alike as having no UVs.
     */
    fun hasUvs(): Boolean {
        uvs?.let {
            return it.isNotEmpty()
        }
        return false
    }

    /**
     * Fills meshData with a vertex buffer and an index buffer. With no custom attributes, it uses
     * three buffers whose UV attribute depends on the source dimension. Otherwise position sits at
     * slot 0 and tangents at slot 1, an optional UV0 at slot 2, and custom FLOAT4 streams take the
     * slots after that.
     */
    fun buildBuffers() {
        // Compares vertex counts: 36 position floats and 36 normal floats both give 12.
        check(vertices!!.size / 3 == normals!!.size / 3) { "normals is not equal to vertex" }

        // Built early but uploaded only at the end, after the IndexBuffer itself is created.
        var indecesData = toIndexBuffer(indices!!)

        if (customAttributes.size == 0) {
            check(uvs != null) { "uvs is null" }
            val uvdimension = sourceMesh!!.getDimension()

            // For example, 12 vertices with dimension 4 need 48 uv floats.
            check(vertices!!.size / 3 == uvs!!.size / uvdimension) { "uv is not equal to vertex" }

            // 使用原始数据构建顶点缓冲区
            val (posUvNormBuffer, normtanBuffer, indexBuffer) =
                buildPosUvNormBuffers(
                    vertices!!,
                    uvs!!,
                    normals!!,
                )

            // 设置顶点属性
            when (uvdimension) {
                // Two floats per coordinate go into UV0 as FLOAT2 with an 8-byte stride.
                2 ->
                    meshData!!.vertexBuffer = (
                        VertexBuffer.Builder()
                            .bufferCount(3)
                            .vertexCount(meshData!!.verticeCount)
                            .attribute(VertexBuffer.VertexAttribute.POSITION, 0, FLOAT3, 0, 12)
                            .attribute(VertexBuffer.VertexAttribute.UV0, 1, FLOAT2, 0, 8)
                            .attribute(VertexBuffer.VertexAttribute.TANGENTS, 2, FLOAT4, 0, 16)
                            .build(renderScene.engine)
                    )

                // Four floats per coordinate go into CUSTOM0 as FLOAT4 with a 16-byte stride.
                4 ->
                    meshData!!.vertexBuffer = (
                        VertexBuffer.Builder()
                            .bufferCount(3)
                            .vertexCount(meshData!!.verticeCount)
                            .attribute(VertexBuffer.VertexAttribute.POSITION, 0, FLOAT3, 0, 12)
                            .attribute(VertexBuffer.VertexAttribute.CUSTOM0, 1, FLOAT4, 0, 16)
                            .attribute(VertexBuffer.VertexAttribute.TANGENTS, 2, FLOAT4, 0, 16)
                            .build(renderScene.engine)
                    )
            }
            // Slots 0 to 2 here must match the buffer indices declared in the builder above.
            meshData!!.vertexBuffer!!
                .setBufferAt(
                    renderScene.engine,
                    0,
                    posUvNormBuffer,
                )

            meshData!!.vertexBuffer!!
                .setBufferAt(
                    renderScene.engine,
                    1,
                    normtanBuffer,
                )

            meshData!!.vertexBuffer!!
                .setBufferAt(
                    renderScene.engine,
                    2,
                    indexBuffer,
                )
        } else {
            // One buffer each for position and tangents, one more for UVs if present, plus one per
            // custom attribute; two custom attributes with UVs give 5.
            val builder =
                VertexBuffer.Builder()
                    .bufferCount(
                        if (hasUvs()) {
                            customAttributes.size + 3
                        } else {
                            customAttributes.size + 2
                        },
                    )
                    .vertexCount(meshData!!.verticeCount)
                    .attribute(VertexBuffer.VertexAttribute.POSITION, 0, FLOAT3, 0, 12)
                    .attribute(VertexBuffer.VertexAttribute.TANGENTS, 1, FLOAT4, 0, 16)

            // Next free buffer slot after position at 0 and tangents at 1.
            var index = 2
            // Gathered by slot and uploaded only after the VertexBuffer is built, since
            // setBufferAt needs the built object.
            val bufferelements =
                HashMap<
                    Int,
                    java.nio.Buffer,
                >()

            if (hasUvs()) {
                // 使用原始数据构建顶点缓冲区
                val (posBuffer, normtanBuffer, uvBuffer) =
                    buildPosUvNormBuffers(
                        vertices!!,
                        uvs!!,
                        normals!!,
                    )

                // This layout always assumes two floats per UV, whatever the source dimension.
                check(vertices!!.size / 3 == uvs!!.size / 2) { "uv is not equal to vertex" }
                builder.attribute(
                    VertexBuffer.VertexAttribute.UV0,
                    index++,
                    FLOAT2,
                    0,
                    8,
                )

                bufferelements.put(0, posBuffer)
                bufferelements.put(1, uvBuffer)
                bufferelements.put(2, normtanBuffer)
            } else {
                // 使用原始数据构建顶点缓冲区
                val (
                    posBuffer,
                    uvnormtanBuffer,
                ) =
                    buildPosNormBuffers(
                        vertices!!,
                        normals!!,
                    )
                bufferelements.put(0, posBuffer)
                bufferelements.put(
                    1,
                    uvnormtanBuffer,
                )
            }

            // Matches the 0 to 7 range that setCustomAttribute accepts.
            check(customAttributes.size <= 8) { "custom size:${customAttributes.size} > 8" }
            // Slots follow HashMap iteration order, not insertion order, and each entry takes the
            // next slot.
            for (item in customAttributes) {
                builder.attribute(item.key, index, FLOAT4, 0, 16)

                // Each stream needs four floats per vertex, so 12 vertices need 48 floats.
                check(item.value.first.size == meshData!!.verticeCount * 4) {
                    "${item.value.second} item.value.size :${item.value.first.size} != vertecount:${meshData!!.verticeCount}"
                }

                bufferelements.put(index, item.value.first.toFloatBuffer())

                index++
            }

            meshData!!.vertexBuffer = builder.build(renderScene.engine)

            for (bufferelement in bufferelements) {
                meshData!!
                    .vertexBuffer!!
                    .setBufferAt(
                        renderScene.engine,
                        bufferelement.key,
                        bufferelement.value,
                    )
            }
        }

        // 设置索引缓冲区
        meshData!!.indexBuffer = (
            IndexBuffer.Builder()
                .indexCount(indices!!.size)
                .bufferType(IndexBuffer.Builder.IndexType.UINT)
                .build(renderScene.engine)
        )
        // UINT means each Int index is uploaded as a 32-bit unsigned value.
        meshData!!.indexBuffer!!.setBuffer(renderScene.engine, indecesData)
    }

    /**
     * An empty map sends buildBuffers back to the UV-dimension layout on the next rebuild.
     */
    fun clearCustomAttributes() {
        customAttributes.clear()
        setState(NodeStates.MESH_BIT)
    }

    /**
     * Reads the source between onStop and release. Each of the four arrays is replaced, with
     * MESH_BIT set, only when its content differs, so an unchanged source leaves the bit alone.
     */
    fun syncFromSource() {
        sourceMesh!!.onStop()
        // 更新顶点位置
        val vertexData = sourceMesh!!.getColors()
        // contentEquals compares element by element, so a fresh array with the same values
        // triggers no rebuild.
        if (vertices == null || !vertexData.contentEquals(vertices!!)) {
            vertices = vertexData
            if (DebugFlags.enableShadowMapDebugLog) {
                Logger.log("3DMesh", "vertex is changed,name:$name")
            }
            setState(NodeStates.MESH_BIT)
            // Uses the source's min and max corners when both exist and computes the box from the
            // vertices otherwise; empty data keeps the old bounds.
            if (vertexData.isNotEmpty()) {
                val minpos = sourceMesh!!.getPoint3DAlt()
                val maxpos = sourceMesh!!.getPoint3D()
                if (minpos != null && maxpos != null) {
                    bounds =
                        boxFromMinMax(
                            minpos,
                            maxpos,
                        )
                } else {
                    bounds =
                        vertexBox(vertices!!)
                }
            }
        }
        // 更新顶点法线
        val normalData = sourceMesh!!.getVertices()
        if (normals == null || !normalData.contentEquals(normals!!)) {
            normals = normalData
            if (DebugFlags.enableShadowMapDebugLog) {
                Logger.log("3DMesh", "normals is changed,name:$name")
            }

            setState(NodeStates.MESH_BIT)
        }
        // 更新纹理坐标
        val uvData = sourceMesh!!.getNormals()
        if (uvs == null || !uvData.contentEquals(uvs!!)) {
            uvs = uvData
            if (DebugFlags.enableShadowMapDebugLog) {
                Logger.log("3DMesh", "uvs is changed,name:$name")
            }
            setState(NodeStates.MESH_BIT)
        }
        // 更新索引数据
        val indexData = sourceMesh!!.getIndices()
        if (indices == null || !indexData.contentEquals(indices!!)) {
            indices = indexData
            if (DebugFlags.enableShadowMapDebugLog) {
                Logger.log("3DMesh", "indices is changed,name:$name")
            }
            setState(NodeStates.MESH_BIT)
        }
        sourceMesh!!.release()
    }

    fun getMeshData(): MeshBuffers? {
        return meshData
    }

    fun getEntityId(): Int? {
        return entityId
    }

    fun getOpacity(): Float {
        return opacity
    }

    fun setOpacity(opacity: Float) {
        this.opacity = opacity
    }

    /**
     * Applies to the live renderable at once if one exists, and is kept for the next
     * buildRenderable; an unchanged value does nothing.
     */
    fun setCastShadows(shadows: Boolean) {
        if (castShadows != shadows) {
            castShadows = shadows
            if (entityId != null) {
                renderScene.engine.getRenderableManager().setCastShadows(
                    renderScene.engine.getRenderableManager().getInstance(entityId!!),
                    shadows,
                )
            }
        }
    }

    /**
     * Stores the array as the COLOR stream. Unlike setCustomAttribute, it does not set MESH_BIT,
     * so the new colours are uploaded at the next rebuild.
     */
    fun setColor(va: FloatArray) {
        customAttributes.put(
            VertexBuffer.VertexAttribute.COLOR,
            Pair(
                first = va,
                second = "Color",
            ),
        )
    }

    /**
     * Only an actual change sets MESH_BIT, since the primitive count depends on the type.
     */
    fun resetPrimitiveType() {
        if (primitiveType != TRIANGLES) {
            primitiveType = TRIANGLES
            setState(NodeStates.MESH_BIT)
        }
    }

    fun setCustomAttribute(
        index: Int,
        debugName: String,
        va: FloatArray,
    ) {
        check(index < 8 && index >= 0) { "index:${index} >= 8 or < 0" }

        // Picks the attribute by enum position, so index 2 gives the entry two places after
        // CUSTOM0. Reusing an index overwrites the earlier stream.
        val attribute = VertexBuffer.VertexAttribute.values()[VertexBuffer.VertexAttribute.CUSTOM0.ordinal + index]
        customAttributes.put(
            attribute,
            Pair(va, debugName),
        )

        setState(NodeStates.MESH_BIT)
    }

    /**
     * Works like setCastShadows: it updates a live instance at once and otherwise waits for the
     * next buildRenderable.
     */
    fun setReceiveShadows(shadows: Boolean) {
        if (receiveShadows != shadows) {
            receiveShadows = shadows
            if (entityId != null) {
                renderScene.engine
                    .getRenderableManager()
                    .setReceiveShadows(
                        renderScene.engine.getRenderableManager().getInstance(entityId!!),
                        shadows,
                    )
            }
        }
    }

    /**
     * Calls onStart on every assignment; a previously set mesh is not stopped here.
     */
    fun setSourceMesh(mesh: MeshSource) {
        sourceMesh = mesh
        sourceMesh!!.onStart()
    }
}

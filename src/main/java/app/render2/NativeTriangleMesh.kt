/*
 * Wraps a native triangulated mesh handle and reads per-face vertices, indices, normals and UVs
 * through NativeMethods. Vertices and indices are cached by face index after the first native
 * call. Normals and UVs are fetched from native code on every call.
 */
package app.render2

import com.elrirel.natives.NativeMethods

class NativeTriangleMesh(private var handler: Long) {
    private val vertexCache = HashMap<Int, FloatArray>()
    private val indexCache = HashMap<Int, IntArray>()

    @Synchronized
    fun release() {
        // The zero check makes a second release, such as the one from finalize after an explicit
        // release, do nothing.
        if (handler != 0L) {
            NativeMethods.triangDestroy4(handler)
            handler = 0L
            vertexCache.clear()
        }
    }

    fun getAngleUVs(faceidx: Int): FloatArray? {
        // Angle UVs are rejected for the slots returned by getPositionSlot and getNormalSlot.
        if (faceidx == getPositionSlot() || faceidx == getNormalSlot()) {
            throw IllegalStateException("invalid faceidx:$faceidx for angle uvs")
        }
        if (handler == 0L) throw IllegalStateException("handler is null")
        return NativeMethods.triang4_GetAngleUVs(handler, faceidx)
    }

    fun getUVs(faceidx: Int): FloatArray? {
        return NativeMethods.triang4_GetUVs(handler, faceidx)
    }

    fun getIndices(faceidx: Int): IntArray? {
        if (indexCache.containsKey(faceidx)) {
            return indexCache[faceidx]
        }
        // The array returned by the first call is stored as it is, so later callers get the same
        // array.
        return NativeMethods.triang4_GetIndices(handler, faceidx).also {
            indexCache[faceidx] = it
        }
    }

    fun getNorms(faceidx: Int): FloatArray? {
        return NativeMethods.triang4_GetNorms(handler, faceidx)
    }

    fun getVertices(faceidx: Int): FloatArray? {
        if (vertexCache.containsKey(faceidx)) {
            return vertexCache[faceidx]
        }
        return NativeMethods.triang4_GetVertice(handler, faceidx).also {
            vertexCache[faceidx] = it
        }
    }

    fun finalize() {
        release()
    }
}

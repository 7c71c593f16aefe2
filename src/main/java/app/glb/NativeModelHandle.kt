/*
 * Wraps one native model handle: load creates it from path, the getters read the index, normal and
 * vertex arrays while it is open, and release or close frees it.
 */
package app.glb

import com.elrirel.natives.NativeMethods

class NativeModelHandle(@JvmField val path: String) : AutoCloseable {

    @JvmField
    var handle: Long = 0

    fun load(): Boolean {
        handle = NativeMethods.modelCreate(path)
        // modelCreate's -1 is normalized to 0, so 0 alone means no model, and load returns false.
        if (handle == -1L) {
            handle = 0L
        }
        return handle != 0L
    }

    fun release() {
        // The zero check makes repeated release or close calls no-ops.
        if (handle != 0L) {
            NativeMethods.modelDestroy(handle)
            handle = 0L
        }
    }

    override fun close() {
        release()
    }

    fun getIndices(): IntArray? {
        return if (handle == 0L) null else NativeMethods.modelGetIndices(handle)
    }

    fun getNormals(): FloatArray? {
        return if (handle == 0L) null else NativeMethods.modelGetNormals(handle)
    }

    fun getVertices(): FloatArray? {
        return if (handle == 0L) null else NativeMethods.modelGetVertexs(handle)
    }
}

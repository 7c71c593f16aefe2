/*
 * Exposes one constant name string, also reachable from Java through a static getter.
 */
package app.glb

object GlbModelNames {
    const val GLB_MODEL_NAME = "GlbModel"

    /** Returns [GLB_MODEL_NAME]. */
    @JvmStatic
    fun getGlbModelName(): String {
        return GLB_MODEL_NAME
    }
}

package app.glb

/**
 * The model file generation and the material edit epoch of a GLB model at one moment; edits made
 * under an older version are no longer current.
 */
data class GlbModelVersion(
    val generation: Long,
    val token: Long,
)

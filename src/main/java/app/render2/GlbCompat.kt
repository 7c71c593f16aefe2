package app.render2

/**
 * Switches of the GLB loading path, set through the render debug modes: mode 7 turns off the Java
 * vertex reordering, mode 8 the shared GLB materials, and mode 9 every listed optimisation.
 */
object GlbCompat {
    fun isSharingDisabled(): Boolean = RenderDebug.activeMode == 8 || RenderDebug.activeMode == 9

    fun skipVertexFetchPreparation(): Boolean = RenderDebug.activeMode == 7 || RenderDebug.activeMode == 9
}

/*
 * Per-key decisions on whether to revert or apply a material snapshot, and which keys are blocked.
 */
package app.render

internal interface SnapshotPolicy {
    fun shouldRevert(key: GlbMaterialRenderKey, snapshot: MaterialSnapshot): Boolean
    fun shouldApply(key: GlbMaterialRenderKey, snapshot: MaterialSnapshot): Boolean
    fun isBlocked(key: GlbMaterialRenderKey): Boolean
}

package app.render

/**
 * Decides per material key whether a snapshot is reverted or applied, and whether the key is
 * blocked.
 */
internal interface SnapshotPolicy {
    fun shouldRevert(key: GlbMaterialKey, snapshot: MaterialSnapshot): Boolean
    fun shouldApply(key: GlbMaterialKey, snapshot: MaterialSnapshot): Boolean
    fun isBlocked(key: GlbMaterialKey): Boolean
}

package app.render

/**
 * Identifies one primitive of a GLB model: the entity it belongs to and its index inside that
 * entity. Used as the key of per-primitive material state and caches.
 */
data class GlbMaterialKey(val entityIndex: Int, val primitiveIndex: Int)

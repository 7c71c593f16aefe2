/*
 * Value-equal pair of entity and primitive indexes, usable as a lookup key.
 */
package app.render

data class GlbMaterialRenderKey(
    val entityIndex: Int,
    val primitiveIndex: Int
)

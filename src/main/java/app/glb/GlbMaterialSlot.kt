/*
 * Locates a material by entity and primitive index, with optional names and a lit-support flag.
 */
package app.glb

data class GlbMaterialSlot(
    val entityIndex: Int,
    val primitiveIndex: Int,
    val entityName: String?,
    val materialName: String?,
    val supportedLit: Boolean,
)

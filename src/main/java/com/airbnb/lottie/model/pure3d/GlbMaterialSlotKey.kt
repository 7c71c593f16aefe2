package com.airbnb.lottie.model.pure3d

/**
 * GLB material key.
 * GLB material is derived per entity and primitive.
 */
data class GlbMaterialSlotKey(
    val entityIndex: Int,
    val primitiveIndex: Int,
) : MaterialSlotKey

package com.airbnb.lottie.model.pure3d

/**
 * .3d material key.
 * .3d material is PartState-level.
 */
data class PureMaterialSlotKey(
    val partStateId: Long,
) : MaterialSlotKey

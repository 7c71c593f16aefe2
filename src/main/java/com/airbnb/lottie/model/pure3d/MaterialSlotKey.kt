package com.airbnb.lottie.model.pure3d

import java.io.Serializable

/**
 * Key for material overrides.
 * - GLB uses (entityIndex, primitiveIndex)
 * - .3d uses PartState id
 */
sealed interface MaterialSlotKey : Serializable

package com.airbnb.lottie.model.pure3d

/**
 * How a material samples its reflection texture: as one spherical (equirectangular) image or as a
 * cube map. Saved states keep it as a mode number, 1 for CUBIC and anything else for SPHERICAL.
 */
enum class ReflectionMapping {
    SPHERICAL,
    CUBIC,
}

package com.airbnb.lottie.persist

/**
 * Tonemap modes stored in DrateTecState.tonemap; values are persisted as plain ints, so
 * existing numbers must not be reassigned.
 */
val kTonemap_Linear = 0
val kTonemap_ACES_LEGACY = 1
val kTonemap_ACES = 2
val kTonemap_FILMIC = 3
val kTonemap_UCHIMURA = 4
val kTonemap_REINHARD = 5
val kTonemap_DISPLAY_RANGE = 6
val kTonemap_AGX = 7

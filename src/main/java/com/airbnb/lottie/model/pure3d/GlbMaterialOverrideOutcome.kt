package com.airbnb.lottie.model.pure3d

/** How one material override on a GLB asset ended; the editor backend maps it to MaterialEditOutcome. */
enum class GlbMaterialOverrideOutcome {
    SUCCESS,
    FAILURE,
    CANCELED,
}

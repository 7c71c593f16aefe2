package com.airbnb.lottie.model.pure3d

/** How one material edit ended. */
enum class MaterialEditOutcome {
    SUCCESS,
    FAILURE,
    CANCELED,
}

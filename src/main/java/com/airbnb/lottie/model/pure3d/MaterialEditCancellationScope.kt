package com.airbnb.lottie.model.pure3d

/** What a cancelled material edit covers: the whole asset, or only the edits of one material key. */
enum class MaterialEditCancellationScope {
    ASSET,
    KEY,
}

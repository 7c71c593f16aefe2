package app.glb

import com.airbnb.lottie.persist.GlbMaterialPartState

/**
 * A stored material part of a GLB model, copied out together with the revision of its last change.
 */
data class GlbMaterialPartRecord(
    val state: GlbMaterialPartState,
    val editRevision: Long,
)

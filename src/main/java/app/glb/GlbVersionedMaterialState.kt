/*
 * Pairs a material part state with an edit revision; equality compares both.
 */
package app.glb

import com.airbnb.lottie.persist.GlbMaterialPartState

data class GlbVersionedMaterialState(
    val state: GlbMaterialPartState,
    val editRevision: Long
)

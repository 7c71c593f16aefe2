/*
 * Describes one editable material slot: its key, display label and whether it supports lit
 * shading.
 */
package app.glb

import com.airbnb.lottie.model.pure3d.MaterialSlotKey

data class EditableMaterialSlot(
    val key: MaterialSlotKey,
    val displayName: String,
    val supportedLit: Boolean,
)

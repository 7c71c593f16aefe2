/*
 * Captures a slot's reflection: enabled flag, optional resource id and crop, and mapping.
 */
package app.glb

import com.airbnb.lottie.model.pure3d.ReflectionMapping
import layout.ae.resourcemanage.ui.CropInfo

data class MaterialReflectionSnapshot(
    val enabled: Boolean,
    val resId: Long?,
    val cropInfo: CropInfo?,
    val mapping: ReflectionMapping,
) {
    fun deepCopy(): MaterialReflectionSnapshot {
        // Only cropInfo is copied deeply; the mapping reference stays shared.
        return copy(cropInfo = cropInfo?.deepCopy())
    }
}

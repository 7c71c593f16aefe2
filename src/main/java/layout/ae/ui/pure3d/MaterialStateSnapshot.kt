/*
 * Pairs a material slot key with its override state, which may be null.
 */
package layout.ae.ui.pure3d

import app.glb.MaterialOverrideSnapshot
import com.airbnb.lottie.model.pure3d.MaterialSlotKey

data class MaterialStateSnapshot(
    val key: MaterialSlotKey,
    val state: MaterialOverrideSnapshot?
)

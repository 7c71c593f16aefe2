/*
 * Immutable record of a material edit attempt, compared by value across all five fields.
 */
package app.glb

import com.airbnb.lottie.model.pure3d.MaterialSlotKey

data class MaterialEditAttempt(
    val assetIdentity: MaterialAssetIdentity,
    val resultEpoch: Long,
    val key: MaterialSlotKey,
    val editRevision: Long,
    val snapshot: MaterialOverrideSnapshot?,
) {
    /**
     * Returns a copy whose snapshot is the result of the snapshot's deepCopy(); a null snapshot
     * stays null.
     */
    fun stripSnapshot(): MaterialEditAttempt {
        return copy(snapshot = snapshot?.deepCopy())
    }
}

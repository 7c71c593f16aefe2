/*
 * Defines the contract for editing per-slot material overrides of the current asset. Callers read
 * overrides, apply an ordered batch of replacements that yields a MaterialMutation of prior values
 * and attempts, then try to commit individual attempts. Listeners cover slot lists, edit results
 * and cancellation.
 */
package app.glb

import com.airbnb.lottie.model.pure3d.MaterialSlotKey
import ae.melvinor.ResourceHolder

interface MaterialEditor {
    /**
     * Implementations that do not override this report version 0 for every slot.
     */
    fun slotVersion(key: MaterialSlotKey): Long = 0L

    fun currentIdentity(): MaterialAssetIdentity

    fun retainToken(token: Any?)

    fun releaseToken(token: Any?)

    fun subscribeSlots(listener: (List<EditableMaterialSlot>) -> Unit)

    fun unsubscribeSlots(listener: (List<EditableMaterialSlot>) -> Unit)

    fun findResource(id: Long): ResourceHolder?

    fun getOverride(key: MaterialSlotKey): MaterialOverrideSnapshot?

    fun applyReplacements(
        replacements: LinkedHashMap<MaterialSlotKey, MaterialOverrideSnapshot?>,
    ): MaterialMutation

    fun tryCommit(attempt: MaterialEditAttempt): Boolean

    fun observeEvents(listener: (MaterialEditResult) -> Unit): Any

    fun addCancellationListener(listener: () -> Unit): Any

    fun isCurrent(identity: MaterialAssetIdentity): Boolean

    fun registerOwner(
        activeCheck: () -> Any,
    ): Any
}

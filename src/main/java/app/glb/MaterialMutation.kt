/*
 * Pairs a batch's previous slot overrides with the edit attempt made for each slot, and can
 * produce a copy detached from nested mutable state.
 */
package app.glb

import com.airbnb.lottie.model.pure3d.MaterialSlotKey

data class MaterialMutation(
    val previous: LinkedHashMap<MaterialSlotKey, MaterialOverrideSnapshot?>,
    val attempts: LinkedHashMap<MaterialSlotKey, MaterialEditAttempt>,
) {
    fun snapshot(): MaterialMutation {
        val previousCopy = LinkedHashMap<MaterialSlotKey, MaterialOverrideSnapshot?>()
        // Null previous entries are kept as null, so the copy has the same keys in the same
        // insertion order.
        previous.forEach { (key, value) ->
            previousCopy[key] = value?.deepCopy()
        }
        val attemptsCopy = LinkedHashMap<MaterialSlotKey, MaterialEditAttempt>()
        attempts.forEach { (key, value) ->
            attemptsCopy[key] = value.stripSnapshot()
        }
        return MaterialMutation(previousCopy, attemptsCopy)
    }
}

package app.render

import app.glb.GlbMaterialOverrideAttempt
import layout.animation.nodes.filament.GlbLightDirection
import layout.animation.nodes.filament.GlbMaterialRenderState

/**
 * Tracks material snapshots and edit attempts that have been applied.
 */
internal class MaterialEditCache {
    /**
     * Holds only materials whose snapshot was applied; editAttempts also covers materials recorded
     * without a snapshot.
     */
    private val snapshots = mutableMapOf<GlbMaterialKey, AppliedMaterial>()
    private val editAttempts = mutableMapOf<GlbMaterialKey, GlbMaterialOverrideAttempt>()

    private data class AppliedMaterial(
        val snapshot: MaterialSnapshot,
        val editAttempt: GlbMaterialOverrideAttempt,
    )

    /** Clears all cached state. */
    fun clear() {
        snapshots.clear()
        editAttempts.clear()
    }

    /** Returns the previously applied snapshot for the material, if any. */
    fun getSnapshot(key: GlbMaterialKey): MaterialSnapshot? {
        return snapshots[key]?.snapshot
    }

    /** Returns the edit attempt stored with the applied snapshot of the material. */
    fun getEditAttempt(key: GlbMaterialKey): GlbMaterialOverrideAttempt? {
        return snapshots[key]?.editAttempt
    }

    /** Records the edit attempt for the material without storing a snapshot. */
    fun putEditAttempt(
        key: GlbMaterialKey,
        editAttempt: GlbMaterialOverrideAttempt,
    ) {
        editAttempts[key] = editAttempt
    }

    /** Stores the applied snapshot together with its edit attempt. */
    fun put(
        key: GlbMaterialKey,
        snapshot: MaterialSnapshot,
        editAttempt: GlbMaterialOverrideAttempt,
    ) {
        // Both maps are written so a later Acknowledge check finds the same attempt once the
        // snapshot is dropped.
        snapshots[key] = AppliedMaterial(snapshot, editAttempt)
        editAttempts[key] = editAttempt
    }

    /** Forgets both the applied snapshot and the recorded edit attempt of the material. */
    fun clearEditAttempt(key: GlbMaterialKey) {
        snapshots.remove(key)
        editAttempts.remove(key)
    }

    /** Updates cached metadata without retaining snapshot values. */
    fun replaceEditAttempt(
        key: GlbMaterialKey,
        editAttempt: GlbMaterialOverrideAttempt? = null,
    ) {
        // Dropping the snapshot makes computeChanges treat the material as unapplied; a null
        // attempt keeps the earlier recorded one.
        snapshots.remove(key)
        if (editAttempt != null) {
            editAttempts[key] = editAttempt
        }
    }

    /**
     * Compares the current material states with the applied ones and returns the edit operations
     * needed to bring them in line.
     */
    fun computeChanges(
        currentStates: List<GlbMaterialRenderState>,
        lightDirection: GlbLightDirection,
    ): List<EditOperation> {
        val stateByKey = currentStates
            .associateBy { it.key }

        // Only highlighted states become targets; with duplicate keys the last state in the list
        // wins.
        val targets = currentStates
            .filter { it.isHighlighted() }
            .associateBy(
                keySelector = { it.key },
                valueTransform = {
                    AppliedMaterial(
                        snapshot = it.withLight(lightDirection),
                        editAttempt = it.editAttempt,
                    )
                },
            )

        val operations = mutableListOf<EditOperation>()

        targets.forEach { (key, target) ->
            val applied = snapshots[key]
            // AppliedMaterial is a data class, so this compares snapshot and edit attempt by
            // value; a missing entry always differs.
            if (applied != target) {
                operations += EditOperation.Apply(
                    key = key,
                    snapshot = target.snapshot,
                    editAttempt = target.editAttempt,
                )
            }
        }

        // Applied materials that are no longer highlighted, or no longer present at all, are
        // reset; the attempt is null when the state is gone.
        snapshots.keys
            .filter { it !in targets }
            .forEach { key ->
                operations += EditOperation.Reset(
                    key = key,
                    editAttempt = stateByKey[key]?.editAttempt,
                )
            }

        // Non-highlighted materials without a snapshot only need acknowledging when their attempt
        // differs from the recorded one.
        currentStates
            .filter { !it.isHighlighted() && it.key !in snapshots }
            .forEach { state ->
                val cached = editAttempts[state.key]
                if (cached != state.editAttempt) {
                    operations += EditOperation.Acknowledge(
                        key = state.key,
                        editAttempt = state.editAttempt,
                    )
                }
            }

        // Nothing is stored here; the caller is expected to record results through put or
        // replaceEditAttempt.
        return operations
    }
}

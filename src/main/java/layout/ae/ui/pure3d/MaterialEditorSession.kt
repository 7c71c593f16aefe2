package layout.ae.ui.pure3d

import app.glb.EditableMaterialSlot
import app.glb.MaterialAssetIdentity
import app.glb.MaterialEditAttempt
import app.glb.MaterialEditResult
import app.glb.MaterialEditor
import app.glb.MaterialOverrideSnapshot
import app.glb.MaterialReflectionSnapshot
import app.util2.ThreadPools
import com.airbnb.lottie.model.pure3d.MaterialEditOutcome
import com.airbnb.lottie.model.pure3d.MaterialSlotKey
import com.airbnb.lottie.model.pure3d.ReflectionMapping
import com.elrirel.utils.undos.MyUndoManager

/**
 * Runs material edits on the editable slots of one [MaterialEditor]: an edit changes every
 * lit-capable slot at once, waits until the renderer has taken each changed slot, and only then
 * lands in the undo history. A slot the renderer rejects puts the old materials back. One edit
 * runs at a time; a second one started meanwhile is answered BUSY.
 */
class MaterialEditorSession(
    val backend: MaterialEditor,
    private val undoManager: MyUndoManager,
    slots: List<EditableMaterialSlot>,
) {
    enum class ConfirmedEditResult { APPLIED, NO_CHANGE, BUSY, REJECTED, CANCELED }

    private val editableKeys: List<MaterialSlotKey> = slots.filter { it.supportedLit }.map { it.key }
    private var running: RunningEdit? = null

    /** The slots an edit changes, in display order. */
    fun editableSlots(): List<MaterialSlotKey> = editableKeys

    /** The current override of a slot as an edit starts from it (no override: all unset). */
    fun currentState(key: MaterialSlotKey): MaterialOverrideSnapshot =
        backend.getOverride(key) ?: EMPTY

    /**
     * Starts an edit: [change] gives each editable slot's new override from its current one (null
     * clears it). [onAppliedForUndo] hears the outcome once, on the main thread. The returned
     * function cancels the edit while it still waits for the renderer (the old materials come
     * back).
     */
    fun beginEdit(
        change: (MaterialOverrideSnapshot) -> MaterialOverrideSnapshot?,
        isValidTarget: () -> Boolean,
        isTargetCurrent: (MaterialAssetIdentity) -> Boolean,
        onAppliedForUndo: (ConfirmedEditResult) -> Unit,
    ): () -> Unit {
        if (running != null) {
            onAppliedForUndo(ConfirmedEditResult.BUSY)
            return {}
        }
        val identity = backend.currentIdentity()
        if (!isValidTarget() || !isTargetCurrent(identity)) {
            onAppliedForUndo(ConfirmedEditResult.CANCELED)
            return {}
        }
        val before = editableKeys.map { MaterialStateSnapshot(it, backend.getOverride(it)) }
        val after = before.map { MaterialStateSnapshot(it.key, normalize(change(it.state ?: EMPTY))) }
        val edit = RunningEdit(identity, isValidTarget, isTargetCurrent, onAppliedForUndo)
        val undo = MaterialChangeUndo(backend, before, after, null, null, null)
        if (undo.isNoOp) {
            onAppliedForUndo(ConfirmedEditResult.NO_CHANGE)
            return {}
        }
        edit.undo = undo
        running = edit
        edit.observerToken = backend.observeEvents { result -> ThreadPools.postOnMain { edit.onResult(result) } }
        val mutation = backend.applyReplacements(LinkedHashMap<MaterialSlotKey, MaterialOverrideSnapshot?>().apply {
            after.forEach { put(it.key, it.state?.deepCopy()) }
        })
        edit.waiting.putAll(mutation.attempts)
        // Slots with nothing for the renderer to confirm are done at once.
        if (edit.waiting.isEmpty()) edit.finish(ConfirmedEditResult.APPLIED)
        return { if (running === edit) edit.finish(ConfirmedEditResult.CANCELED) }
    }

    private inner class RunningEdit(
        val identity: MaterialAssetIdentity,
        val isValidTarget: () -> Boolean,
        val isTargetCurrent: (MaterialAssetIdentity) -> Boolean,
        val onDone: (ConfirmedEditResult) -> Unit,
    ) {
        lateinit var undo: MaterialChangeUndo
        var observerToken: Any? = null
        val waiting = LinkedHashMap<MaterialSlotKey, MaterialEditAttempt>()

        fun onResult(result: MaterialEditResult) {
            if (running !== this) return
            val attempt = result.attempt
            if (attempt == null) {
                // A result without an attempt concerns the whole asset.
                if (result.outcome == MaterialEditOutcome.CANCELED) finish(ConfirmedEditResult.CANCELED)
                return
            }
            val expected = waiting[attempt.key] ?: return
            if (expected.editRevision != attempt.editRevision || expected.assetIdentity != attempt.assetIdentity) return
            when (result.outcome) {
                MaterialEditOutcome.SUCCESS -> {
                    waiting.remove(attempt.key)
                    if (waiting.isEmpty()) finish(ConfirmedEditResult.APPLIED)
                }
                MaterialEditOutcome.FAILURE -> finish(ConfirmedEditResult.REJECTED)
                MaterialEditOutcome.CANCELED -> finish(ConfirmedEditResult.CANCELED)
            }
        }

        fun finish(outcome: ConfirmedEditResult) {
            if (running !== this) return
            running = null
            // retainToken ends an observeEvents subscription (releaseToken ends cancellation ones).
            backend.retainToken(observerToken)
            val current = backend.isCurrent(identity) && isValidTarget() && isTargetCurrent(backend.currentIdentity())
            val result = when {
                outcome != ConfirmedEditResult.APPLIED -> {
                    // A rejected or cancelled edit leaves the materials as they were, as long as
                    // the model it was made on is still there.
                    if (current) undo.undo()
                    outcome
                }
                !current -> ConfirmedEditResult.CANCELED
                else -> {
                    undoManager.add(undo)
                    ConfirmedEditResult.APPLIED
                }
            }
            onDone(result)
        }
    }

    companion object {
        private val EMPTY = MaterialOverrideSnapshot(null, null, null)
        private const val DEFAULT_HIGHLIGHT_STRENGTH = 0.5f
        private const val DEFAULT_HIGHLIGHT_COLOR = -0x1

        /** An override with nothing set is no override. */
        private fun normalize(state: MaterialOverrideSnapshot?): MaterialOverrideSnapshot? =
            state?.takeIf { it != EMPTY }

        /** The state with a custom highlight: a strength and colour are set where none was. */
        fun materialState(state: MaterialOverrideSnapshot): MaterialOverrideSnapshot = state.copy(
            highlightStrength = state.highlightStrength ?: DEFAULT_HIGHLIGHT_STRENGTH,
            highlightColor = state.highlightColor ?: DEFAULT_HIGHLIGHT_COLOR,
        )

        /** A reflection not yet switched on, without an image, mapped spherically. */
        fun defaultReflection(): MaterialReflectionSnapshot =
            MaterialReflectionSnapshot(false, null, null, ReflectionMapping.SPHERICAL)
    }
}

/*
 * Builds display entries for one node's material slots and either creates or reuses the backend
 * and editing session. It then wraps the start of an edit so that the edit only counts as current
 * while two things hold. The model's w() must still return the same state object seen when the
 * edit began, and the identity's generation must equal the model's generation.
 */
package layout.ae.ui.pure3d

import com.airbnb.lottie.model.pure3d.GlbMaterialSlotKey
import com.airbnb.lottie.persist.Pure3DModelState
import com.elrirel.utils.undos.MyUndoManager
import app.glb.EditableMaterialSlot
import app.glb.GlbMaterialEditorBackend
import app.glb.GlbMaterialSlot
import com.airbnb.lottie.model.pure3d.GlbModel
import app.glb.MaterialAssetIdentity
import app.glb.MaterialOverrideSnapshot

class MaterialEditorController(
    val model: GlbModel,
    val undoManager: MyUndoManager,
    val entityIndex: Int,
    slots: List<GlbMaterialSlot>,
    fallbackName: (Int, Int) -> String = { node, material -> "Node $node / Material $material" },
    sharedDelegate: MaterialEditorSession? = null,
    sharedBackend: GlbMaterialEditorBackend? = null,
) {
    // A supplied backend is reused as is; otherwise one is built from this model and slots.
    val backend: GlbMaterialEditorBackend =
        sharedBackend ?: GlbMaterialEditorBackend(model, slots)
    val entries: List<GlbMaterialDisplaySlot> = buildEntries(entityIndex, slots, fallbackName)
    // A shared session is reused unchanged, ignoring these entries; otherwise editable slots are
    // keyed by entity and primitive index in entry order.
    val delegate = sharedDelegate ?: MaterialEditorSession(
        backend,
        undoManager,
        entries.map { entry ->
            EditableMaterialSlot(
                GlbMaterialSlotKey(entry.slot.entityIndex, entry.slot.primitiveIndex),
                entry.displayName,
                entry.enabled,
            )
        },
    )

    fun createEditAction(
        change: (MaterialOverrideSnapshot) -> MaterialOverrideSnapshot?,
        isValid: () -> Boolean,
        complete: (MaterialEditorSession.ConfirmedEditResult) -> Unit,
    ): () -> Unit {
        // Throws NullPointerException if the model has no current state when the edit is created.
        val target = model.w()!!
        return delegate.beginEdit(
            change = change,
            isValidTarget = isValid,
            isTargetCurrent = { identity -> matchesState(target, identity) },
            onAppliedForUndo = complete,
        )
    }

    private fun matchesState(
        target: Pure3DModelState,
        identity: MaterialAssetIdentity,
    ): Boolean = model.w() === target && identity.generation == model.generation

    companion object {
        /**
         * Trimmed names that are empty or appear more than once get the fallback with one-based
         * numbers. Take names " Metal", "Metal", "Glass" and null, with entityIndex 0 and
         * primitive indices 0 to 3. The results are "Node 1 / Material 1", "Node 1 / Material 2",
         * "Glass" and "Node 1 / Material 4".
         */
        fun buildEntries(
            entityIndex: Int,
            slots: List<GlbMaterialSlot>,
            fallbackName: (Int, Int) -> String,
        ): List<GlbMaterialDisplaySlot> {
            val normalizedNames = slots.map { it.materialName?.trim().orEmpty() }
            val duplicateCounts = normalizedNames
                .filter { it.isNotEmpty() }
                .groupingBy { it }
                .eachCount()
            return slots.mapIndexed { index, slot ->
                val rawName = normalizedNames[index]
                // Node number comes from the entityIndex parameter, not from each slot.
                val nodeNumber = entityIndex + 1
                val nodeMaterialNumber = slot.primitiveIndex + 1
                val displayName = if (
                    rawName.isEmpty() ||
                    (duplicateCounts[rawName] ?: 0) > 1
                ) {
                    fallbackName(nodeNumber, nodeMaterialNumber)
                } else {
                    rawName
                }
                // The entry's enabled flag is the slot's supportedLit value.
                GlbMaterialDisplaySlot(slot, displayName, slot.supportedLit)
            }
        }
    }

}

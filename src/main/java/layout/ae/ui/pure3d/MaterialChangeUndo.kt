/*
 * Records the before and after material states for a set of slot keys and replays them as an
 * undoable user action. Both lists are checked to hold the same keys with no duplicates, and they
 * are copied on the way in and on the way out. The after list is stored in the key order of the
 * before list. perform() applies the after states and undo() applies the before states, but only
 * while the backend still reports the identity captured at construction. A change where nothing
 * differs skips the backend and passes null to the callbacks.
 */
package layout.ae.ui.pure3d

import com.airbnb.lottie.model.pure3d.MaterialSlotKey
import com.elrirel.utils.UserAction
import app.glb.MaterialEditor
import app.glb.MaterialMutation
import app.glb.MaterialOverrideSnapshot

class MaterialChangeUndo(
    private val backend: MaterialEditor,
    beforeSnapshots: List<MaterialStateSnapshot>,
    afterSnapshots: List<MaterialStateSnapshot>,
    private val onPerform: ((MaterialChangeUndo, MaterialMutation?) -> Unit)?,
    private val onUndo: ((MaterialChangeUndo, MaterialMutation?) -> Unit)?,
    private val beforeReplace: (() -> Unit)?,
) : UserAction() {
    /**
     * Captured once at construction; perform and undo return without applying anything or invoking
     * callbacks when the backend is no longer current for it.
     */
    private val target = backend.currentIdentity()
    private var beforeSnapshots: List<MaterialStateSnapshot>
    private var afterSnapshots: List<MaterialStateSnapshot>
    /**
     * True when every key's before and after state compare equal with ==, null included; empty
     * lists also give true because all() on no indices is true.
     */
    var isNoOp: Boolean
        private set

    init {
        val before = indexSnapshots("before", beforeSnapshots)
        val after = indexSnapshots("after", afterSnapshots)
        require(before.keys == after.keys) {
            "Before and after snapshots must contain the same material keys"
        }
        this.beforeSnapshots = before.values.toList()
        // Reorders the after snapshots to follow the before keys so index i pairs the same key:
        // before [A, B] and after [B, A] store after as [A, B].
        this.afterSnapshots = before.keys.map(after::getValue)
        isNoOp = this.beforeSnapshots.indices.all { index ->
            this.beforeSnapshots[index].state == this.afterSnapshots[index].state
        }
    }

    /**
     * Each returned snapshot gets its state passed through deepCopy, so callers receive copies
     * rather than the stored objects.
     */
    fun copyBeforeSnapshots(): List<MaterialStateSnapshot> = copySnapshots(beforeSnapshots)

    fun copyAfterSnapshots(): List<MaterialStateSnapshot> = copySnapshots(afterSnapshots)

    /**
     * Runs the same validation as init, computing everything into locals first, so a failing
     * require leaves the previous snapshots and isNoOp untouched.
     */
    fun setSnapshots(
        beforeSnapshots: List<MaterialStateSnapshot>,
        afterSnapshots: List<MaterialStateSnapshot>,
    ) {
        val before = indexSnapshots("before", beforeSnapshots)
        val after = indexSnapshots("after", afterSnapshots)
        require(before.keys == after.keys) {
            "Before and after snapshots must contain the same material keys"
        }
        val nextBefore = before.values.toList()
        val nextAfter = before.keys.map(after::getValue)
        this.beforeSnapshots = nextBefore
        this.afterSnapshots = nextAfter
        isNoOp = nextBefore.indices.all { index ->
            nextBefore[index].state == nextAfter[index].state
        }
    }

    override fun perform() {
        if (!backend.isCurrent(target)) return
        val mutation = applySnapshots(afterSnapshots)
        // The mutation is null when the action is a no-op, yet onPerform is still called.
        onPerform?.invoke(this, mutation?.snapshot())
    }

    override fun undo() {
        if (!backend.isCurrent(target)) return
        val mutation = applySnapshots(beforeSnapshots)
        onUndo?.invoke(this, mutation?.snapshot())
    }

    private fun copySnapshots(
        snapshots: List<MaterialStateSnapshot>,
    ): List<MaterialStateSnapshot> =
        snapshots.map { snapshot -> snapshot.copy(state = snapshot.state?.deepCopy()) }

    /**
     * The LinkedHashMap keeps the input order; a repeated key throws IllegalArgumentException
     * naming the list label.
     */
    private fun indexSnapshots(
        label: String,
        snapshots: List<MaterialStateSnapshot>,
    ): LinkedHashMap<MaterialSlotKey, MaterialStateSnapshot> {
        val indexed = LinkedHashMap<MaterialSlotKey, MaterialStateSnapshot>()
        snapshots.forEach { snapshot ->
            require(!indexed.containsKey(snapshot.key)) {
                "Duplicate $label material key (${snapshot.key})"
            }
            indexed[snapshot.key] = snapshot.copy(state = snapshot.state?.deepCopy())
        }
        return indexed
    }

    private fun applySnapshots(snapshots: List<MaterialStateSnapshot>): MaterialMutation? {
        // Returning early also skips beforeReplace, so that hook runs only when the backend will
        // really be asked to replace.
        if (isNoOp) return null
        beforeReplace?.invoke()
        val replacements = LinkedHashMap<MaterialSlotKey, MaterialOverrideSnapshot?>()
        snapshots.forEach { snapshot ->
            replacements[snapshot.key] = snapshot.state?.deepCopy()
        }
        return backend.applyReplacements(replacements)
    }
}

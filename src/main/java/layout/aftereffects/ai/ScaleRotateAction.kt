/*
 * Wraps one motion plan as an undoable user action on an edit channel. The first perform applies
 * the plan and records the resulting snapshot, later performs restore that snapshot, and undo
 * restores the earlier snapshot. Every change runs through runChecked, and results are reported
 * through the three callbacks.
 */
package layout.aftereffects.ai

import com.elrirel.utils.UserAction
import ai.edit.EditChannel
import ai.edit.EditSnapshot
import ai.edit.MotionPlan

internal class ScaleRotateAction(
    val channel: EditChannel,
    val before: EditSnapshot,
    val plan: MotionPlan,
    val onApplied: (ScaleRotateAction, EditSnapshot) -> Unit,
    val onUndone: (ScaleRotateAction) -> Unit,
    val onBroken: () -> Unit
) : UserAction() {
    /**
     * Null until the first perform succeeds; undo fails through checkNotNull if it is still null.
     */
    var applied: EditSnapshot? = null

    override fun perform() {
        runChecked(before) {
            // A redo restores the recorded snapshot instead of running the plan again.
            if (applied == null) {
                channel.applyPlan(plan)
                applied = channel.state
            } else {
                restoreState(applied!!)
            }
        }
        onApplied(this, applied!!)
    }

    override fun undo() {
        runChecked(checkNotNull(applied)) { restoreState(before) }
        onUndone(this)
    }

    // Runs the change only while the channel still holds the expected state, rolling back to it on failure.
    private fun runChecked(expected: EditSnapshot, change: () -> Unit) {
        // Only the snapshot labels are compared, and an inactive channel is rejected outright.
        if (!channel.isActive || channel.state.label != expected.label) {
            throw IllegalStateException("channel_changed")
        }
        try {
            change()
        } catch (primary: Exception) {
            // If the rollback also fails, onBroken is called and the rollback error is thrown
            // instead of the original one.
            try {
                restoreState(expected)
            } catch (rollback: Exception) {
                onBroken()
                throw AiRollbackFailed(rollback)
            }
            throw primary
        }
    }

    private fun restoreState(snapshot: EditSnapshot) {
        channel.applySnapshot(snapshot)
        // The restore is checked by label alone.
        if (channel.state.label != snapshot.label) {
            throw IllegalStateException("restore_verification_failed")
        }
    }
}

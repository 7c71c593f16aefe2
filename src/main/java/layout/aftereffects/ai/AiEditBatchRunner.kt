/*
 * Runs a batch of AI edit steps as one atomic undo edit, inside the edit gate and under a lock on
 * the undo manager. Steps run in order, each resolved against targets bound by earlier steps, and
 * their time ranges are merged. Success commits the edit and returns its user action. Any failure
 * rolls back, restores the UI checkpoint and compares fingerprints, stopping the session if the
 * state was not restored.
 */
package layout.aftereffects.ai

import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.MyUndoManager
import ai.edit.EditAction
import ai.edit.SuggestionParser

internal object AiEditBatchRunner {
    data class Outcome(
        val result: AiEditResult,
        val action: UserAction? = null,
        val range: Pair<Double, Double>? = null
    )

    /**
     * Requires editGate to run the Runnable before it returns; otherwise outcome stays null and
     * checkNotNull throws IllegalStateException.
     */
    fun applyBatch(
        plan: EditAction.BatchAction,
        history: MyUndoManager,
        capture: () -> AiEditContext,
        apply: (AiEditContext, EditAction, String?) -> AiEditResult,
        checkpoint: () -> (() -> Unit),
        editGate: (Runnable) -> Unit,
        stop: () -> Unit
    ): Outcome = synchronized(history) {
        var outcome: Outcome? = null
        editGate(Runnable { outcome = runBatch(plan, history, capture, apply, checkpoint, editGate, stop) })
        checkNotNull(outcome)
    }

    fun runBatch(
        plan: EditAction.BatchAction,
        history: MyUndoManager,
        capture: () -> AiEditContext,
        apply: (AiEditContext, EditAction, String?) -> AiEditResult,
        checkpoint: () -> (() -> Unit),
        editGate: (Runnable) -> Unit,
        stop: () -> Unit
    ): Outcome {
        // Refuses to start while another undo group is open, before anything is captured or
        // changed.
        if (history.hasOpenGroup()) return Outcome(AiEditResult(AiEditStatus.GROUP_ACTIVE))
        val before = capture()
        try {
            // Any validation failure returns before the checkpoint or atomic edit begins, so there
            // is nothing to undo.
            AiBatchPlanner.validateAgainstContext(plan, before)
        } catch (e: Exception) {
            return Outcome(AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, "invalid_suggestion"))
        }
        val rollbackUi = checkpoint()
        val token = history.beginAtomicEdit { editGate(it) }
        // Maps each step's bind name to the target id it resolved to, so later steps can refer to
        // targets created or chosen earlier.
        val commandTargets = HashMap<String, String>()
        var range: Pair<Double, Double>? = null
        var stepNumber = 0
        // Holds the last step's message so a failure reports its cause; it is
        // "operation_failed" if the running step did not return.
        var lastMessage = "operation_failed"
        try {
            for (step in plan.steps) {
                stepNumber++
                lastMessage = "operation_failed"
                val resolved = AiBatchPlanner.resolveStep(step, commandTargets)
                val concrete = SuggestionParser.parseActionJson(resolved.toString())
                val beforeStep = capture()
                val result = apply(beforeStep, concrete, resolved.toString())
                lastMessage = result.message
                // Any status other than APPLIED or NO_CHANGE aborts the batch; the exception is
                // caught below and leads to rollback.
                if (result.status !in setOf(AiEditStatus.APPLIED, AiEditStatus.NO_CHANGE)) {
                    throw IllegalStateException("compound_step_failed")
                }
                val afterStep = capture()
                step.bind?.let {
                    commandTargets[it] = AiBatchPlanner.resolveTargetId(resolved, beforeStep, afterStep)
                }
                (result.plan?.let { motionPlan -> motionPlan.keys.first().timeMs to motionPlan.requestedEndMs } ?: run {
                    // A motion plan gives its first key time to its requested end; otherwise the
                    // range spans the referenced targets (id before "/attribute:") in both
                    // snapshots, or the selected ones if none are referenced. Ranges merge across
                    // steps, e.g. (100, 500) then (50, 300) gives (50, 500).
                    val targetIds = AiBatchPlanner.referencesOf(resolved)
                        .map { it.second.substringBefore("/attribute:") }.toSet()
                    (beforeStep.targets + afterStep.targets)
                        .filter { it.target.id in targetIds || targetIds.isEmpty() && it.selected }
                        .takeIf { it.isNotEmpty() }
                        ?.let { nodes -> nodes.minOf { it.startMs } to nodes.maxOf { it.endMs } }
                })?.let { range = range?.let { old -> minOf(old.first, it.first) to maxOf(old.second, it.second) } ?: it }
            }
            // The commit is inside the try, so a commit that throws also goes to rollback.
            return Outcome(
                AiEditResult(AiEditStatus.APPLIED, "batch_applied", detail = "${plan.steps.size} 项修改"),
                history.commitAtomicEdit(token),
                range
            )
        } catch (e: Exception) {
            // A failed step or commit falls through to the rollback below.
        }
        val rolledBack = try {
            history.rollbackAtomicEdit(token)
        } catch (e: Exception) {
            false
        }
        // The UI checkpoint is restored only after a successful undo rollback, and counts as
        // restored only if the fingerprint matches the one taken before the batch.
        val rollbackRestored = rolledBack && try {
            rollbackUi()
            capture().fingerprint == before.fingerprint
        } catch (e: Exception) {
            false
        }
        if (!rollbackRestored) {
            stop()
            return Outcome(AiEditResult(AiEditStatus.SESSION_STOPPED, "rollback_failed"))
        }
        // failedStep is the 1-based number of the running step; causeCode is its result message,
        // or operation_failed if it threw before returning.
        return Outcome(AiEditResult(AiEditStatus.FAILED, "batch_rolled_back", failedStep = stepNumber, causeCode = lastMessage))
    }
}

/*
 * Keeps a chain of applied motion edits in which each Handle holds the channel, its baseline
 * input, the planned motion and, once applied, the resulting snapshot and undo action. New
 * intents, adjustments and patches all run through the AiEditExecutor: it revalidates that the
 * channel is active and has the same label as the stored snapshot, then prepare plans a new intent
 * from the stored baseline and wraps it in a ScaleRotateAction. The action callbacks, not the
 * apply methods, move currentHandle and the redo stack as edits are applied or undone. After each
 * apply, the chain is trimmed against the undo history. Each public method that edits, undoes or
 * redoes first calls checkThread.
 */
package ai.edit

import com.elrirel.utils.undos.MyUndoManager
import layout.aftereffects.ai.AiEditCommand
import layout.aftereffects.ai.AiEditExecutor
import layout.aftereffects.ai.AiEditResult
import layout.aftereffects.ai.AiEditStatus
import layout.aftereffects.ai.ScaleRotateAction
import layout.aftereffects.ai.UndoChainTrimmer
import layout.ae.ai.motion.MotionAdjustment
import layout.ae.ai.motion.MotionEasing
import layout.ae.ai.motion.MotionRecipe
import layout.ae.ai.motion.MotionRejected
import layout.ae.ai.motion.TargetRef

/**
 * Re-edits the most recently applied semantic motion.
 */
internal class MotionEditController(
    private val undoManager: MyUndoManager,
    private val contextToken: () -> String,
    private val isActiveProvider: () -> Boolean,
    private val checkThread: () -> Unit
) {

    // Handles are chained through [previous]; UndoChainTrimmer trims the chain against the undo history.
    private data class Handle(
        val channel: EditChannel,
        val baseline: MotionInput,
        val plan: MotionPlan,
        var state: EditSnapshot? = null,
        var action: ScaleRotateAction? = null,
        var previous: Handle? = null
    )

    /**
     * Context tokens are accepted only while isActiveProvider reports true and the token equals
     * the current contextToken result.
     */
    private val commandRunner = AiEditExecutor(
        history = undoManager,
        validContext = { token -> isActiveProvider() && token == contextToken() },
        checkThread = checkThread
    )
    /**
     * Changed only by action callbacks, snapshotRestorer and dispose; preparing an edit does not
     * make it current.
     */
    private var currentHandle: Handle? = null
    private var disposed = false

    /** Undone edits. Applying a new motion clears it. */
    private val redoStack = ArrayDeque<ScaleRotateAction>()

    val currentChannel: EditChannel? get() = currentHandle?.channel
    val currentPlan: MotionPlan? get() = currentHandle?.plan
    val currentTarget: TargetRef? get() = currentHandle?.channel?.target
    val isDisposed: Boolean get() = disposed

    /**
     * False when there is no current handle or when its action is not the latest applied one in
     * the undo manager.
     */
    val isLatestApplied: Boolean
        get() = currentHandle?.action?.let { undoManager.isLatestAppliedAction(it) } == true

    /**
     * Any status other than APPLIED and GROUP_ACTIVE maps to CONFLICT. The plan is read from
     * currentHandle at mapping time, so after a successful undo it is the plan of the handle that
     * became current.
     */
    private fun MyUndoManager.HistoryResult.toEditResult(): AiEditResult {
        val status = when (this) {
            MyUndoManager.HistoryResult.APPLIED -> AiEditStatus.APPLIED
            MyUndoManager.HistoryResult.GROUP_ACTIVE -> AiEditStatus.GROUP_ACTIVE
            else -> AiEditStatus.CONFLICT
        }
        return AiEditResult(status, plan = currentPlan)
    }

    fun applyIntent(
        command: AiEditCommand,
        channel: EditChannel,
        intent: MotionIntent
    ): AiEditResult {
        checkThread()
        // A command that already ran returns its earlier result without replanning.
        commandRunner.findCached(command)?.let { return it }
        // Captured before execution so revalidate can reject the edit if the channel's label
        // changed in between.
        val before = channel.state
        val baseline = channel.baseline
        var handle: Handle? = null
        // The new handle links to the current one as previous, so undoing it falls back to the
        // edit before. The local handle is assigned in prepare and read in success.
        return commandRunner.execute(
            command = command,
            revalidate = { channel.isActive && channel.state.label == before.label },
            prepare = {
                val plan = MotionPlanner.plan(baseline, intent)
                handle = Handle(channel, baseline, plan, previous = currentHandle)
                createAction(handle!!, before)
            },
            success = { AiEditResult(AiEditStatus.APPLIED, plan = handle?.plan) }
        )
    }

    fun applyMotionAdjustment(
        command: AiEditCommand,
        adjustment: MotionAdjustment,
        target: TargetRef? = null
    ): AiEditResult {
        checkThread()
        commandRunner.findCached(command)?.let { return it }
        // Adjustments need a previously applied motion; without one the caller is asked to
        // clarify.
        val handle = currentHandle ?: return AiEditResult(
            AiEditStatus.NEEDS_CLARIFICATION,
            "no_recent_motion"
        )
        // A target given explicitly must match the channel of the last motion.
        if (target != null && target != handle.channel.target) {
            return AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, "select_previous_target")
        }
        // A handle with no recorded state has not been applied yet, and this is reported as
        // CONFLICT.
        val snapshot = handle.state ?: return AiEditResult(AiEditStatus.CONFLICT)
        var editedHandle: Handle? = null
        // The adjusted intent is planned from the original baseline rather than from the previous
        // plan's output, so the new plan replaces the old motion instead of stacking on it.
        return commandRunner.execute(
            command = command,
            revalidate = {
                handle.channel.isActive && handle.channel.state.label == snapshot.label
            },
            prepare = {
                val previous = handle.plan.intent
                if (previous.durationMs == null &&
                    adjustment in listOf(MotionAdjustment.SLOWER, MotionAdjustment.FASTER)
                ) {
                    // Speed changes need a duration to scale.
                    throw MotionRejected("no_animation_duration")
                }
                val updated = when (adjustment) {
                    // For example, a 400 ms motion becomes 500 ms when slower and 320 ms when
                    // faster; 0.8 is the inverse of 1.25.
                    MotionAdjustment.SLOWER -> previous.copy(durationMs = previous.durationMs!! * 1.25)
                    MotionAdjustment.FASTER -> previous.copy(durationMs = previous.durationMs!! * 0.8)
                    // Spin scales turns directly. Push-in scales the distance of factor from 1, so
                    // 1.5 becomes 1.6 with MORE and 1.4 with LESS, while 1 stays 1.
                    MotionAdjustment.LESS, MotionAdjustment.MORE -> {
                        val factor = if (adjustment == MotionAdjustment.LESS) 0.8f else 1.2f
                        when (previous.recipe) {
                            MotionRecipe.MODEL_SPIN -> previous.copy(turns = previous.turns * factor)
                            MotionRecipe.PUSH_IN -> previous.copy(
                                factor = 1f + (previous.factor - 1f) * factor
                            )

                            else -> throw MotionRejected("fade_amplitude_not_supported")
                        }
                    }

                    // Only easing changes; timing and amplitude are kept.
                    MotionAdjustment.EASE_OUT -> previous.copy(easing = MotionEasing.DECELERATE)
                }
                val plan = MotionPlanner.plan(handle.baseline, updated)
                editedHandle = Handle(handle.channel, handle.baseline, plan, previous = handle)
                createAction(editedHandle!!, snapshot)
            },
            success = { AiEditResult(AiEditStatus.APPLIED, plan = editedHandle?.plan) }
        )
    }

    /**
     * Fields left null in the patch keep the previous intent's value, and the result is replanned
     * from the stored baseline.
     */
    fun applyMotionPatch(command: AiEditCommand, patch: MotionPatch): AiEditResult {
        checkThread()
        val handle = currentHandle ?: return AiEditResult(
            AiEditStatus.NEEDS_CLARIFICATION,
            "no_recent_motion"
        )
        val snapshot = handle.state ?: return AiEditResult(AiEditStatus.CONFLICT)
        var editedHandle: Handle? = null
        return commandRunner.execute(
            command = command,
            revalidate = {
                handle.channel.isActive && handle.channel.state.label == snapshot.label
            },
            prepare = {
                val previous = handle.plan.intent
                if (patch.isEmpty ||
                    (patch.factor != null && previous.recipe != MotionRecipe.PUSH_IN) ||
                    ((patch.axis != null || patch.turns != null) &&
                            previous.recipe != MotionRecipe.MODEL_SPIN) ||
                    ((patch.value != null || patch.fromValue != null) &&
                            previous.recipe != MotionRecipe.PROPERTY)
                ) {
                    // Rejects an empty patch and any field that belongs to a recipe other than the
                    // previous one: factor is for push-in only, axis and turns are for model spin
                    // only, and value and fromValue are for property only.
                    throw MotionRejected("invalid_parameters")
                }
                val intent = previous.copy(
                    startMs = patch.startMs ?: previous.startMs,
                    durationMs = patch.durationMs ?: previous.durationMs,
                    factor = patch.factor ?: previous.factor,
                    turns = patch.turns ?: previous.turns,
                    axis = patch.axis ?: previous.axis,
                    easing = patch.easing ?: previous.easing,
                    value = patch.value ?: previous.value,
                    fromValue = patch.fromValue ?: previous.fromValue
                )
                val plan = MotionPlanner.plan(handle.baseline, intent)
                editedHandle = Handle(handle.channel, handle.baseline, plan, previous = handle)
                createAction(editedHandle!!, snapshot)
            },
            success = { AiEditResult(AiEditStatus.APPLIED, plan = editedHandle?.plan) }
        )
    }

    /** Re-syncs the handle chain with the undo history. */
    fun refresh() {
        syncHistory()
    }

    private fun syncHistory() {
        // Walks the handle chain through previous using each handle's action, and can cut a link
        // by setting previous to null.
        UndoChainTrimmer.trimUnusedChain(
            currentHandle, undoManager,
            { it.action }, { it.previous }, { it.previous = null }
        )
    }

    fun undo(): AiEditResult {
        checkThread()
        // Undo and redo are refused with STALE_CONTEXT while the controller is not active.
        if (!isActiveProvider()) return AiEditResult(AiEditStatus.STALE_CONTEXT)
        val action = currentHandle?.action
            ?: return AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, "nothing_to_undo")
        // Undo targets only the current handle's action; the undo manager decides whether that
        // action is on top.
        return undoManager.tryUndoTop(action).toEditResult()
    }

    /** Re-applies the most recently undone edit; never creates a new handle. */
    fun redo(): AiEditResult {
        checkThread()
        if (!isActiveProvider()) return AiEditResult(AiEditStatus.STALE_CONTEXT)
        // The most recently undone action sits at the end of the stack.
        val action = redoStack.lastOrNull()
            ?: return AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, "nothing_to_redo")
        return undoManager.tryRedoTop(action).toEditResult()
    }

    private fun createAction(
        handle: Handle,
        before: EditSnapshot
    ): ScaleRotateAction {
        // onApplied runs both for a first apply and for a redo. If the applied action is the top
        // of the redo stack, it was a redo and is popped; otherwise it is a new edit and the redo
        // stack is cleared. onUndone makes the previous handle current and pushes the action for
        // redo, and a broken action disposes the whole controller.
        val action = ScaleRotateAction(
            channel = handle.channel,
            before = before,
            plan = handle.plan,
            onApplied = { applied, state ->
                handle.action = applied
                handle.state = state
                currentHandle = handle
                if (redoStack.lastOrNull() === applied) redoStack.removeLast()
                else redoStack.clear()
                refresh()
            },
            onUndone = { undone ->
                currentHandle = handle.previous
                redoStack.addLast(undone)
            },
            onBroken = { dispose() }
        )
        // Set at once so the handle carries its action before the undo manager applies it;
        // onApplied assigns it again.
        handle.action = action
        return action
    }

    /**
     * Copies the redo stack now, so later pushes and pops do not change what gets restored.
     */
    fun snapshotRestorer(): () -> Unit {
        val previous = currentHandle
        val redo = redoStack.toList()
        // Restores only currentHandle and the redo stack; the undo history and the handle links
        // are left as they are.
        return {
            currentHandle = previous
            redoStack.clear()
            redoStack.addAll(redo)
        }
    }

    fun dispose() {
        // Stops the executor session and drops all edit state, so afterwards adjustments, patches,
        // undo and redo find nothing and ask for clarification.
        disposed = true
        commandRunner.stopSession()
        currentHandle = null
        redoStack.clear()
    }
}

/*
 * Turns AI attribute intents into undoable edits on a layer's animated attributes and tracks which
 * of those edits the session still owns. Each intent is checked and converted into a UserAction by
 * buildChange. The action runs through AiEditExecutor and is recorded in MyUndoManager. When it
 * performs, an EditStep becomes current, linked through previous to the earlier step. Undone
 * actions go onto pending, whose last entry is the next redo. REVISE and adjust requests are
 * merged into the owned step's stored intent and re-executed, and stop() ends the session for
 * every later call.
 */
package layout.aftereffects.ai

import android.graphics.PointF
import com.airbnb.lottie.persist.InterpolatorItem
import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.MyUndoManager
import interpolation.Interpolators
import java.util.Locale
import kotlin.math.abs
import layout.ae.ai.motion.MotionAdjustment
import layout.ae.ai.motion.MotionEasing
import layout.ae.ai.motion.MotionRejected

/**
 * The token supplier is compared with command tokens in tokenMatches, and active gates undo, redo
 * and token matching.
 */
class AiEditSession internal constructor(
    private val history: MyUndoManager,
    private val token: () -> String,
    private val active: () -> Boolean,
    private val checkThread: () -> Unit
) {

    /**
     * One applied change. action is set right after construction, and snapshot is set on the first
     * perform to the attribute state just after the change.
     */
    private class EditStep(
        val binding: AnimatedAttribute,
        val range: Pair<Double, Double>,
        val intent: AiAttributeIntent,
        var previous: EditStep?
    ) {
        var action: UserAction? = null
        var snapshot: AnimatedAttribute.Snapshot? = null
    }

    /**
     * The executor only accepts a token while the session is active and the token equals token().
     */
    private val dispatcher = AiEditExecutor(history, { tokenMatches(it) }, checkThread)
    /**
     * Holds this session's undone actions. undo appends, a redo of the last entry pops it, and any
     * other perform clears it.
     */
    private val pending = ArrayDeque<UserAction>()
    private var current: EditStep? = null
    private var stopped = false

    /**
     * pending is copied by toList, but current is captured by reference, so later edits to that
     * step's fields are not rolled back by the returned closure.
     */
    fun snapshot(): () -> Unit {
        val savedCurrent = current
        val savedPending = pending.toList()
        return { restoreState(savedCurrent, savedPending) }
    }

    fun stop() {
        stopped = true
        dispatcher.stopSession()
        current = null
        pending.clear()
    }

    fun undo(): AiEditResult {
        checkThread()
        if (stopped) return AiEditResult(AiEditStatus.SESSION_STOPPED)
        if (!active()) return AiEditResult(AiEditStatus.STALE_CONTEXT)
        val step = current ?: return toResult(null)
        val action = step.action ?: return toResult(null)
        // A missing step or action falls through toResult(null) to NEEDS_CLARIFICATION.
        return toResult(history.tryUndoTop(action))
    }

    fun redo(): AiEditResult {
        checkThread()
        if (stopped) return AiEditResult(AiEditStatus.SESSION_STOPPED)
        if (!active()) return AiEditResult(AiEditStatus.STALE_CONTEXT)
        val action = pending.lastOrNull() ?: return toResult(null)
        return toResult(history.tryRedoTop(action))
    }

    /**
     * True only when this session's latest step is the history's latest applied action.
     */
    fun canUndo(): Boolean = current?.action?.let(history::isLatestAppliedAction) == true

    fun canRedo(): Boolean = pending.lastOrNull()?.let(history::isRedoTopAction) == true

    fun applyIntent(
        command: AiEditCommand,
        binding: AnimatedAttribute,
        intent: AiAttributeIntent,
        playhead: Double
    ): AiEditResult {
        checkThread()
        // A cached result for the same command is returned before any validation, so a repeated
        // command does not apply twice.
        dispatcher.findCached(command)?.let { return it }
        if (intent.operation != AiAttributeOperation.REVISE) {
            return executeIntent(command, binding, intent, playhead, false)
        }
        val owned = current ?: return AiEditResult(
            AiEditStatus.NEEDS_CLARIFICATION,
            message = "attribute_no_owned_animation"
        )
        // A revision must target the same attribute id as the animation this session still owns.
        if (!hasOwnedAnimation() || owned.binding.id != binding.id) {
            return AiEditResult(
                AiEditStatus.NEEDS_CLARIFICATION,
                message = "attribute_no_owned_animation"
            )
        }
        if (intent.value == null && intent.fromValue == null && intent.atMs == null && intent.durationMs == null && intent.easing == null) {
            return AiEditResult(
                AiEditStatus.NEEDS_CLARIFICATION,
                message = "attribute_invalid_parameters"
            )
        }
        // copy keeps the owned operation, so REVISE becomes ANIMATE. For example, an owned value
        // of 1 with durationMs 500, revised with durationMs 750, gives value 1 and durationMs 750.
        val merged = owned.intent.copy(
            value = intent.value ?: owned.intent.value,
            fromValue = intent.fromValue ?: owned.intent.fromValue,
            atMs = intent.atMs ?: owned.intent.atMs,
            durationMs = intent.durationMs ?: owned.intent.durationMs,
            easing = intent.easing ?: owned.intent.easing
        )
        // revision=true lets buildChange replace the existing animation that this session owns.
        return executeIntent(command, binding, merged, playhead, true)
    }

    fun adjust(command: AiEditCommand, adjustment: MotionAdjustment, playhead: Double): AiEditResult {
        val step = current ?: return AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, message = "attribute_no_owned_animation")
        if (!hasOwnedAnimation()) return AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, message = "attribute_no_owned_animation")
        val intent = when (adjustment) {
            // durationMs is non-null here because owned ANIMATE steps store the snapped length.
            // For example, 500 becomes 750 for SLOWER and about 333.3 for FASTER.
            MotionAdjustment.SLOWER -> AiAttributeIntent(step.binding.id, AiAttributeOperation.REVISE, durationMs = step.intent.durationMs!! * 1.5)
            MotionAdjustment.FASTER -> AiAttributeIntent(step.binding.id, AiAttributeOperation.REVISE, durationMs = step.intent.durationMs!! / 1.5)
            MotionAdjustment.EASE_OUT -> AiAttributeIntent(step.binding.id, AiAttributeOperation.REVISE, easing = MotionEasing.DECELERATE)
            else -> return AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, message = "attribute_explicit_value_required")
        }
        return applyIntent(command, step.binding, intent, playhead)
    }

    fun hasOwnedAnimation(): Boolean {
        val step = current ?: return false
        // Ownership also requires the attribute to be unchanged since this step's perform,
        // compared by cacheKey.
        return canUndo() && step.intent.operation == AiAttributeOperation.ANIMATE && step.binding.alive() && step.binding.cacheKey() == step.snapshot?.cacheKey()
    }

    fun currentBinding(): AnimatedAttribute? = current?.binding

    fun currentRange(): Pair<Double, Double>? = current?.range

    fun isStopped(): Boolean = stopped

    private fun tokenMatches(value: String): Boolean = active() && value == token()

    // Rejects the motion request with the given reason code.
    private fun ensure(ok: Boolean, code: String) {
        if (!ok) {
            throw MotionRejected(code)
        }
    }

    /**
     * stopped takes priority over any history result, and results other than APPLIED, GROUP_ACTIVE
     * or null map to CONFLICT.
     */
    private fun toResult(result: MyUndoManager.HistoryResult?): AiEditResult = AiEditResult(
        when {
            stopped -> AiEditStatus.SESSION_STOPPED
            result == MyUndoManager.HistoryResult.APPLIED -> AiEditStatus.APPLIED
            result == MyUndoManager.HistoryResult.GROUP_ACTIVE -> AiEditStatus.GROUP_ACTIVE
            result == null -> AiEditStatus.NEEDS_CLARIFICATION
            else -> AiEditStatus.CONFLICT
        }
    )

    private fun executeIntent(
        command: AiEditCommand,
        binding: AnimatedAttribute,
        intent: AiAttributeIntent,
        playhead: Double,
        revision: Boolean
    ): AiEditResult {
        checkThread()
        dispatcher.findCached(command)?.let { return it }
        // Taken before execution, so the executor's check and the action's undo both compare
        // against the state this intent was built from.
        val before = binding.snapshot()
        return dispatcher.execute(
            command,
            { isBindingCurrent(binding, before) },
            { buildChange(binding, intent, playhead, revision, before) },
            { summarize(binding, intent) }
        )
    }

    /**
     * Each check throws MotionRejected with a reason code, so nothing is changed unless every rule
     * passes.
     */
    private fun buildChange(binding: AnimatedAttribute, intent: AiAttributeIntent, playhead: Double, revision: Boolean, before: AnimatedAttribute.Snapshot): UserAction {
        binding.validateTarget()
        ensure(binding.id == intent.attributeId, "unknown_attribute")
        val layer = binding.layer
        val animatable = binding.animatableValue
        val static = binding.staticAccess
        // Static or non-animatable attributes accept only SET or STATIC, with no time, duration or
        // start value.
        if (static != null || !binding.supportsAnimation) {
            ensure(
                intent.operation in listOf(AiAttributeOperation.SET, AiAttributeOperation.STATIC) && intent.atMs == null && intent.durationMs == null && intent.fromValue == null,
                "attribute_static_only"
            )
        }
        val duration = layer.getComposition().getFrameDuration()
        ensure(abs(duration).isFinite() && duration > 0.0, "attribute_invalid_time")
        // The playhead is clamped to the range from inPoint to endTime minus one step. With
        // inPoint 0, endTime 1000 and step 40, a playhead of 2000 gives 960.
        val rawStart = if (static != null) layer.getInPoint() else intent.atMs ?: playhead.coerceIn(layer.getInPoint(), (layer.getEndTime() - duration).coerceAtLeast(layer.getInPoint()))
        // Times are snapped to whole multiples of the layer's time step.
        val startTime = Math.round(rawStart / duration) * duration
        // For example, rawStart 105 with step 40 rounds 2.625 to 3, giving 120. The .001 absorbs
        // floating error at the last valid step.
        ensure(static != null || (abs(rawStart).isFinite() && startTime >= layer.getInPoint() && startTime <= layer.getEndTime() - duration + .001), "attribute_invalid_time")
        val animate = intent.operation == AiAttributeOperation.ANIMATE
        ensure(animate || (intent.durationMs == null && intent.fromValue == null), "attribute_invalid_parameters")
        // With start 120, durationMs 500 and step 40, 620/40 = 15.5 rounds to 16, so the end is
        // 640.
        val endTime = if (animate) {
            val rawEnd = startTime + (intent.durationMs ?: throw MotionRejected("attribute_duration_required"))
            Math.round(rawEnd / duration) * duration
        } else startTime
        // An animation must span at least one step and must end by the layer's end time.
        ensure(abs(endTime).isFinite() && (!animate || endTime - startTime >= duration && endTime <= layer.getEndTime() + .001), "attribute_invalid_time")
        if (animate) {
            // An already animated attribute may only be replaced when revising the animation this
            // session owns.
            ensure(!binding.isAnimated || (revision && hasOwnedAnimation() && current?.binding?.id == binding.id), "attribute_has_existing_animation")
        }
        if (intent.operation == AiAttributeOperation.REMOVE_KEYFRAME) {
            // The snapped time must hold a keyframe, and more than one keyframe must exist.
            ensure(intent.value == null && intent.atMs != null && animatable?.findKeyframeAt(startTime) != null && animatable.keyframeCount() > 1, "attribute_key_not_removable")
        }
        val oldValue = binding.valueAt(startTime)
        val newValue = if (intent.operation == AiAttributeOperation.REMOVE_KEYFRAME) null else binding.codec.write(intent.value ?: throw MotionRejected("attribute_value_required"), oldValue)
        // When no start value is given, the current value is read and re-encoded through the
        // codec.
        val fromValue = if (animate) intent.fromValue?.let { binding.codec.write(it, oldValue) } ?: binding.codec.write(binding.codec.read(oldValue), oldValue) else null
        val interpolator = when (intent.easing ?: MotionEasing.LINEAR) {
            MotionEasing.LINEAR -> Interpolators.LINEAR
            MotionEasing.ACCELERATE -> Interpolators.ACCELERATE
            MotionEasing.DECELERATE -> Interpolators.DECELERATE
            // Cubic curve with control points (0.42, 0) and (0.58, 1), which eases in and out.
            MotionEasing.SMOOTH -> InterpolatorItem.fromPath(PointF(0.42f, 0f), PointF(0.58f, 1f))
        }
        val range = if (animate) startTime to endTime else layer.getInPoint() to layer.getEndTime()
        // The stored intent holds the resolved start value, snapped start and snapped length, so
        // later revisions merge onto the values actually applied.
        val step = EditStep(binding, range, intent.copy(fromValue = if (animate) intent.fromValue ?: binding.codec.read(oldValue) else null, atMs = startTime, durationMs = if (animate) endTime - startTime else null), current)
        val action = object : UserAction() {
            private var savedSnapshot: AnimatedAttribute.Snapshot? = null

            // Runs the change; on failure restores the expected state, stopping the session if that fails too.
            fun guardedChange(expected: AnimatedAttribute.Snapshot, block: () -> Unit) {
                // Refuses to run if the attribute no longer matches the expected snapshot.
                check(isBindingCurrent(binding, expected)) { "attribute_changed" }
                try {
                    block()
                } catch (error: Exception) {
                    // The original error is rethrown after a successful restore. A failed restore
                    // stops the session and throws AiRollbackFailed instead.
                    try {
                        binding.restore(expected)
                        check(isBindingCurrent(binding, expected)) { "attribute_restore_failed" }
                    } catch (rollbackError: Exception) {
                        stop()
                        throw AiRollbackFailed(rollbackError)
                    }
                    throw error
                }
            }

            fun addKeyframeAt(value: Any, time: Double) {
                // The interpolator is also set on the keyframe found at that time, so an existing
                // keyframe there gets the chosen easing.
                layer.putKeyframe(animatable!!, value, time, interpolator, binding.keyframeCreator, 1)
                animatable.findKeyframeAt(time)?.interpolator = interpolator
            }

            fun applyChange() {
                // On redo, the state captured after the first perform is restored instead of
                // recomputing the change.
                savedSnapshot?.let {
                    binding.restore(it)
                    return
                }
                synchronized(animatable ?: binding) {
                    if (binding.staticAccess != null) {
                        binding.staticAccess.write(newValue!!)
                    } else when (intent.operation) {
                        AiAttributeOperation.SET -> {
                            if (binding.isAnimated) addKeyframeAt(newValue!!, startTime)
                            else layer.setValueAt(animatable, newValue, binding.keyframeCreator, startTime, 1)
                        }
                        AiAttributeOperation.STATIC -> {
                            binding.setAnimated(false, startTime)
                            layer.setValueAt(animatable, newValue, binding.keyframeCreator, startTime, 1)
                        }
                        AiAttributeOperation.ANIMATE -> {
                            binding.setAnimated(true, startTime)
                            // ANIMATE replaces every keyframe with exactly two, at the start and
                            // end times.
                            animatable!!.removeAllKeyframes()
                            addKeyframeAt(fromValue!!, startTime)
                            addKeyframeAt(newValue!!, endTime)
                        }
                        AiAttributeOperation.REMOVE_KEYFRAME -> animatable!!.removeKeyframesAt(startTime)
                        AiAttributeOperation.KEYFRAME -> {
                            if (!binding.isAnimated) binding.setAnimated(true, startTime)
                            addKeyframeAt(newValue!!, startTime)
                        }
                        // Unreachable through applyIntent, which swaps REVISE for the owned step's
                        // operation.
                        AiAttributeOperation.REVISE -> error("revision_must_be_normalized")
                    }
                    binding.markModified()
                }
                savedSnapshot = binding.snapshot()
            }

            fun restoreChange() {
                binding.restore(before)
                check(isBindingCurrent(binding, before))
            }

            override fun perform() {
                guardedChange(before) { applyChange() }
                step.snapshot = savedSnapshot
                current = step
                // A redo of the newest undone action pops it, while any other perform invalidates
                // the whole redo list.
                if (pending.lastOrNull() === this) pending.removeLast() else pending.clear()
                syncHistory()
            }

            override fun undo() {
                // Undo requires the attribute to still be in the state left by perform.
                guardedChange(checkNotNull(savedSnapshot)) { restoreChange() }
                current = step.previous
                // Makes this action the next redo target.
                pending.addLast(this)
            }
        }
        step.action = action
        return action
    }

    private fun restoreState(savedCurrent: EditStep?, savedPending: List<UserAction>) {
        current = savedCurrent
        pending.clear()
        pending.addAll(savedPending)
    }

    private fun isBindingCurrent(binding: AnimatedAttribute, snapshot: AnimatedAttribute.Snapshot): Boolean = binding.alive() && binding.cacheKey() == snapshot.cacheKey()

    private fun syncHistory() {
        // Hands the step chain to UndoChainTrimmer with accessors for each step's action and
        // predecessor. The callback detaches a step by nulling its previous.
        UndoChainTrimmer.trimUnusedChain(current, history, { it.action }, { it.previous }) {
            it.previous = null
        }
    }

    private fun summarize(binding: AnimatedAttribute, intent: AiAttributeIntent): AiEditResult = AiEditResult(
        AiEditStatus.APPLIED,
        detail = buildString {
            append(binding.name).append(" → ")
            append(
                intent.value?.let {
                    // For paths, each contour counts as one node plus its segments.
                    if (binding.codec.type == "PATH") {
                        val contours = it.asJsonObject.getAsJsonArray("contours")
                        val points = contours.sumOf { contour -> 1 + contour.asJsonObject.getAsJsonArray("segments").size() }
                        "${contours.size()} 条轮廓 · $points 个节点"
                    } else it.toString().take(120)
                } ?: "删除关键帧"
            )
            // For example, durationMs 640 is appended as " · 0.64秒".
            intent.durationMs?.let { append(" · %.2f秒".format(Locale.ROOT, it / 1_000.0)) }
        }
    )
}

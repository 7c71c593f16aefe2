/*
 * Plans AI-requested TRIM or SHIFT edits to one root layer's raw start, end and base times and
 * applies them as undoable actions in MyUndoManager. It keeps its own chain of applied steps for
 * undo and redo. execute captures a Snapshot of the layer and hands AiEditExecutor two things: a
 * predicate that compares the live fingerprint with that snapshot, and a factory that validates
 * the intent in planEdit and builds a TimelineEditAction. Each action runs perform and undo
 * through guardedChange, which rejects the change if the fingerprint moved and restores the
 * expected snapshot when the change throws. current points at the newest applied step, while
 * actionStack holds undone actions with the next redo last.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.persist.LayerState
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.MyUndoManager
import layout.ae.ai.motion.MotionRejected
import layout.ae.effects.MeshTextureState
import kotlin.math.absoluteValue

/**
 * activeCheck and tokenProvider together decide whether a token is live. checkThread runs first in
 * execute, undo and redo, and is also handed to the executor.
 */
internal class AiTimelineEditor(
    val history: MyUndoManager,
    private val tokenProvider: () -> String,
    private val activeCheck: () -> Boolean,
    private val checkThread: () -> Unit
) {
    /**
     * Holds the raw times exactly as stored in LayerState, so a null end or base stays null
     * instead of being defaulted. applyTo writes all three and marks the state modified.
     */
    private data class RawTime(val start: Double, val end: Double?, val base: Double?) {
        fun applyTo(state: LayerState) {
            state.fStartTime = start
            state.fEndTime = end
            state.fBaseTime = base
            state.setModified(true)
        }

        companion object {
            fun fromState(state: LayerState): RawTime = RawTime(state.fStartTime, state.fEndTime, state.fBaseTime)
        }
    }

    /**
     * Holds everything needed to put a layer back: its raw times, the composition timing state, a
     * copy of the flags and the fingerprint that later guards must match.
     */
    private data class Snapshot(
        val time: RawTime,
        val compositionTime: CompositionTime,
        val flags: List<Double>?,
        val fingerprint: String
    )

    /**
     * A node in a linked chain of applied edits. previous is the step that was current when this
     * one was built, and the callback given to UndoChainTrimmer in syncHistory sets it to null.
     */
    private class AiTimelineStep(
        val layer: Layer,
        val range: Pair<Double, Double>,
        val operation: AiTimelineOperation,
        var previous: AiTimelineStep?
    ) {
        /**
         * Set right after the action is built, because the action and the step refer to each
         * other.
         */
        var action: UserAction? = null
    }

    /**
     * Target times in the same units as LayerState. offset is null for TRIM and is the snapped
     * delta for SHIFT, and that choice decides how perform applies the plan.
     */
    private data class Plan(val start: Double, val end: Double, val base: Double, val offset: Double?)

    private inner class TimelineEditAction(
        private val layer: Layer,
        private val scope: CompositionModel,
        private val before: Snapshot,
        private val step: AiTimelineStep,
        private val plan: Plan
    ) : UserAction() {
        /**
         * Stays null until the first successful perform. After that, a redo restores this exact
         * snapshot instead of recomputing the edit, and undo requires it to be set.
         */
        var appliedSnapshot: Snapshot? = null

        /**
         * Refuses to run if the layer left scope or any part of the fingerprint differs from
         * expected, so an undo or redo never overwrites changes made elsewhere. If change throws,
         * expected is restored and the original error is rethrown. If that restore also fails, the
         * session is stopped and AiRollbackFailed wraps the restore error.
         */
        private fun guardedChange(expected: Snapshot, change: () -> Unit) {
            if (!isInScope(layer, scope) || fingerprint(
                    layer,
                    scope
                ) != expected.fingerprint
            ) throw IllegalStateException(
                "timeline_changed"
            )
            try {
                change()
            } catch (error: Exception) {
                try {
                    applySnapshot(layer, scope, expected)
                } catch (rollbackError: Exception) {
                    stop()
                    throw AiRollbackFailed(rollbackError)
                }
                throw error
            }
        }

        override fun perform() {
            // The first perform and every redo both start from the pre-edit state, so they are
            // guarded by before.
            guardedChange(before) {
                appliedSnapshot?.let { snapshot ->
                    applySnapshot(layer, scope, snapshot)
                } ?: run {
                    // Base is written first, defaulting to start when unset, which is the same
                    // default planEdit used for plan.base. The final check compares against that
                    // value.
                    layer.getLayerState().setfBaseTime(before.time.base ?: before.time.start)
                    when {
                        plan.offset == null -> {
                            // Only an edge that actually changes is set. A TRIM of startMs alone
                            // therefore never calls setOutPoint.
                            if (layer.getLayerState().fStartTime != plan.start) layer.setInPoint(plan.start)
                            if (layer.getLayerState().fEndTime != plan.end) layer.setOutPoint(plan.end)
                        }

                        else -> layer.shiftTime(plan.offset)
                    }
                    // Applying via setInPoint/setOutPoint or shiftTime may adjust times on its own, so the result is
                    // checked against the plan; a mismatch throws inside guardedChange, which
                    // rolls back to the before snapshot.
                    if (layer.getLayerState().fStartTime != plan.start || layer.getLayerState().fEndTime != plan.end || layer.getLayerState().fBaseTime != plan.base) throw IllegalStateException(
                        "timeline_apply_verification_failed"
                    )
                    // This snapshot is what later redos restore and what undo guards against.
                    appliedSnapshot = captureSnapshot(layer, scope)
                }
            }
            // Once performed, this action is the newest applied step. If it was the top of
            // actionStack (a redo), only it is popped; otherwise a new edit has replaced the redo
            // branch and every pending redo is dropped.
            current = step
            if (actionStack.lastOrNull() === this) actionStack.removeLast() else actionStack.clear()
            syncHistory()
        }

        override fun undo() {
            guardedChange(checkNotNull(appliedSnapshot)) {
                applySnapshot(layer, scope, before)
            }
            // Undo steps current back by one and pushes this action, so redo() finds it as the
            // last element.
            current = step.previous
            actionStack.addLast(this)
        }
    }

    /**
     * The token check passed to the executor also requires activeCheck, so a matching token is
     * rejected once the context is inactive.
     */
    private val guard = AiEditExecutor(history, { isActiveToken(it) }, checkThread)
    /**
     * Holds undone actions waiting for redo, newest last. A fresh perform and stop both empty it.
     */
    private val actionStack = ArrayDeque<UserAction>()
    /**
     * The newest applied step, or null when none of this editor's edits is applied.
     */
    private var current: AiTimelineStep? = null
    private var stopped = false
    val currentLayer: Layer? get() = current?.layer
    val currentOperation: AiTimelineOperation? get() = current?.operation
    val currentRange: Pair<Double, Double>? get() = current?.range
    val isStopped: Boolean get() = stopped

    private fun isActiveToken(token: String): Boolean = activeCheck() && token == tokenProvider()

    /**
     * True only when the current step's action is the latest applied entry in history, so any
     * other action recorded on top disables undo here.
     */
    fun canUndo(): Boolean {
        val step = current ?: return false
        val id = step.action ?: return false
        return history.isLatestAppliedAction(id)
    }

    /**
     * True only when the last undone action is also history's top redo entry.
     */
    fun canRedo(): Boolean {
        val action = actionStack.lastOrNull() ?: return false
        return history.isRedoTopAction(action)
    }

    fun syncHistory() = UndoChainTrimmer.trimUnusedChain(
        current,
        history,
        AiTimelineStep::action,
        AiTimelineStep::previous
    ) { it.previous = null }

    // Returns a callback that puts the current step and redo stack back as they are now.
    fun saveState(): () -> Unit {
        val saved = current
        // toList copies the deque's contents, so later pushes and pops do not change what gets
        // restored.
        val savedActions = actionStack.toList()
        return {
            current = saved
            actionStack.clear()
            actionStack.addAll(savedActions)
        }
    }

    /**
     * stopped is never reset, so from now on undo, redo and toEditResult report SESSION_STOPPED.
     */
    fun stop() {
        stopped = true
        guard.stopSession()
        current = null
        actionStack.clear()
    }

    /**
     * The checks run in order: thread, stopped session, inactive context, then whether a step
     * exists. history.tryUndoTop receives the current step's action, and toEditResult maps its
     * outcome.
     */
    fun undo(): AiEditResult {
        checkThread()
        if (stopped) return AiEditResult(AiEditStatus.SESSION_STOPPED)
        if (!activeCheck()) return AiEditResult(AiEditStatus.STALE_CONTEXT)
        val id = current?.action ?: return AiEditResult(
            AiEditStatus.NEEDS_CLARIFICATION,
            "nothing_to_undo"
        )
        return history.tryUndoTop(id).toEditResult()
    }

    /**
     * Mirrors undo, but takes the last element of actionStack as the action to redo.
     */
    fun redo(): AiEditResult {
        checkThread()
        if (stopped) return AiEditResult(AiEditStatus.SESSION_STOPPED)
        if (!activeCheck()) return AiEditResult(AiEditStatus.STALE_CONTEXT)
        val id = actionStack.lastOrNull() ?: return AiEditResult(
            AiEditStatus.NEEDS_CLARIFICATION,
            "nothing_to_redo"
        )
        return history.tryRedoTop(id).toEditResult()
    }

    /**
     * A cached result for the same command is returned without planning again. Otherwise one
     * before snapshot is reused: the executor's predicate compares the live fingerprint with it,
     * and the factory plans from it, so a change between capture and apply is noticed.
     */
    fun execute(command: AiEditCommand, layer: Layer, intent: AiTimelineIntent): AiEditResult {
        checkThread()
        guard.findCached(command)?.let { result ->
            return result.normalizeResult()
        }
        // The !! throws NullPointerException when the composition has no root model.
        val scope = layer.composition.getRootModel()!!
        val before = captureSnapshot(layer, scope)
        return guard.execute(command, { isInScope(layer, scope) && fingerprint(layer, scope) == before.fingerprint }, {
            val plan = planEdit(layer, scope, intent, before)
            // Links the new step to whatever step is current when the factory runs.
            val step = AiTimelineStep(layer, plan.start to plan.end, intent.operation, current)
            TimelineEditAction(
                layer,
                scope,
                before,
                step,
                plan
            ).also { step.action = it }
        }).normalizeResult()
    }

    /**
     * A NEEDS_CLARIFICATION result with message timeline_no_change is reported as NO_CHANGE. That
     * message is the one planEdit uses when neither edge moves.
     */
    private fun AiEditResult.normalizeResult(): AiEditResult =
        if (status == AiEditStatus.NEEDS_CLARIFICATION && message == "timeline_no_change")
            copy(status = AiEditStatus.NO_CHANGE)
        else this

    /**
     * stopped is checked first, so an undo or redo that stopped the session, for example through a
     * failed rollback, reports SESSION_STOPPED whatever history returned. Any outcome other than
     * APPLIED or GROUP_ACTIVE becomes CONFLICT.
     */
    private fun MyUndoManager.HistoryResult.toEditResult() = AiEditResult(
        when {
            stopped -> AiEditStatus.SESSION_STOPPED
            this == MyUndoManager.HistoryResult.APPLIED -> AiEditStatus.APPLIED
            this == MyUndoManager.HistoryResult.GROUP_ACTIVE -> AiEditStatus.GROUP_ACTIVE
            else -> AiEditStatus.CONFLICT
        }
    )

    /**
     * Shadows Kotlin's require inside this class, so a failed check throws MotionRejected carrying
     * the message.
     */
    private fun require(condition: Boolean, message: String) {
        if (!condition) throw MotionRejected(message)
    }

    // Rounds value to the nearest multiple of step.
    private fun snapToStep(step: Double, value: Double): Double = Math.round(value / step) * step

    /**
     * Requires an open composition that is active for scope, a layer whose container parent is
     * scope, and this exact layer instance, compared by identity, in scope's layer list.
     */
    private fun isInScope(layer: Layer, scope: CompositionModel): Boolean {
        val composition = layer.composition
        return composition.isOpen() && composition.isActiveOrContainer(scope) && layer.getContainerParent() === scope && scope.getLayerList().any { it === layer }
    }

    private fun planEdit(
        layer: Layer,
        scope: CompositionModel,
        intent: AiTimelineIntent,
        before: Snapshot
    ): Plan {
        // Each require throws before any state is touched. The checks cover layer eligibility
        // first, then the intent's parameters, then the final range.
        val composition = layer.composition
        require(
            isInScope(layer, scope) && layer.getAdjustParent() == null && layer.getOwnerLayer() == null && !layer.getLayerState().asSubLayer,
            "timeline_root_layer_required"
        )
        // Also rejects a layer that any layer in scope names as its adjust parent or owner.
        require(scope.getLayerList().none { it.getAdjustParent() === layer || it.getOwnerLayer() === layer }, "timeline_child_layers_not_supported")
        require(
            layer.getLayerType() in setOf(
                Layer.LayerType.Image,
                Layer.LayerType.Text,
                Layer.LayerType.Shape,
                Layer.LayerType.Solid,
                Layer.LayerType.Null,
                Layer.LayerType.Particle,
                Layer.LayerType.Pure3D
            ), "timeline_group_layer_not_supported"
        )
        require(
            layer.canMove() && (intent.operation != AiTimelineOperation.TRIM || layer.canTrim()),
            "timeline_time_not_editable"
        )
        require(
            !layer.hasTimeEffects() && !scope.hasTimeEffects() && !layer.isReversed() && !scope.isReversed() && layer.getSpeed() == 1f && scope.getSpeed() == 1f,
            "timeline_time_mapping_not_supported"
        )
        // A null targetId accepts any layer. Otherwise it must name this layer in the form
        // layer:<id>.
        require(
            intent.targetId == null || intent.targetId == "layer:${layer.getLayerId()}",
            "timeline_target_changed"
        )
        // A layer with no end time cannot be planned, and the !! on the next line relies on this
        // check.
        require(before.time.end != null, "timeline_explicit_range_required")
        val start = before.time.start
        val end = before.time.end!!
        val base = before.time.base ?: start
        val step = composition.getFrameDuration()
        val projectEnd = scope.getContentDuration()
        // The absoluteValue <= MAX_VALUE tests reject NaN and both infinities, because NaN fails
        // every comparison and infinity exceeds MAX_VALUE.
        require(
            step.absoluteValue <= Double.MAX_VALUE && step > 0.0 && start.absoluteValue <= Double.MAX_VALUE && end.absoluteValue <= Double.MAX_VALUE && base.absoluteValue <= Double.MAX_VALUE && end > start && projectEnd.absoluteValue <= Double.MAX_VALUE && projectEnd > 0.0,
            "timeline_invalid_range"
        )

        val plan = when (intent.operation) {
            AiTimelineOperation.TRIM -> {
                // TRIM takes no offset and at least one edge. Each given edge may only move
                // inward, and the start may not go below 0.
                require(
                    intent.offsetMs == null && (intent.startMs != null || intent.endMs != null),
                    "timeline_invalid_parameters"
                )
                val newStart = intent.startMs ?: start
                val newEnd = intent.endMs ?: end
                require(
                    newStart.absoluteValue <= Double.MAX_VALUE && newEnd.absoluteValue <= Double.MAX_VALUE && newStart >= start && newEnd <= end && newStart >= 0.0 && newEnd > newStart,
                    "timeline_trim_must_stay_inside_range"
                )
                // Only supplied edges are snapped, so an untouched edge keeps its exact value even
                // off the frame grid. With step 40 and startMs 103, the start becomes round(2.575)
                // * 40 = 120.
                Plan(
                    if (intent.startMs == null) start else snapToStep(step, newStart),
                    if (intent.endMs == null) end else snapToStep(step, newEnd),
                    base,
                    null
                )
            }

            AiTimelineOperation.SHIFT -> {
                val offset = intent.offsetMs
                require(
                    intent.startMs == null && intent.endMs == null && offset != null && offset.absoluteValue <= Double.MAX_VALUE,
                    "timeline_invalid_parameters"
                )
                // A SHIFT moves the layer with shiftTime, which is only allowed when getFilters is empty and
                // every mesh texture is plain, as checked by hasOnlyPlainMeshTextures.
                require(
                    layer.getFilters().isEmpty() && hasOnlyPlainMeshTextures(layer),
                    "timeline_nested_effects_not_supported"
                )
                // The offset is snapped to whole frames and added equally to start, end and base.
                // With step 40 and offsetMs 55, delta is round(1.375) * 40 = 40.
                val delta = snapToStep(step, intent.offsetMs!!)
                Plan(start + delta, end + delta, base + delta, delta)
            }
        }

        // The bounds allow 1e-6 of slack for snapping. The plan must start at or after 0, last at
        // least one frame, and end by the scope's content duration.
        require(
            plan.start.absoluteValue <= Double.MAX_VALUE && plan.end.absoluteValue <= Double.MAX_VALUE && plan.base.absoluteValue <= Double.MAX_VALUE && plan.start >= 0.0 && plan.end - plan.start >= step - 1e-6 && plan.end <= projectEnd + 1e-6,
            "timeline_outside_project"
        )
        // Snapping can push a trimmed edge outward. With start 121, step 40 and startMs 125, the
        // start snaps to 120, which is before the original start, so the trim is rejected here.
        if (intent.operation == AiTimelineOperation.TRIM) require(
            plan.start >= start - 1e-6 && plan.end <= end + 1e-6,
            "timeline_trim_must_stay_inside_range"
        )
        // Fails when snapping leaves both edges where they were, for example with step 40, start
        // 80 and startMs 90.
        require(plan.start != start || plan.end != end, "timeline_no_change")
        return plan
    }

    /**
     * The flags are copied into a new list, so later changes to the state's list do not alter the
     * snapshot.
     */
    private fun captureSnapshot(layer: Layer, scope: CompositionModel) = Snapshot(
        RawTime.fromState(layer.getLayerState()),
        with(CompositionTime) { scope.snapshotOf() },
        layer.getLayerState().fFlags?.toList(),
        fingerprint(layer, scope)
    )

    /**
     * Hands the state a fresh mutable copy of the flags, so the snapshot's own list is never
     * shared with it.
     */
    private fun restoreLayerTime(snapshot: Snapshot, layer: Layer) {
        snapshot.time.applyTo(layer.getLayerState())
        layer.getLayerState().fFlags = snapshot.flags?.toMutableList()
        snapshot.compositionTime.restoreAll()
    }

    /**
     * Restores the snapshot, then runs the layer's timing refresh and its listeners. It throws
     * IllegalStateException if either the raw fields or the full fingerprint differ afterwards,
     * which guardedChange treats as a failed change.
     */
    private fun applySnapshot(layer: Layer, scope: CompositionModel, snapshot: Snapshot) {
        restoreLayerTime(snapshot, layer)
        layer.clearKeyframeTimes()
        layer.refreshTiming()
        layer.getTimeListeners().dispatch("ai-timeline-restore-${layer.getLayerId()}") { it.d(layer) }
        layer.notifyLayerChanged()
        layer.markChanged(true)
        // Restoring raw time a second and third time is needed because each refresh above (clearKeyframeTimes, refreshTiming,
        // notifyLayerChanged, markChanged, b1) may rewrite the layer or composition timing; only the final raw values are
        // checked below.
        restoreLayerTime(snapshot, layer)
        snapshot.compositionTime.applyAll()
        layer.composition.notifyTimingChanged(scope)
        restoreLayerTime(snapshot, layer)
        snapshot.compositionTime.applyAll()
        // Raw fields are compared first, then the whole fingerprint, which also covers transforms,
        // the layer list and mesh textures.
        check(
            RawTime.fromState(layer.getLayerState()) == snapshot.time && layer.getLayerState().fFlags == snapshot.flags && snapshot.compositionTime.isUnchanged
        ) { "timeline_raw_restore_verification_failed" }
        check(fingerprint(layer, scope) == snapshot.fingerprint) { "timeline_restore_verification_failed" }
    }

    /**
     * Joins, with "|" between them: the encoded layer state, the scope's timing key, the
     * normalized JSON of the translate, scale, rotation and opacity states, the identity links of
     * every layer in scope, the frame rate and the mesh texture descriptors. A change in any part
     * changes the string.
     */
    private fun fingerprint(layer: Layer, scope: CompositionModel): String {
        val composition = layer.composition
        return encodeState(layer.getLayerState()) + "|" + CompositionTime.keyOf(
            scope
        ) + "|" + LayerJsonSerializer.normalizeJsonString(
            LayerJsonSerializer.toJson2(
                listOf(
                    layer.f.getTranslate().state,
                    layer.f.getScale().state,
                    layer.f.getRotation().state,
                    layer.f.getOpacity().state
                )
            )
        ) + "|" + scope.getLayerList().joinToString(",") { describeLayer(it) } + "|" + composition.getFrameRate() + "|" + meshTextureFingerprint(
            layer
        )
    }

    /**
     * Null and empty flags both encode as an empty array, and an unset base is written as start.
     * States that differ only in those defaults therefore give the same string.
     */
    private fun encodeState(state: LayerState): String {
        val json = JsonParser.parseString(LayerJsonSerializer.toJson2(state)).asJsonObject
        // Excluded from the state fingerprint.
        json.remove("id2clstype")
        if (state.fFlags.isNullOrEmpty()) json.add("fFlags", JsonArray())
        json.addProperty("fBaseTime", state.fBaseTime ?: state.fStartTime)
        return LayerJsonSerializer.normalizeJsonString(json.toString())
    }

    private fun meshTextureFingerprint(layer: Layer): String {
        val states = layer.getLayerState().meshTextureStates.orEmpty()
        return states.joinToString("|") { describeTexture(it) }
    }

    /**
     * Identity hashes record which objects form the scope's layer list and their getAdjustParent/getOwnerLayer links, so
     * reordering or relinking changes the fingerprint even when serialized values match.
     */
    private fun describeLayer(value: Layer) =
        "${System.identityHashCode(value)}:${System.identityHashCode(value.getAdjustParent())}:${System.identityHashCode(value.getOwnerLayer())}"

    /**
     * The identity hash of the linked layerState lets a swapped but equal state object change the
     * fingerprint.
     */
    private fun describeTexture(value: MeshTextureState) =
        "${value.id}:${value.drawType}:${value.layerStateId}:${System.identityHashCode(value.layerState)}"

    /**
     * Ids and textures must agree in count and as sets. Every texture must have drawType 0, 2 or
     * 3, a layerStateId of 0 or less, and no linked layerState. A layer with no textures and no
     * ids passes.
     */
    private fun hasOnlyPlainMeshTextures(layer: Layer): Boolean {
        val textures = layer.getLayerState().meshTextureStates.orEmpty()
        val ids = layer.getLayerState().meshTextureIds.orEmpty()
        if (ids.size != textures.size || ids.toSet() != textures.map(MeshTextureState::id)
                .toSet()
        ) return false
        return textures.all {
            val layerId = it.layerStateId
            it.drawType in listOf(0, 2, 3) && layerId <= 0L && it.layerState == null
        }
    }
}

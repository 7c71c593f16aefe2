/*
 * Checks an AI request to add, update or remove an image-layer transition in one composition
 * scope, and turns it into a pending operation that can be applied and rolled back later. plan
 * validates the intent, resolves the target layer, destination, effect and duration, and asks
 * TransitionPlanner for a before/after timeline. PlannedChange records a serialized fingerprint of
 * the scope when it is created. Its apply refuses to run if that fingerprint has changed, then
 * commits and verifies the plan. The action property must be read before apply so that its
 * rollback holds the pre-change values.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.CompositionModeState
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.CompositionModel

import java.util.IdentityHashMap

import layout.ae.ai.motion.MotionRejected
import layout.ae.transitions.ImageLayerTransitions
import layout.ae.transitions.TransitionPlanner

import app.util2.ObjectSerializer

/**
 * gate wraps every mutation, and changed is called after each commit or rollback. Only layers
 * directly owned by scope can be targeted.
 */
internal class AiTransitionPlanner(
    private val composition: LottieComposition,
    private val catalog: AiTransitionCatalog,
    private val gate: (() -> Unit) -> Unit,
    private val changed: () -> Unit,
    private val scope: CompositionModel
) {

    /**
     * This is checked both while planning and again inside apply, so a closed composition or an
     * inactive scope rejects either step.
     */
    private fun isApplicable(): Boolean =
        composition.isOpen() && composition.isActiveOrContainer(scope)

    fun plan(intent: AiTransitionIntent): AiPendingOperation {
        if (!isApplicable()) reject("transition_target_removed")
        val duration = intent.durationMs
        // duration is optional, but when given it must be finite and in (0, 86400000] ms: 0.0, NaN
        // and 9e7 reject, and 500.0 passes.
        if (duration != null && (
                duration.isNaN() || duration.isInfinite() || duration <= 0.0 ||
                    // upper bound: one day in milliseconds
                    duration > 8.64E7
                )
        ) {
            reject("transition_invalid_duration")
        }
        // REMOVE takes only the target, and UPDATE must change at least one of destination, effect
        // or duration.
        if (intent.operation == AiTransitionOperation.REMOVE &&
            (intent.nextTargetId != null || intent.catalogId != null || intent.durationMs != null)
        ) {
            reject("transition_invalid_parameters")
        }
        if (intent.operation == AiTransitionOperation.UPDATE &&
            intent.nextTargetId == null && intent.catalogId == null && intent.durationMs == null
        ) {
            reject("transition_invalid_parameters")
        }
        val layer = findLayer(intent.targetId)
        val before = ImageLayerTransitions.snapshotTimeline(scope)
        // current is the transition already on the target, or null. It decides which operations
        // are allowed below.
        val current = before.getImage(layer.getLayerId()).transition
        val plan = when (intent.operation) {
            AiTransitionOperation.REMOVE -> {
                if (current == null) reject("transition_missing")
                TransitionPlanner.removeTransition(before, layer.getLayerId())
            }
            AiTransitionOperation.ADD, AiTransitionOperation.UPDATE -> {
                if (!scope.allLayersVisible()) {
                    reject("unsupported_time_or_parent")
                }
                if (intent.operation == AiTransitionOperation.ADD && current != null) {
                    reject("transition_exists")
                }
                if (intent.operation == AiTransitionOperation.UPDATE && current == null) {
                    reject("transition_missing")
                }
                // The destination comes from the intent, else from the existing transition, so an
                // ADD without nextTargetId rejects.
                val targetId = intent.nextTargetId?.let { findLayer(it).getLayerId() }
                    ?: current?.targetId
                    ?: reject("transition_destination_required")
                // The existing effect and catalog are kept when no catalogId is given or when it
                // links back to the current entry. Otherwise the id is resolved again, defaulting
                // to legacy:fade.
                val effect = if (current != null &&
                    (intent.catalogId == null || intent.catalogId == catalog.linkToId(current))
                ) {
                    current.effect to current.catalog
                } else {
                    catalog.resolveTransitionId(
                        intent.catalogId ?: "legacy:fade"
                    )
                }
                // The duration falls back from the intent to the current transition and then to
                // 500 ms, so an UPDATE that changes only the effect keeps its old length.
                try {
                    TransitionPlanner.planTransition(
                        before,
                        layer.getLayerId(),
                        targetId,
                        effect.first,
                        intent.durationMs
                            ?: current?.duration
                            ?: 500.0,
                        effect.second
                    )
                } catch (e: IllegalArgumentException) {
                    // Planner argument errors become a rejection code, so callers only see
                    // MotionRejected from plan.
                    reject("transition_invalid_plan")
                }
            }
        }
        return PlannedChange(layer, plan, intent.operation)
    }

    /**
     * The Nothing return type lets reject end elvis chains and when branches.
     */
    private fun reject(code: String): Nothing = throw MotionRejected(code)

    /**
     * Ids have the form "layer:<getLayerId>". Only layers directly owned by scope count, and zero or
     * several matches both reject.
     */
    private fun findLayer(id: String): Layer =
        scope.getLayers()
            .filter { it.getContainerParent() === scope && "layer:${it.getLayerId()}" == id }
            .singleOrNull() ?: reject("transition_target_removed")

    private inner class PlannedChange(
        override val layer: Layer,
        private val plan: TransitionPlanner.PlanResult,
        operation: AiTransitionOperation
    ) : AiPendingOperation {

        private var listener: AiPropertyFocus? = null
        override val id = when (operation) {
            AiTransitionOperation.ADD -> "添加图片转场"
            AiTransitionOperation.UPDATE -> "修改图片转场"
            AiTransitionOperation.REMOVE -> "删除图片转场"
        }
        // These are the images whose times the plan moves. Together with endShiftIds, they limit
        // what the rollback captures and restores.
        private val startShiftIds = plan.after.images
            .filter { it.times != plan.before.getImage(it.id).times }
            .map { it.id }
            .toSet()
        private val endShiftIds = plan.after.images
            .filter { it.transition != plan.before.getImage(it.id).transition }
            .map { it.id }
            .toSet()
        // Each Layer object gets an index by identity, in first-seen order. Two fingerprints
        // therefore match only when the same objects appear in the same order.
        private val layerIndexes = IdentityHashMap<Layer, Int>()
        // This is computed during construction and must stay below layerIndexes, because title
        // calls indexOf, which uses that map.
        private val expectedState = title

        private fun indexOf(value: Layer): Int = layerIndexes.getOrPut(value) { layerIndexes.size }

        // Serialized snapshot of the layers and transition timeline, compared before applying the change.
        override val title: String
            get() {
                val currentLayers = scope.getLayers().toList()
                val currentTimeline = ImageLayerTransitions.snapshotTimeline(scope)
                val times = ImageLayerTransitions.collectTimes(
                    scope, currentLayers.map { it.getLayerId() }.toSet()
                )
                val modes = ImageLayerTransitions.collectCompositionModes(scope)
                return ObjectSerializer.toJson(listOf(
                    currentLayers.map { indexOf(it) },
                    (scope.getLayerState() as CompositionModeState).layerIds,
                    currentTimeline.frameDuration,
                    currentTimeline.images.map {
                        listOf(it.id, it.times.start, it.times.end, it.times.base, it.supported)
                    },
                    currentLayers.map {
                        val value = times.getValue(it.getLayerId())
                        listOf(
                            it.getLayerId(), value.start, value.end, value.base, value.json,
                            value.mapWasNull
                        )
                    },
                    modes.map { (value, expected) ->
                        val state = value.getLayerState() as CompositionModeState
                        listOf(
                            indexOf(value), state.fStartTime, state.fBaseTime, expected.end,
                            state.fResStartTime, expected.resourceEnd, state.isUserMoved,
                            value.hasTimeEffects(), value.isReversed(), value.getSpeed()
                        )
                    }
                ))
            }

        // The window runs from one transition duration plus two frames before the image end, but
        // not earlier than the image start, to two frames after the end. Example: start 0, end
        // 3000, duration 500 and frame 40 give (2420, 3080).
        override val range: Pair<Double, Double>
            get() {
                val image = plan.after.getImage(layer.getLayerId())
                // For a removal, the after image has no transition, so the duration comes from the
                // pre-change transition, then from one frame.
                val duration = image.transition?.duration
                    ?: plan.before.getImage(layer.getLayerId()).transition?.duration
                    ?: plan.before.frameDuration
                return Pair(
                    maxOf(image.times.start, image.times.end - duration - plan.before.frameDuration * 2.0),
                    image.times.end + plan.before.frameDuration * 2.0
                )
            }

        // The timeline is compared with plan.after after applying and clearing, and markChanged
        // and changed run only when it matches.
        override fun apply() = gate {
            // error throws IllegalStateException here, unlike the MotionRejected used during
            // planning.
            if (!isApplicable() || title != expectedState) error("transition_changed")
            ImageLayerTransitions.applyPlan(scope, plan)
            ImageLayerTransitions.clearTransition(scope)
            if (ImageLayerTransitions.snapshotTimeline(scope) != plan.after)
                error("transition_commit_mismatch")
            scope.markChanged(true)
            changed()
        }

        override val action: () -> Unit get() {
            // Values are captured when action is read, not when the returned action runs. It must
            // be read before apply to hold the pre-change state.
            val rollbackTimes = ImageLayerTransitions.collectTimes(
                scope, startShiftIds + endShiftIds
            )
            val modes = ImageLayerTransitions.collectCompositionModes(scope)
            return {
                // The rollback also runs through gate. It restores times only for shifted ids,
                // then the captured composition modes and selection.
                gate {
                    ImageLayerTransitions.applyLayerValues(
                        scope, rollbackTimes, startShiftIds, endShiftIds
                    )
                    ImageLayerTransitions.applyCompositionModes(modes)
                    ImageLayerTransitions.restoreSelection(scope, modes)
                    scope.markChanged(true)
                    changed()
                }
            }
        }

        override val owner: AiPropertyFocus? get() = listener
    }
}

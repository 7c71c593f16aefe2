/*
 * Reconciles incoming per-slot material render states with the applied ones and reports each
 * attempt through onSuccess or onFailure. activeStates holds applied states, appliedValues holds
 * highlighted attempts already reported as failing, lastValues holds attempts reported for active
 * slots no longer highlighted, and failedValues holds attempts recorded as failed. sync runs in a
 * fixed order: it prunes stale caches, revisits recorded failures, tries highlighted states
 * against the StateTargetPolicy, then handles active slots that lost their highlight. The caches
 * keep a repeated attempt from being reported twice.
 */
package app.render

import app.glb.MaterialEditAttempt
import com.airbnb.lottie.model.pure3d.PureMaterialSlotKey
import layout.animation.nodes.filament.PureMaterialRenderState

internal class SlotStateTracker(
    val onFailure: (MaterialEditAttempt) -> Unit,
    val onSuccess: (MaterialEditAttempt) -> Unit
) {
    val activeStates = LinkedHashMap<PureMaterialSlotKey, PureMaterialRenderState>()
    val appliedValues = LinkedHashMap<PureMaterialSlotKey, MaterialEditAttempt>()
    val lastValues = LinkedHashMap<PureMaterialSlotKey, MaterialEditAttempt>()
    val failedValues = LinkedHashMap<PureMaterialSlotKey, MaterialEditAttempt>()

    fun clearLastValues() {
        lastValues.clear()
    }

    fun clearAll() {
        activeStates.clear()
        appliedValues.clear()
        lastValues.clear()
        failedValues.clear()
    }

    fun removeKey(key: PureMaterialSlotKey) {
        activeStates.remove(key)
        appliedValues.remove(key)
        lastValues.remove(key)
        failedValues.remove(key)
    }

    fun getState(key: PureMaterialSlotKey): PureMaterialRenderState? = activeStates[key]

    /**
     * Example: slot A is highlighted with attempt X, has no active state, and acceptsState returns
     * false, so failedValues and appliedValues get X and onFailure(X) runs. An identical next sync
     * keeps both caches and reports nothing.
     */
    fun sync(states: List<PureMaterialRenderState>, target: StateTargetPolicy) {
        val incoming = linkedMapOf<PureMaterialSlotKey, PureMaterialRenderState>()
        // A later state for the same key overwrites an earlier one.
        states.filterNotNull().forEach { incoming[it.key] = it }

        val highlighted = linkedMapOf<PureMaterialSlotKey, PureMaterialRenderState>()
        incoming.values.forEach { state ->
            if (state.isHighlighted) highlighted[state.key] = state
        }

        // Keys are copied first so entries can be removed while iterating.
        appliedValues.keys.toList().forEach { key ->
            val appliedAttempt = appliedValues[key]
            val incomingAttempt = highlighted[key]?.attempt
            // 高亮状态的值已变化或不再高亮时，丢弃已应用的缓存
            if (appliedAttempt != incomingAttempt) {
                appliedValues.remove(key)
            }
        }
        lastValues.keys.toList().forEach { key ->
            val lastAttempt = lastValues[key]
            // A slot missing from this round is compared with its active state's attempt instead.
            val incomingAttempt = incoming[key]?.attempt ?: activeStates[key]?.attempt
            // 这里删除缓存语义：在新一轮同步里剔除已过期的失败值，避免误判
            if (lastAttempt != incomingAttempt) {
                lastValues.remove(key)
            }
        }

        val removedKeys = linkedSetOf<PureMaterialSlotKey>()
        failedValues.keys.toList().forEach { key ->
            val failedAttempt = failedValues[key] ?: return@forEach
            val incomingState = incoming[key]
            // Without an incoming state the attempt equals the recorded one, so the failure stays
            // until a new attempt arrives.
            val incomingAttempt = incomingState?.attempt ?: failedAttempt
            if (incomingAttempt == failedAttempt) return@forEach
            // A blocked key drops its failure, and success is reported only for a present,
            // non-highlighted slot, which the highlight phase then skips.
            if (target.isKeyBlocked(key)) {
                failedValues.remove(key)
                if (incomingState != null && !incomingState.isHighlighted) {
                    removedKeys.add(key)
                    onSuccess(incomingAttempt)
                }
                return@forEach
            }
            // Otherwise the new attempt becomes the recorded failure, and when the slot is
            // highlighted it also goes into appliedValues so the next phase skips it.
            failedValues[key] = incomingAttempt
            if (incomingState != null && incomingState.isHighlighted) {
                appliedValues[key] = incomingAttempt
            }
            onFailure(incomingAttempt)
        }

        highlighted.forEach { (key, state) ->
            if (removedKeys.contains(key)) return@forEach
            if (activeStates[key] == state) return@forEach
            if (appliedValues[key] == state.attempt) return@forEach
            val currentTarget = activeStates[key]
            // The checks run in order and the first one that fails reports a failure; a
            // non-removable key leaves the current active state untouched.
            if (!target.isKeyRemovable(key)) {
                appliedValues[key] = state.attempt
                onFailure(state.attempt)
                return@forEach
            }
            if (!target.acceptsState(state)) {
                handleFailure(key, state.attempt, target, currentTarget)
                appliedValues[key] = state.attempt
                onFailure(state.attempt)
                return@forEach
            }
            if (!target.isStateStable(state)) {
                handleFailure(key, state.attempt, target, currentTarget)
                appliedValues[key] = state.attempt
                onFailure(state.attempt)
                return@forEach
            }
            activeStates[key] = state
            appliedValues.remove(key)
            lastValues.remove(key)
            onSuccess(state.attempt)
        }

        // Each new attempt for such a slot is reported once as a failure, or, when its key is
        // blocked, the slot is removed with a success.
        activeStates.keys.toList().forEach { key ->
            if (!highlighted.containsKey(key)) {
                val currentState = activeStates[key] ?: return@forEach
                // 这里以集合覆盖语义判断是否已记录失败值
                val incomingState = incoming[key]
                val incomingAttempt = incomingState?.attempt ?: currentState.attempt
                if (lastValues[key] == incomingAttempt) return@forEach
                if (target.isKeyBlocked(key)) {
                    activeStates.remove(key)
                    lastValues.remove(key)
                    onSuccess(incomingAttempt)
                    return@forEach
                }
                lastValues[key] = incomingAttempt
                onFailure(incomingAttempt)
                return@forEach
            }
        }
    }

    /**
     * With no previous state the failure is recorded unless the key is blocked. A replaceable
     * previous state stays active and nothing is recorded; otherwise the previous state is dropped
     * from activeStates.
     */
    fun handleFailure(
        key: PureMaterialSlotKey,
        failedAttempt: MaterialEditAttempt,
        target: StateTargetPolicy,
        previous: PureMaterialRenderState?
    ) {
        if (previous == null) {
            if (!target.isKeyBlocked(key)) {
                failedValues[key] = failedAttempt
            }
            return
        }
        if (target.canReplace(previous)) {
            // 这里允许旧的高亮被覆盖，不补发失败值
        } else {
            if (!target.isKeyBlocked(previous.key)) {
                failedValues[key] = failedAttempt
            }
            activeStates.remove(previous.key)
        }
    }
}

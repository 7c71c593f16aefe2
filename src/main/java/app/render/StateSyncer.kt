package app.render

import app.glb.GlbMaterialOverrideAttempt
import layout.animation.nodes.filament.GlbLightDirection
import layout.animation.nodes.filament.GlbMaterialRenderState

/**
 * 状态 偏移同步器,作用是统一记录最新状态，对上次的状态进行更新
 */
internal class StateSyncer(private val onFailure: (GlbMaterialOverrideAttempt) -> Unit) {
    private var onSuccess: (GlbMaterialOverrideAttempt) -> Unit = {}

    // 缓存管理：保持会话内变更判断能力
    private val cache = MaterialEditCache()

    // 失败状态表：记录已上报失败的编辑
    private val stateMap = LinkedHashMap<GlbMaterialKey, GlbMaterialOverrideAttempt?>()

    /**
     * 待处理的编辑记录
     */
    private val pendingKeys: MutableSet<GlbMaterialKey> = mutableSetOf()

    fun reset() {
        cache.clear()
        stateMap.clear()
        pendingKeys.clear()
    }
    /**
     * Merges the latest material states with earlier results and reports each edit as succeeded or
     * failed through the callbacks.
     */
    fun sync(
        states: List<GlbMaterialRenderState>,
        lightDirection: GlbLightDirection,
        target: SnapshotPolicy
    ) {
        //统一管理状态和记录变更的顺序
        val stateByKey = LinkedHashMap<GlbMaterialKey, GlbMaterialRenderState>(
            (states.size / 0.75f + 1).toInt().coerceAtLeast(16)
        )
        // With duplicate keys the last state in the list wins.
        states.forEach { state -> stateByKey[state.key] = state }
        // 对于已经处理过的 material,如果变了，就要重新处理了
        stateMap.keys.toList().forEach { key ->
            val latestState = stateByKey[key] ?: return@forEach
            if (stateMap[key] != latestState.editAttempt) {
                stateMap.remove(key)
            }
        }
        //判断 有些 edit 需要移除
        val processedThisRound = mutableSetOf<GlbMaterialKey>()
        // Pending keys that become blocked are released here and skipped for the rest of this
        // round.
        pendingKeys.toList().forEach { key ->
            if (target.isBlocked(key)) {
                pendingKeys.remove(key)
                cache.clearEditAttempt(key)
                processedThisRound.add(key)
            }
        }
        //计算后续的 会话改变
        cache.computeChanges(states, lightDirection).forEach { operation ->
            if (operation.key in pendingKeys || operation.key in processedThisRound) return@forEach
            when (operation) {
                is EditOperation.Acknowledge -> {
                    cache.putEditAttempt(operation.key, operation.editAttempt)
                    //标记此次的处理成功
                    stateMap.remove(operation.key)
                    onSuccess(operation.editAttempt)
                }
                is EditOperation.Apply -> {
                    // An attempt that has already failed with the same value is not reported
                    // again.
                    if (stateMap[operation.key] != operation.editAttempt) {
                        val currentSnapshot = cache.getSnapshot(operation.key)
                        // Failure if the current snapshot cannot be reverted; success only if it
                        // can be both reverted and applied.
                        if(!target.shouldRevert(operation.key, operation.snapshot)){
                            stateMap[operation.key] = operation.editAttempt
                            onFailure(operation.editAttempt)
                        }else if(target.shouldApply(operation.key, operation.snapshot)){
                            cache.put(operation.key, operation.snapshot, operation.editAttempt)
                            stateMap.remove(operation.key)
                            onSuccess(operation.editAttempt)
                        }else {
                            // Unblocked targets become pending; blocked ones keep their cached
                            // attempt only when their stored snapshot can be reverted and applied.
                            if (!target.isBlocked(operation.key)) {
                                cache.clearEditAttempt(operation.key)
                                pendingKeys.add(operation.key)
                            } else if (currentSnapshot == null) {
                                cache.clearEditAttempt(operation.key)
                            } else {
                                val canRevert = target.shouldRevert(operation.key, currentSnapshot)
                                val canApply = canRevert && target.shouldApply(operation.key, currentSnapshot)
                                if (!canRevert || !canApply) {
                                    cache.clearEditAttempt(operation.key)
                                    if (!target.isBlocked(operation.key))pendingKeys.add(operation.key)
                                }
                            }
                            // Every path through this branch records and reports a failure.
                            stateMap[operation.key] = operation.editAttempt
                            onFailure(operation.editAttempt)
                        }
                    }
                }
                is EditOperation.Reset -> {
                    // Resets are handled only for keys with no recorded result; a null attempt is
                    // still stored so the reset is not repeated.
                    if (!stateMap.containsKey(operation.key)) {
                        val nullAttempt = cache.getEditAttempt(operation.key)
                        val attempt = operation.editAttempt ?: nullAttempt
                        if (target.isBlocked(operation.key)) {
                            cache.replaceEditAttempt(operation.key, attempt)
                            stateMap.remove(operation.key)
                            if (attempt != null) onSuccess(attempt)
                        } else if (!stateMap.containsKey(operation.key)) {
                            stateMap[operation.key] = attempt
                            if (attempt != null) onFailure(attempt)
                        }
                    }
                }
            }
        }
    }

    // 带成功回调的构造函数
    constructor(
        onFailure: (GlbMaterialOverrideAttempt) -> Unit,
        onSuccess: (GlbMaterialOverrideAttempt) -> Unit
    ) : this(onFailure) {
        this.onSuccess = onSuccess
    }


}

/*
 * Tracks one node's material reflection by turning a reflection snapshot into a resource, a
 * texture handle created by the ResourceSource backend and a cached output texture, then decides
 * when render settings must be pushed again. updateFromState sets these inputs and raises
 * sourceGeneration whenever the source changes. needsUpdate, prepareTransaction and applyWith
 * build an ApplySignature and compare it with the last applied and last pending one. A setting is
 * either confirmed later through recordPending and applyTransaction, or applied at once by a
 * callback in applyWith and reapply. Releasing the backend after the source is dropped waits until
 * a setting is applied or confirmed.
 */
package layout.animation.nodes.filament

import com.airbnb.lottie.model.pure3d.ReflectionMapping
import app.glb.MaterialReflectionSnapshot
import app.render.ResourceSource
import app.render.copyCropInfo
import layout.ae.resourcemanage.ui.CropInfo

/** 单个节点的反射状态和资源源同步状态。 */
internal class FilamentNodeState<K : Any>(
    private val key: K,
    private val backend: ResourceSource,
) {
    /** 当前的资源输入及由它创建的源对象和输出纹理。 */
    internal var assetId: Long? = null
    /**
     * Output texture read from backend.getOutput; it is reset to null whenever the handle is
     * recreated or dropped, so it holds nothing until the next getOutput call returns a value.
     */
    internal var texture: Any? = null
    internal var cropInfo: CropInfo? = null
    /**
     * Identity of the resource the handle was made from; it is compared by reference in the
     * recreate check, while sourceTag is compared with equals.
     */
    internal var sourceKey: Any? = null
    internal var sourceTag: Any? = null
    internal var handle: Any? = null

    /**
     * True only while the last enabled update found a resource; every getOutput read is gated on
     * it.
     */
    internal var hasSource: Boolean = false
        private set
    /**
     * Raised when the asset, crop or handle changes, so a signature built on an older source no
     * longer matches even if texture and mapping look equal.
     */
    private var sourceGeneration: Long = 0L
    internal var enabled: Boolean = false
    internal var mapping: ReflectionMapping = ReflectionMapping.SPHERICAL
    /**
     * Revision from the last markRevision or updateFromState; a pending signature suppresses a
     * reissue only while this equals pendingRevision.
     */
    private var editRevision: Long = 0L
    /**
     * Keeps backend.start and backend.prepare balanced: each runs only when this flag says the
     * other ran last.
     */
    private var backendAcquired: Boolean = false
    /**
     * Set when the source is dropped while the backend is held; the release then waits until
     * flushDeferredRelease runs after a setting is applied or confirmed.
     */
    private var pendingRelease: Boolean = false
    private var disposed: Boolean = false
    private var appliedSignature: ApplySignature? = null
    /**
     * Signature handed out but not yet confirmed, or one an apply callback rejected.
     */
    private var pendingSignature: ApplySignature? = null
    /**
     * Long.MIN_VALUE means no pending revision is recorded.
     */
    private var pendingRevision: Long = Long.MIN_VALUE
    private var hasPending: Boolean = false

    /** 表示一次已经选定候选对象的渲染设置。 */
    internal class ApplyTransaction(
        val signature: ApplySignature,
    ) {
        /** 表示这次渲染设置是否启用。 */
        val enabled: Boolean get() = signature.enabled

        /** 表示这次渲染设置使用的反射映射。 */
        val mapping: ReflectionMapping get() = signature.mapping

        /** 表示这次渲染设置绑定的目标对象。 */
        val texture: Any? get() = signature.texture
    }

    /** 表示一次渲染设置需要比较的输入。 */
    internal class ApplySignature(
        val enabled: Boolean,
        val mapping: ReflectionMapping,
        val texture: Any?,
        val sourceGeneration: Long,
        val candidateIdentity: Any?,
    ) {
        /** 判断另一个输入是否和当前输入一致。 */
        override fun equals(other: Any?): Boolean {
            // Equality covers all five fields including candidateIdentity, unlike matches.
            if (this === other) return true
            if (other !is ApplySignature) return false
            if (enabled != other.enabled) return false
            if (mapping != other.mapping) return false
            if (texture != other.texture) return false
            if (sourceGeneration != other.sourceGeneration) return false
            if (candidateIdentity != other.candidateIdentity) return false
            return true
        }

        /** 生成当前输入的哈希值。 */
        override fun hashCode(): Int {
            // Combines the same five fields that equals compares, so equal signatures hash alike.
            var result = enabled.hashCode()
            result = 31 * result + mapping.hashCode()
            result = 31 * result + (texture?.hashCode() ?: 0)
            result = 31 * result + sourceGeneration.hashCode()
            result = 31 * result + (candidateIdentity?.hashCode() ?: 0)
            return result
        }

        /** 生成便于日志阅读的输入。 */
        override fun toString(): String {
            return "ApplySignature(enabled=$enabled, mapping=$mapping, texture=$texture, " +
                "sourceGeneration=$sourceGeneration, candidateIdentity=$candidateIdentity)"
        }
    }

    /** 判断一次渲染设置是否和当前输入一致。 */
    internal fun matches(
        signature: ApplySignature,
        enabled: Boolean,
        mapping: ReflectionMapping,
        texture: Any?,
        sourceGeneration: Long,
    ): Boolean {
        // candidateIdentity is ignored, so needsUpdate treats signatures for different candidates
        // with equal settings as the same.
        return signature.enabled == enabled &&
            signature.mapping == mapping &&
            signature.texture == texture &&
            signature.sourceGeneration == sourceGeneration
    }

    /** 读取并消费待持久化标记。 */
    internal fun consumePending(): Boolean {
        // Returns whether a pending signature was recorded since the last call, then clears the
        // flag; a second call returns false until recordPending or a failed apply sets it again.
        val pending = hasPending
        hasPending = false
        return pending
    }

    /** 将反射标记为停用并记录编辑版本。 */
    internal fun markRevision(editRevision: Long) {
        // Disables without touching the source; if the backend is held, its release waits until a
        // later setting is applied or confirmed.
        if (disposed) return
        enabled = false
        this.editRevision = editRevision
        pendingRelease = backendAcquired
    }

    /** 按状态更新反射资源选择和资源源输入。 */
    internal fun updateFromState(
        state: MaterialReflectionSnapshot,
        layerTimeMs: Double,
        editRevision: Long,
        deferDisableReleaseUntilAcknowledged: Boolean = false,
    ) {
        if (disposed) return
        enabled = state.enabled
        mapping = state.mapping
        this.editRevision = editRevision
        val nextCrop = copyCropInfo(state.cropInfo)
        if (!enabled) {
            // 不等待确认时立即清理资源源；等待确认且后端已占用时保留旧资源句柄。
            if (deferDisableReleaseUntilAcknowledged) {
                if (!backendAcquired) {
                    assetId = state.resId
                    cropInfo = nextCrop
                    sourceKey = null
                    sourceTag = null
                    handle = null
                    texture = null
                }
                // With the backend held this defers backend.prepare until flushDeferredRelease;
                // otherwise it clears any earlier deferral.
                pendingRelease = backendAcquired
            } else {
                assetId = state.resId
                cropInfo = nextCrop
                // sourceGeneration is not raised here because disabled signatures always use
                // generation 0.
                clearSource()
            }
            return
        }
        // Kept from before the asset check so a handle dropped by an asset or crop change still
        // counts as lost if the new asset has no resource.
        val previousHandle = handle
        // Example: switching from asset 5 to asset 7 clears the handle and raises sourceGeneration
        // from 3 to 4; if asset 7 has no resource, the branch below raises it again to 5.
        if (assetId != state.resId || cropInfo != nextCrop) {
            assetId = state.resId
            cropInfo = nextCrop
            sourceKey = null
            sourceTag = null
            handle = null
            texture = null
            sourceGeneration += 1L
        }
        // A null assetId skips the lookup and is handled as a missing resource.
        val resource = assetId?.let(backend::getResource)
        if (resource == null) {
            hasSource = false
            if (previousHandle != null || handle != null) {
                sourceKey = null
                sourceTag = null
                handle = null
                texture = null
                sourceGeneration += 1L
                pendingRelease = backendAcquired
            }
        } else {
            hasSource = true
            pendingRelease = false
            // A new handle is made when the resource differs by reference, its source differs by
            // equals, or no handle exists, for example after clearState.
            if (sourceKey !== resource.identity || sourceTag != resource.source || handle == null) {
                sourceKey = resource.identity
                sourceTag = resource.source
                handle = backend.createTexture(resource, copyCropInfo(cropInfo))
                // The old output must not stand for the new handle, so the texture waits for the
                // next getOutput read.
                texture = null
                sourceGeneration += 1L
            }
            acquireBackend()
            handle?.let {
                // Runs on each enabled update with a resource, converting the layer time against
                // the resource duration.
                backend.setSource(it, backend.toSourceTime(resource.durationMs, layerTimeMs))
            }
        }
    }

    /** 判断当前状态是否仍然需要同步。 */
    internal fun needsUpdate(
        effectiveEnabled: Boolean,
        effectiveMapping: ReflectionMapping,
    ): Boolean {
        if (disposed) return false
        // Refreshes the cached texture as a side effect before comparing, so a newly delivered
        // output counts as a change.
        if (effectiveEnabled && hasSource) backend.getOutput()?.let { texture = it }
        val nextTexture = if (effectiveEnabled) texture else null
        // Disabled settings use a null texture and generation 0, so any two disabled states with
        // the same mapping compare equal.
        val nextGeneration = if (effectiveEnabled) sourceGeneration else 0L
        val applied = appliedSignature
        if (applied != null && matches(applied, effectiveEnabled, effectiveMapping, nextTexture, nextGeneration)) return false
        val pending = pendingSignature
        // Work is needed unless the same settings are already pending at the current edit
        // revision; a new revision reissues a pending setting.
        return pending == null ||
            !matches(pending, effectiveEnabled, effectiveMapping, nextTexture, nextGeneration) ||
            editRevision != pendingRevision
    }

    /** 准备一次渲染设置。 */
    internal fun prepareTransaction(
        effectiveEnabled: Boolean,
        effectiveMapping: ReflectionMapping,
        candidateIdentity: Any,
        force: Boolean,
    ): ApplyTransaction? {
        if (disposed) return null
        if (effectiveEnabled && hasSource) backend.getOutput()?.let { texture = it }
        val nextTexture = if (effectiveEnabled) texture else null
        val nextGeneration = if (effectiveEnabled) sourceGeneration else 0L
        val signature = ApplySignature(
            enabled = effectiveEnabled,
            mapping = effectiveMapping,
            texture = nextTexture,
            sourceGeneration = nextGeneration,
            candidateIdentity = candidateIdentity,
        )
        // force skips both checks; here equality includes candidateIdentity, so a new candidate
        // yields a transaction even with unchanged settings.
        if (!force && signature == appliedSignature) return null
        if (!force && signature == pendingSignature && editRevision == pendingRevision) return null
        return ApplyTransaction(signature)
    }

    /** 应用渲染设置并更新缓存。 */
    private fun tryApply(
        effectiveEnabled: Boolean,
        effectiveMapping: ReflectionMapping,
        apply: (texture: Any?, enabled: Boolean, mapping: ReflectionMapping) -> Boolean,
    ): Boolean {
        if (disposed) return false
        // Unlike needsUpdate this reads the output even when disabled, though a disabled signature
        // still leaves the texture out.
        if (hasSource) backend.getOutput()?.let { texture = it }
        // candidateIdentity is null here while prepareTransaction always passes a non-null one, so
        // a setting confirmed through applyTransaction never equals this signature and the
        // callback runs again.
        val signature = ApplySignature(
            enabled = effectiveEnabled,
            mapping = effectiveMapping,
            texture = if (effectiveEnabled) texture else null,
            sourceGeneration = if (effectiveEnabled) sourceGeneration else 0L,
            candidateIdentity = null,
        )
        if (signature == appliedSignature) {
            flushDeferredRelease()
            return true
        }
        // A failed setting is not retried until the edit revision or the settings change.
        if (signature == pendingSignature && editRevision == pendingRevision) return false
        val applied = apply(
            signature.texture,
            signature.enabled,
            signature.mapping,
        )
        if (applied) {
            appliedSignature = signature
            pendingSignature = null
            pendingRevision = Long.MIN_VALUE
            hasPending = false
            flushDeferredRelease()
        } else {
            // Recording the failure lets later calls at the same revision skip the callback and
            // lets consumePending report it.
            pendingSignature = signature
            pendingRevision = editRevision
            hasPending = true
        }
        return applied
    }

    /** 应用渲染设置并更新缓存。 */
    internal fun applyWith(
        enabled: Boolean,
        mapping: ReflectionMapping,
        apply: (texture: Any?, enabled: Boolean, mapping: ReflectionMapping) -> Boolean,
    ): Boolean {
        return tryApply(enabled, mapping, apply)
    }

    /** 记录等待确认的渲染设置。 */
    internal fun recordPending(transaction: ApplyTransaction) {
        if (disposed) return
        pendingSignature = transaction.signature
        pendingRevision = editRevision
        hasPending = true
    }

    /** 用相同条件重新应用反射状态。 */
    internal fun reapply(
        apply: (texture: Any?, enabled: Boolean, mapping: ReflectionMapping) -> Boolean,
    ): Boolean {
        // Uses the enabled and mapping stored by the last updateFromState or markRevision.
        return tryApply(enabled, mapping, apply)
    }

    /** 释放所有可见状态和资源句柄。 */
    internal fun clearState() {
        // Unlike clearSource, a deferred release happens at once, and assetId and crop are kept,
        // so the next update with the same asset recreates only the handle.
        hasSource = false
        sourceKey = null
        sourceTag = null
        handle = null
        texture = null
        flushDeferredRelease()
    }

    /** 确认指定渲染设置已经应用。 */
    internal fun applyTransaction(transaction: ApplyTransaction) {
        if (disposed) return
        appliedSignature = transaction.signature
        pendingSignature = null
        pendingRevision = Long.MIN_VALUE
        hasPending = false
        // A confirmed disabled setting drops the source and releases the backend; an enabled one
        // only flushes a deferred release.
        if (!transaction.enabled) {
            clearState()
            return
        }
        flushDeferredRelease()
    }

    /** 获取节点更新所需的后端资源。 */
    internal fun acquireBackend() {
        // Repeated enabled updates start the backend only once.
        if (backendAcquired) return
        backend.start()
        backendAcquired = true
    }

    /** 释放节点持有的后端资源。 */
    internal fun releaseBackend() {
        if (!backendAcquired) return
        backend.prepare()
        backendAcquired = false
    }

    /** 销毁节点占用的后端资源。 */
    internal fun dispose() {
        if (disposed) return
        // Set first so the guarded methods return early from here on.
        disposed = true
        releaseBackend()
        backend.dispose()
    }

    /** 清理当前直接使用的资源引用。 */
    private fun clearSource() {
        hasSource = false
        sourceKey = null
        sourceTag = null
        handle = null
        texture = null
        pendingRelease = backendAcquired
    }

    /** 有延迟的释放请求时释放后端资源。 */
    private fun flushDeferredRelease() {
        // The flag is cleared before releasing so each request releases once.
        if (!pendingRelease) return
        pendingRelease = false
        releaseBackend()
    }

    /** 清除已应用和待确认的渲染设置记录。 */
    internal fun reset() {
        // Source state is untouched; the next needsUpdate returns true and prepareTransaction
        // returns a transaction for any settings.
        appliedSignature = null
        pendingSignature = null
        pendingRevision = Long.MIN_VALUE
        hasPending = false
    }
}

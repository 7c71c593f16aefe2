/*
 * Manages the reflection texture for one material slot as a set of FilamentNodeState slots keyed
 * by their source resource and crop. A changed source creates a new pending slot while the active
 * slot keeps rendering. applyTransaction promotes the pending slot to active when an enabled
 * transaction lands and disposes the slot it replaces. Callers run update, then
 * prepareTransaction, then either recordPending or applyTransaction, and call settle to drop any
 * unapplied pending slot. After dispose, every mutating call returns without doing anything.
 */
package layout.animation.nodes.filament

import app.glb.MaterialReflectionSnapshot
import app.render.ResourceSource
import app.render.copyCropInfo
import com.airbnb.lottie.model.pure3d.ReflectionMapping
import layout.ae.resourcemanage.ui.CropInfo

internal class PureReflectionTextureBinding<K : Any>(
    val key: K,
    private val backendFactory: () -> ResourceSource,
) {
    class Transaction<K : Any> internal constructor(
        internal val slot: Any,
        internal val delegate: FilamentNodeState.ApplyTransaction,
    ) {
        val enabled: Boolean get() = delegate.enabled
        val mapping: ReflectionMapping get() = delegate.mapping
        val texture: Any? get() = delegate.texture
    }

    private data class Config(
        val resId: Long?,
        val cropInfo: CropInfo?,
    )

    private class Slot<K : Any>(
        val config: Config,
        val binding: FilamentNodeState<K>,
    )

    /**
     * The active slot was last applied while enabled. The pending slot holds a new source that has
     * not been applied yet. The current slot is the one that prepareTransaction, needsApply and
     * boundTexture read.
     */
    private var activeBinding: Slot<K>? = null
    private var pendingBinding: Slot<K>? = null
    private var currentBinding: Slot<K>? = null
    private var disposed = false

    fun update(
        state: MaterialReflectionSnapshot,
        layerTimeMs: Double,
        editRevision: Long,
        deferDisableReleaseUntilAcknowledged: Boolean,
    ) {
        if (disposed) return
        // When disabled, any unapplied pending slot is dropped, and the active slot receives the
        // disabled state so it can release or defer as it chooses.
        if (!state.enabled) {
            pendingBinding?.takeIf { it !== activeBinding }?.binding?.dispose()
            pendingBinding = null
            currentBinding = activeBinding
            currentBinding?.binding?.updateFromState(
                state = state,
                layerTimeMs = layerTimeMs,
                editRevision = editRevision,
                deferDisableReleaseUntilAcknowledged = deferDisableReleaseUntilAcknowledged,
            )
            return
        }

        // Reuse the active or pending slot when its source is unchanged; otherwise start a new pending slot.
        val config = Config(state.resId, copyCropInfo(state.cropInfo))
        // Matching the active config discards any pending slot. Otherwise a pending slot with the
        // same config is kept; if neither matches, the old pending slot is disposed and replaced
        // with a fresh backend.
        val binding = activeBinding
            ?.takeIf { it.config == config }
            ?.also {
                pendingBinding?.binding?.dispose()
                pendingBinding = null
            }
            ?: pendingBinding
                ?.takeIf { it.config == config }
                ?: pendingBinding?.binding?.dispose().let {
                    Slot(config, FilamentNodeState(key, backendFactory()))
                }.also { pendingBinding = it }

        currentBinding = binding
        binding.binding.updateFromState(
            state = state,
            layerTimeMs = layerTimeMs,
            editRevision = editRevision,
            deferDisableReleaseUntilAcknowledged = deferDisableReleaseUntilAcknowledged,
        )
    }

    fun prepareTransaction(
        effectiveEnabled: Boolean,
        effectiveMapping: ReflectionMapping,
        candidateIdentity: Any,
        force: Boolean,
    ): Transaction<K>? {
        // Returns null when there is no current slot or the slot reports that nothing needs
        // applying.
        val slot = currentBinding ?: return null
        val delegate = slot.binding.prepareTransaction(
            effectiveEnabled = effectiveEnabled,
            effectiveMapping = effectiveMapping,
            candidateIdentity = candidateIdentity,
            force = force,
        ) ?: return null
        return Transaction(slot = slot, delegate = delegate)
    }

    @Suppress("UNCHECKED_CAST")
    fun recordPending(transaction: Transaction<K>) {
        if (disposed) return
        // The slot travels inside the transaction, so a transaction prepared before a later update
        // still targets the slot it came from.
        val slot = transaction.slot as Slot<K>
        slot.binding.recordPending(transaction.delegate)
    }

    /**
     * This calls consumePending, so a true result can be consumed by the call that reads it.
     */
    fun hasPendingController(): Boolean = currentBinding?.binding?.consumePending() == true

    @Suppress("UNCHECKED_CAST")
    fun applyTransaction(transaction: Transaction<K>) {
        if (disposed) return
        val slot = transaction.slot as Slot<K>
        slot.binding.applyTransaction(transaction.delegate)
        // An enabled apply on the pending slot makes it active and disposes the previous active
        // slot, unless that is the same object.
        if (transaction.enabled && slot === pendingBinding) {
            val previousActive = activeBinding
            activeBinding = slot
            pendingBinding = null
            currentBinding = slot
            previousActive
                ?.takeIf { it !== slot }
                ?.binding
                ?.dispose()
        } else if (!transaction.enabled && slot === pendingBinding && activeBinding == null) {
            pendingBinding = null
            currentBinding = null
            slot.binding.dispose()
        }
    }

    fun settle(editRevision: Long) {
        if (disposed) return
        // The identity check stops the active slot from being disposed when it is also the pending
        // slot.
        pendingBinding?.takeIf { it !== activeBinding }?.binding?.dispose()
        pendingBinding = null
        currentBinding = activeBinding
        currentBinding?.binding?.markRevision(editRevision)
    }

    fun dispose() {
        if (disposed) return
        disposed = true
        val active = activeBinding
        val pending = pendingBinding
        active?.binding?.dispose()
        // The identity check ensures that a slot which is both active and pending is disposed only
        // once.
        pending
            ?.takeIf { it !== active }
            ?.binding
            ?.dispose()
        activeBinding = null
        pendingBinding = null
        currentBinding = null
    }

    fun boundTexture(): Any? =
        currentBinding?.binding?.texture ?: activeBinding?.binding?.texture

    fun needsApply(effectiveEnabled: Boolean, effectiveMapping: ReflectionMapping): Boolean =
        currentBinding?.binding?.needsUpdate(effectiveEnabled, effectiveMapping) == true
}

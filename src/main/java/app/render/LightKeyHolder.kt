package app.render

import app.glb.MaterialReflectionSnapshot
import com.airbnb.lottie.persist.GlbReflectionState
import layout.animation.nodes.filament.FilamentNodeState

/**
 * Wraps one FilamentNodeState for a material key and turns the integer mapping mode into
 * ReflectionMapping.
 */
internal class LightKeyHolder(val key: GlbMaterialKey, resourceSource: ExtendedResourceSource) {
    val cache = FilamentNodeState<GlbMaterialKey>(key, resourceSource)

    fun bindApply(apply: (Any, Boolean, Int) -> Boolean): Boolean {
        return cache.reapply { texture, enabled, mode ->
            apply(texture, enabled, mode.persistedValue)
        }
    }

    fun bindMapped(
        enabled: Boolean,
        mappingMode: Int,
        apply: (Any, Boolean, Int) -> Boolean
    ): Boolean {
        return cache.applyWith(enabled, mappingFromMode(mappingMode)) { texture, enabled, mode ->
            apply(texture, enabled, mode.persistedValue)
        }
    }

    /**
     * Reading this consumes the pending flag, so a second read may return a different result.
     */
    val isValid: Boolean
        get() = cache.consumePending()

    val value: Any?
        get() = cache.texture

    /**
     * Stores a snapshot of the reflection state, tagged with the layer time and edit revision.
     */
    fun applyState(state: GlbReflectionState, layerTimeMs: Double, editRevision: Long) {
        cache.update(
            MaterialReflectionSnapshot(
                state.enabled,
                state.resId,
                state.cropInfo,
                mappingFromMode(state.mappingMode)
            ),
            layerTimeMs,
            editRevision
        )
    }

    fun updateRevision(editRevision: Long) {
        cache.markRevision(editRevision)
    }


    fun dispose() {
        cache.release()
    }

    fun reset() {
        cache.reset()
    }
}

package layout.aftereffects.ai

import com.airbnb.lottie.model.layer.Layer

/**
 * Snapshot of a layer's raw time fields that can be written back with [applyToLayer].
 */
data class GroupRawTime(
    val layer: Layer,
    val start: Double,
    val end: Double?,
    val base: Double?,
    val flags: List<Double>?,
) {
    /**
     * Copies the layer's current time fields so a later applyToLayer restores this snapshot even
     * if the layer changes meanwhile.
     */
    constructor(layer: Layer) : this(
        layer = layer,
        start = layer.getLayerState().fStartTime,
        end = layer.getLayerState().fEndTime,
        base = layer.getLayerState().fBaseTime,
        flags = layer.getLayerState().fFlags?.toList() // copy the list
    )

    /**
     * Writes every field back, including nulls, then marks the layer modified.
     */
    fun applyToLayer() {
        layer.getLayerState().fStartTime = start
        layer.getLayerState().fEndTime = end
        layer.getLayerState().fBaseTime = base
        layer.getLayerState().fFlags = flags?.toMutableList() // copy the list again
        layer.getLayerState().setModified(true)
    }
}

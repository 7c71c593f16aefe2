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
        start = layer.U4().fStartTime,
        end = layer.U4().fEndTime,
        base = layer.U4().fBaseTime,
        flags = layer.U4().fFlags?.toList() // copy the list
    )

    /**
     * Writes every field back, including nulls, then marks the layer modified.
     */
    fun applyToLayer() {
        layer.U4().fStartTime = start
        layer.U4().fEndTime = end
        layer.U4().fBaseTime = base
        layer.U4().fFlags = flags?.toMutableList() // copy the list again
        layer.U4().setModified(true)
    }
}

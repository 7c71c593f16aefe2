package layout.aftereffects.ai

import com.airbnb.lottie.model.layer.CompositionModeState
import com.airbnb.lottie.model.layer.CompositionModel

/**
 * Snapshot of the timing state of a composition layer and of its ancestor
 * layers. [isUnchanged] compares the current timing state against this
 * snapshot, [restoreAll] writes the captured values back.
 */
internal class CompositionTime private constructor(private val entries: List<Entry>) {

    /**
     * One captured layer; flags is copied at capture, so later changes to the live list do not
     * alter the snapshot.
     */
    internal data class Entry(
        val model: CompositionModel,
        val start: Double,
        val end: Double?,
        val base: Double?,
        val flags: List<Double>?,
        val resourceStart: Double,
        val resourceEnd: Double,
        val duration: Double?,
    ) {
        /**
         * Duration is not compared, so a changed cached duration alone still counts as unchanged.
         */
        fun isStateUnchanged(): Boolean {
            val state = model.getLayerState() as CompositionModeState
            return state.fStartTime == start &&
                state.fEndTime == end &&
                state.fBaseTime == base &&
                state.fFlags == flags &&
                state.fResStartTime == resourceStart &&
                state.fResEndTime == resourceEnd
        }

        fun restoreState() {
            val state = model.getLayerState() as CompositionModeState
            state.fStartTime = start
            state.fEndTime = end
            state.fBaseTime = base
            // A fresh mutable copy is written so the snapshot's own list is never handed to the
            // live state.
            state.fFlags = flags?.toMutableList()
            state.fResStartTime = resourceStart
            state.fResEndTime = resourceEnd
            state.setModified(true)
        }
    }

    /** true iff every captured layer's effective timing matches the snapshot. */
    val isUnchanged: Boolean get() = entries.all { entry -> entry.isStateUnchanged() }

    /** Clears each layer's cached duration and sets it back to the captured value. */
    fun applyAll() {
        entries.forEach { entry ->
            entry.model.clearKeyframeTimes()
            // Clearing before setting means a null captured duration leaves the cache cleared.
            entry.model.Jd(entry.duration)
        }
    }

    /**
     * Restore all layer timing fields from the snapshot without touching
     * cached durations.
     */
    fun restoreAll() {
        entries.forEach { entry -> entry.restoreState() }
    }

    internal companion object SnapshotFactory {
        private fun CompositionModel.toEntry(): Entry {
            val state = getLayerState() as CompositionModeState
            return Entry(
                model = this,
                start = state.fStartTime,
                end = state.fEndTime,
                base = state.fBaseTime,
                flags = state.fFlags?.toList(),
                resourceStart = state.fResStartTime,
                resourceEnd = state.fResEndTime,
                duration = cachedDuration,
            )
        }

        /**
         * Entries run from this layer up through each getContainerParent() parent until it returns null, nearest
         * layer first.
         */
        fun CompositionModel.snapshotOf(): CompositionTime = CompositionTime(
            generateSequence(this) { it.getContainerParent() }
                .map { model -> model.toEntry() }
                .toList(),
        )

        fun keyOf(model: CompositionModel): String {
            val keyJson = LayerJsonSerializer.serializeLayer(model).toString()
            // The chain part makes equal layer JSON under different ancestor timing give different
            // keys.
            return LayerJsonSerializer.normalizeJsonString(keyJson) + "|" + model.describeChain()
        }

        /**
         * Starts at the parent, so the layer itself appears only through its serialized JSON.
         */
        fun CompositionModel.describeChain(): String =
            generateSequence(getContainerParent()) { it.getContainerParent() }
                .joinToString("|") { layer -> layer.describeLayer() }

        private fun CompositionModel.describeLayer(): String {
            val state = getLayerState() as CompositionModeState
            return listOf(
                System.identityHashCode(this),
                state.fStartTime,
                state.fEndTime,
                state.fBaseTime ?: state.fStartTime,
                state.fFlags ?: emptyList<Double>(),
                state.fResStartTime,
                state.fResEndTime,
            ).toString()
        }
    }
}

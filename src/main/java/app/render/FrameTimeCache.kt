/*
 * Keeps one RibbonLayer per frame offset that a list of effects needs, all built from the same
 * ImageRenderLayer. syncFrames works out the needed offsets, drops the rest, creates missing
 * layers, hands the map to the target and only then destroys dropped layers. reset empties the
 * target first, then destroys every layer.
 */
package app.render

import app.graph.FilterNode
import com.airbnb.lottie.model.layer.ImageRenderLayer
import kotlin.math.max

class FrameTimeCache(
    private val layer: ImageRenderLayer
) {
    private val frames = LinkedHashMap<Int, RibbonLayer>()

    fun reset(target: MaskEffectLayer?) {
        target?.updateFrames(emptyMap())
        for (layer in frames.values) {
            layer.destroy2()
        }
        frames.clear()
    }

    fun syncFrames(target: MaskEffectLayer, effects: List<FilterNode>) {
        // frame offsets needed by the effects
        val required = LinkedHashSet<Int>()
        for (effect in effects) {
            // A non-positive interval is treated as 1. For example, preFrameCount 2 and interval 3
            // give offsets -3 and -6.
            val interval = max(1, effect.frameInterval)
            for (i in 1..effect.filterItem.preFrameCount) {
                required.add(-i * interval)
            }
            for (i in 1..effect.filterItem.nextFrameCount) {
                required.add(i * interval)
            }
        }
        // remove unused
        val unused = ArrayList<Int>()
        for (frame in frames.keys) {
            if (!required.contains(frame)) {
                unused.add(frame)
            }
        }
        val deferred = ArrayList<RibbonLayer>()
        for (frame in unused) {
            frames.remove(frame)?.let { deferred.add(it) }
        }
        for (frame in required) {
            if (frames[frame] == null) {
                frames[frame] = RibbonLayer(layer, frame)
            }
        }
        // The target gets the new map before the dropped layers are destroyed, so its frame map no
        // longer holds them when destroy2 runs.
        target.updateFrames(frames)
        for (ribbon in deferred) {
            ribbon.destroy2()
        }
    }
}

/*
 * Plans per-frame image-to-image transitions for a composition's layers. updateTransitions must
 * run first each frame. It shifts layer timing when the resolved plan differs from the snapshot
 * and records which layers count as visible. It also builds or reuses a render output for each
 * transition whose window holds the current time. collectLayerNodes and isLayerVisible then only
 * read what that call left in the shared maps.
 */
package layout.ae.transitions

import android.graphics.RectF
import com.airbnb.lottie.model.layer.BaseLayer
import com.airbnb.lottie.model.layer.CompositionModel
import app.graph.MeshNode
import animation.keyframe.WorldCoordinates
import kotlin.math.abs
import app.render.GroupLayer
import app.render.Render2DEntity
import app.render.TransitionNode
import app.util2.EffectPaths

internal class TransitionLayerPlanner {
    private class OutputTexturePair(val output: Render2DEntity, val texture: TransitionNode)

    companion object {
        @JvmStatic
        fun getDuration(comp: CompositionModel): Double {
            return comp.dc()
        }
    }

    /**
     * Cached outputs keyed by source image id, reused across updates.
     */
    private val outputsByLayer = HashMap<Long, OutputTexturePair>()
    private val activeOutputs = HashMap<Long, OutputTexturePair>()
    private val activeVisibilityAssetIds = HashSet<Long>()
    private val baseVisibilityByAssetId = HashMap<Long, Boolean>()
    /**
     * True after an update that applied a changed plan, meaning layer progress may be shifted.
     */
    private var hadTransitions = false

    fun updateTransitions(
        comp: CompositionModel,
        layers: List<BaseLayer>,
        world: WorldCoordinates,
    ) {
        activeOutputs.clear()
        activeVisibilityAssetIds.clear()
        baseVisibilityByAssetId.clear()

        // With no transitions, any shifted progress is undone once by resetting every layer, and
        // the cache is dropped.
        if (!ImageLayerTransitions.hasTransitions(comp)) {
            if (hadTransitions) {
                layers.forEach { it.setProgress(comp.getProgressForThread()) }
            }

            hadTransitions = false
            outputsByLayer.clear()
            return
        }

        val source = ImageLayerTransitions.snapshotTimeline(comp)
        val timeline = ImageLayerTransitions.resolvePlan(comp, source)
        // Reference identity: if resolvePlan returns the snapshot itself, nothing is retimed.
        val timelineChanged = timeline !== source
        // totalTime serves as the current position. The nudge below is at least a ten-thousandth
        // of a frame, such as 0.004 for a 40-unit frame, so a time exactly on a boundary falls in
        // the later interval.
        val totalTime = getDuration(comp)
        // Current time nudged forward by a small tolerance
        val liveTime = totalTime + maxOf(
            timeline.frameDuration * 1.0e-4,
            abs(comp.getContentDuration() - timeline.frameDuration) * Math.ulp(comp.getProgressForThread())
        )

        val layerByAssetId = layers.associateBy { it.getLayerId() }

        timeline.images.forEach { image ->
            val layer = layerByAssetId[image.id] ?: return@forEach
            val oldImage = source.getImage(image.id) ?: return@forEach
            // The layer is driven at totalTime - delta. If an image's start moves from 2.0 to 1.5,
            // delta is -0.5, so at 3.0 the layer plays at 3.5. With an unchanged plan delta is 0,
            // which restores normal progress after a changed one.
            val delta = image.times.start - oldImage.times.start

            if (timelineChanged || hadTransitions) {
                layer.setProgress(comp.timeToProgress(totalTime - delta))
            }

            if (timelineChanged && delta != 0.0) {
                val times = image.times
                baseVisibilityByAssetId[image.id] = liveTime >= times.start && liveTime < times.end
            }
        }

        hadTransitions = timelineChanged

        for ((index, image) in timeline.images.withIndex()) {
            val transition = image.transition ?: continue
            if (!TransitionPlanner.isValidChain(timeline, image.id)) {
                continue
            }

            listOf(image, timeline.getImage(transition.targetId)).forEach { sourceImage ->
                val times = sourceImage.times
                baseVisibilityByAssetId[sourceImage.id] = liveTime >= times.start && liveTime < times.end
            }

            val end = image.times.end
            val start = end - transition.duration
            // The window is the last transition.duration of the source image: end 5.0 and duration
            // 1.0 give [4.0, 5.0), and totalTime 4.25 then gives progress 0.25.
            if (liveTime < start || liveTime >= end) {
                continue
            }

            val fromLayer = layerByAssetId[image.id] ?: continue
            val toLayer = layerByAssetId[transition.targetId] ?: continue
            val outputName = "image_transition_${image.id}"
            val nodePair = outputsByLayer.getOrPut(image.id) {
                val texture = TransitionNode(outputName)
                OutputTexturePair(
                    output = Render2DEntity("${outputName}_output", GroupLayer(fromLayer)).apply {
                        material.setTexture(texture)
                    },
                    texture = texture,
                )
            }

            nodePair.texture.setTransition(
                source = fromLayer,
                target = toLayer,
                world = world,
                link = transition,
                progress = ((totalTime - start) / transition.duration).toFloat(),
                effectsRoot = EffectPaths.getEffectRootDir(),
            )
            nodePair.output.updateBounds(RectF(0f, 0f, world.getWidth(), world.getHeight()), world)
            nodePair.output.material.setAlpha(1f)

            val nextIndex = timeline.images.indexOfFirst { it.id == transition.targetId }
            // The output goes to whichever of the pair sits later in the list; a target absent
            // from the list yields -1 and picks the source image.
            val displayedAssetId = if (index > nextIndex) image.id else transition.targetId

            activeOutputs[displayedAssetId] = nodePair
            activeVisibilityAssetIds.add(image.id)
            activeVisibilityAssetIds.add(transition.targetId)
        }

        // Drops cached outputs for images that lost their transition; idle transitions keep
        // theirs.
        outputsByLayer.keys.retainAll(
            timeline.images.filter { it.transition != null }.map { it.id }.toSet()
        )
    }

    /**
     * Adds this layer's active output, if any, and reports whether the layer is either end of an
     * active transition.
     */
    fun collectLayerNodes(layer: BaseLayer, nodes: MutableList<MeshNode>): Boolean {
        activeOutputs[layer.getLayerId()]?.let { nodes.add(it.output) }
        return layer.getLayerId() in activeVisibilityAssetIds
    }

    /**
     * Visibility recorded in the last update overrides the layer's own isInRange.
     */
    fun isLayerVisible(layer: BaseLayer): Boolean {
        return baseVisibilityByAssetId[layer.getLayerId()] ?: layer.isInRange()
    }
}

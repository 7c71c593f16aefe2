/*
 * Models one transition between an outgoing layer and an optional incoming layer inside a
 * TransitionLayer, keeping its persisted settings in TransitionNodeState. The duration sets how
 * far the incoming layer overlaps the outgoing layer's tail: updateDuration and linkPrevious shift
 * the incoming layer so it starts that long before the outgoing out point. onTimeChanged passes
 * the current time to updateProgress, which turns it into an eased progress that createEffect and
 * cacheKey read. Most mutators mark the owning layer's state as modified, mark the layer changed
 * and notify its node listeners.
 */
package com.airbnb.lottie.model.layer

import app.render.CacheKey2
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.persist.AEVariable
import com.airbnb.lottie.persist.InterpolatorItem
import com.airbnb.lottie.persist.KeyframeState
import com.airbnb.lottie.persist.TransitionNodeState
import com.elrirel.utils.FileUtils
import interpolation.Interpolators
import app.animation.timeline.BaseEffect
import layout.ae.goods.transition.AETransitionItem
import app.transition.TransitionLayer as TransitionEffect
import kotlin.math.min

class TransitionNode {

    /**
     * Owning transition layer; its in point turns the node's local times into absolute ones, and
     * it receives all change notifications.
     */
    val layer: TransitionLayer
    /**
     * Outgoing layer; the constructor makes the owning layer its ownerLayer.
     */
    var mainLayer: Layer

    /**
     * Persisted data: duration (fDuration), effect item, uniforms and interpolator name and
     * parameters.
     */
    val state: TransitionNodeState

    /**
     * Cached easing, kept in sync with state by setInterpolator.
     */
    private var interpolator: InterpolatorItem = Interpolators.LINEAR_INTERPOLATOR

    /**
     * Incoming layer; when null the node has no overlap, transitionEnd falls back to the main out
     * point and progress stays at the interpolated value of 0.
     */
    var nextLayer: Layer?

    var name = ""

    /**
     * Last time passed to onTimeChanged, read by updateProgress and isTransitioning.
     */
    private var currentTime = 0.0
        set(value) {
            field = value
        }

    //transition duration; writing it goes through updateDuration
    val timeContext = ObservableProperty<Double>({
        // The write is clamped and applied by updateDuration, and the result reported back is the
        // duration actually available.
        updateDuration(it, true)
        availableTime()
    }, {
        availableTime()
    })

    /**
     * Eased progress, recomputed only by updateProgress.
     */
    val progress: Float get() = _progress

    private var _progress: Float = 0f

    constructor(layer: TransitionLayer, mainLayer: Layer, state: TransitionNodeState, nextLayer: Layer? = null) {
        this.layer = layer
        this.mainLayer = mainLayer
        this.state = state
        this.nextLayer = nextLayer

        // Links the outgoing layer back to its owner before any state is read.
        mainLayer.ownerLayer = layer

        // Migration runs first so the interpolator name read below is in the current format.
        state.migrateIfNeed()

        // Restores the persisted easing; without a stored name the linear default stays in place.
        if (state.interpolateName != null) {
            val interpolator = KeyframeState.toInterpolator(state.interpolateName, state.interpolateParametes)
            setInterpolator(interpolator)
        }
    }

    constructor(layer: TransitionLayer, mainLayer: Layer, nextLayer: Layer? = null):
            this(layer, mainLayer, TransitionNodeState(0), nextLayer) {
        val transitionItem = transitionItem()
        if (transitionItem != null && transitionItem.uniforms.size > 0) {
            for (uniform in transitionItem.uniforms) {
                state.uniforms[uniform.name] = uniform.toVariable()
            }
            layer.getLayerState().setModified(true)
        }
    }

    /**
     * With an incoming layer this equals fDuration, for example 8 + 2 - 8 = 2; without one it is
     * the main out point minus 0.
     */
    fun availableTime(): Double {
        return transitionEnd() - nextLayerStart()
    }

    private fun resolveInterpolator(): InterpolatorItem {
        if (interpolator != null) {
            return interpolator
        }
        val interpolator = KeyframeState.toInterpolator(state.interpolateName, state.interpolateParametes)
        if (interpolator != null) {
            this.interpolator = interpolator
        } else {
            this.interpolator = Interpolators.LINEAR_INTERPOLATOR
        }
        return this.interpolator
    }

    /** The easing of the transition. */
    fun getInterpolator(): InterpolatorItem = resolveInterpolator()

    fun transitionItem(): AETransitionItem? {
        return state.item
    }

    /**
     * Local end time of the outgoing layer, the upper bound used by isActive.
     */
    private fun mainEnd(): Double {
        return mainLayer.getEndTime()
    }

    private fun mainStart(): Double {
        return mainLayer.getInPoint()
    }

    /**
     * Longest allowed overlap: a transition cannot outlast either layer, so visible lengths 5 and
     * 3 give 3.
     */
    fun maxDuration(): Double {
        return if (nextLayer != null) {
            min(mainLayer.getVisibleLength(), nextLayer!!.getVisibleLength())
        } else mainLayer.getVisibleLength()
    }

    /**
     * With an incoming layer the transition ends fDuration after that layer starts; otherwise it
     * ends where the outgoing layer ends.
     */
    fun transitionEnd(): Double {
        return if (nextLayer != null) {
            nextLayerStart() + state.fDuration
        } else {
            mainLayer.getOutPoint()
        }
    }

    private fun nextLayerStart(): Double {
        // Zero when there is no incoming layer, so absoluteStart is then the owning layer's in
        // point.
        return nextLayer?.getInPoint() ?: 0.0
    }
    
    //variables defined by transition effect
    fun uniforms(): MutableMap<String, AEVariable> {
        return state.uniforms
    }

    fun isActive(curtime: Double): Boolean {
        if (nextLayer != null && transitionItem() != null) {
            return (curtime >= mainStart() && curtime < mainEnd())
        }

        return (curtime >= mainStart() && curtime < mainEnd())
    }

    fun refreshUniforms() {
        // Discards custom values and restores the effect's default uniforms; with no effect the
        // map stays empty.
        state.uniforms.clear()
        val transitionItem = transitionItem()
        if (transitionItem != null) {
            for (uniform in transitionItem.uniforms) {
                state.uniforms[uniform.name] = uniform.toVariable()
            }
        }

        layer.getLayerState().setModified(true)
        layer.nodeListeners.forEachListener { it.onNodeUpdated(this) }
        layer.notifyLayerChanged()
        layer.markChanged(true)
    }

    fun updateDuration(value: Double, fireCallback: Boolean): Boolean {
        // The value is limited first to maxDuration and then to the layer's time range; for
        // example a request of 4 with maxDuration 3 stores 3.
        var value = min(value, maxDuration())
        value = layer.clampToLayerTime(value)

        // An unchanged duration returns false and fires nothing.
        if (value == state.fDuration) {
            return false
        }

        state.fDuration = value

        // Without an incoming layer only the stored duration changes, and no notification is sent.
        if (nextLayer == null) {
            return true
        }

        // The incoming layer is moved so it starts exactly value before the outgoing out point,
        // e.g. out point 10 and duration 2 place it at 8, shifting by 8 minus its current in
        // point.
        var curStart = layer.clampToLayerTime(mainLayer.getOutPoint() - value)
        if (curStart != nextLayer!!.getInPoint()) {
            nextLayer!!.shiftTime(curStart - nextLayer!!.getInPoint())
        }

        layer.getLayerState().setModified(true) //times reassigned
        // Shifting the incoming layer changes times, so sublayer links are rebuilt before
        // listeners hear about it.
        layer.refreshSublayerLinks()

        if (fireCallback) {
            layer.nodeListeners.forEachListener { it.onNodeUpdated(this) }
        }

        layer.notifyLayerChanged()
        layer.markChanged(true)
        return true
    }

    fun setInterpolator(value: InterpolatorItem) {
        this.interpolator = value
        // Both the cache and the persisted state are updated so a reload restores the same easing.
        state.setInterpertor(value)
        layer.getLayerState().setModified(true)
        layer.nodeListeners.forEachListener { it.onNodeLinked(this) }
        layer.markChanged(true)
    }

    fun setTransitionItem(item: AETransitionItem?) {
        // Setting the same item again keeps the current uniforms and fires nothing.
        if (state.item == item) {
            return
        }
        // True when switching between having no effect and having one, the only case where
        // sublayer links are rebuilt.
        val oldIsFade = state.item == null || item == null
        state.item = item
        // Uniforms are reset to the new effect's defaults; custom values for the old effect are
        // dropped.
        state.uniforms.clear()
        if (item != null) {
            for (uniform in item.uniforms) {
                state.uniforms[uniform.name] = uniform.toVariable()
            }
            // An effect that carries both control points overrides the current easing with a curve
            // built from them.
            if (item.ctr0 != null && item.ctr1 != null) {
                val interpolator = InterpolatorItem.fromPath(item.ctr0, item.ctr1)
                setInterpolator(interpolator)
            }
        }

        layer.getLayerState().setModified(true)
        if (oldIsFade) {
            layer.refreshSublayerLinks()
        }
        layer.nodeListeners.forEachListener { it.onNodeAdded(this) }
        layer.notifyLayerChanged()
        layer.markChanged(true)
    }

    fun onTimeChanged(curtime: Double) {
        this.currentTime = curtime

        updateProgress()
    }

    fun replaceUniforms(map: Map<String, AEVariable>) {
        state.uniforms.clear()
        state.uniforms.putAll(map)
        layer.getLayerState().setModified(true)
        layer.nodeListeners.forEachListener { it.onNodeUpdated(this) }
        layer.markChanged(true)
    }

    /**
     * Passing false lets batch updates such as copyFor skip per-uniform listener calls; the layer
     * is still marked changed.
     */
    fun putUniform(name: String, value: Any, fireCallback: Boolean) {
        state.uniforms[name] = AEVariable(value)
        layer.getLayerState().setModified(true)

        if (fireCallback) {
            layer.nodeListeners.forEachListener { it.onNodeUpdated(this) }
        }

        layer.markChanged(true)
    }

    fun linkPrevious(preNode: TransitionNode?) {
        if (null == preNode) {
            // The first node of a chain has its outgoing layer moved so that its in point is 0.
            mainLayer.shiftTime(-mainLayer.getInPoint())
        }
        nextLayer ?: return

        if (timeContext.w()!! > maxDuration()) {
            timeContext.A(maxDuration())
        }

        // With an effect the incoming layer overlaps the outgoing tail by the duration and
        // progress is refreshed; without one it is butted against the outgoing out point with no
        // overlap.
        if (transitionItem() != null) {
            var tmpStart = layer.clampToLayerTime(mainLayer.getOutPoint() - timeContext.w()!!)
            if (tmpStart != nextLayer!!.getInPoint()) {
                nextLayer!!.shiftTime(tmpStart - nextLayer!!.getInPoint())
            }
            updateProgress()
        } else {
            var tmpStart = mainLayer.getOutPoint()
            if (tmpStart != nextLayer!!.getInPoint()) {
                nextLayer!!.shiftTime(tmpStart - nextLayer!!.getInPoint())
            }
        }

        layer.getLayerState().setModified(true)
    }

    fun updateProgress() {
        val curtime = currentTime
        // A zero duration would divide by zero, so progress falls back to 0 in that case and when
        // there is no effect or incoming layer.
        if (nextLayer != null && transitionItem() != null && state.fDuration > 0) {
            // Raw progress is not clamped: with the incoming layer at 8, duration 2 and time 9 it
            // is 0.5, but before 8 it is negative and past 10 it exceeds 1.
            val value = (curtime - nextLayer!!.getInPoint()) / state.fDuration
            _progress = value.toFloat()
        } else {
            _progress = 0f
        }
        // Every path passes through the easing, so even the fallback 0 is interpolated.
        _progress = resolveInterpolator().interpolator.getInterpolation(_progress)
    }

    fun copyFor(newlayer: TransitionLayer): TransitionNode {
        // The copy gets a cloned outgoing layer and no incoming layer.
        val oldMainLayer = mainLayer.clone()!!
        val node = TransitionNode(newlayer, oldMainLayer)
        node.name = name
        if (state.interpolateName != null) {
            val interpolator = KeyframeState.toInterpolator(state.interpolateName, state.interpolateParametes)
            node.setInterpolator(interpolator)
        }
        // The item is set after the interpolator, so an item with control points replaces the
        // copied easing, and its default uniforms are then overwritten by the loop below.
        node.setTransitionItem(transitionItem())
        node.timeContext.A(timeContext.w())
        for (entry in uniforms()) {
            // Listener calls are suppressed for each uniform during the copy.
            node.putUniform(entry.key, entry.value.getObj()!!, false)
        }
        return node
    }

    fun createEffect(): BaseEffect {
        val resDir = mainLayer.composition.rootDir
        val effectId = transitionItem()?.resId ?: ""
        // Effect resources live in a subdirectory of the composition root named after the effect's
        // resource id.
        val effectDir = FileUtils.getOrCreateSubDir(resDir, effectId)!!

        val effect = TransitionEffect(this, effectDir)

        for (entry in uniforms()) {
            // Uniforms whose value is null are not passed to the effect.
            if (entry.value.getObj() != null) {
                effect.putParam(entry.key, entry.value.getObj()!!)
            }
        }

        // The eased progress drives the effect's opacity.
        effect.opacity = progress
        return effect
    }

    fun isTransitioning(): Boolean {
        // Has no upper bound: it stays true after the overlap has ended.
        return transitionItem() != null && nextLayer != null && currentTime >= nextLayer!!.getInPoint()
    }

    fun absoluteEnd(): Double {
        return layer.getInPoint() + transitionEnd()
    }

    fun absoluteStart(): Double {
        return layer.getInPoint() + nextLayerStart()
    }

    fun cacheKey(): CacheKey2 {
        // Uniforms are copied into a new HashMap so later edits to the live map do not change this
        // key.
        return TransitionNodeDPF(nextLayerStart(), transitionEnd(), maxDuration(), resolveInterpolator(), transitionItem(), _progress, HashMap(uniforms()))
    }

    /**
     * Value snapshot of everything that affects a rendered transition frame, used as a cache key.
     */
    class TransitionNodeDPF(val transitionFrom: Double, val transitionEnd: Double, val maxDuration: Double, val interpolator: InterpolatorItem?, var item: AETransitionItem?, var shaderProgress: Float, val uniforms: Map<String, AEVariable>?): CacheKey2() {
        /**
         * Two keys match only when all seven fields match, uniforms compared by map equality.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false

            other as TransitionNodeDPF

            if (transitionFrom != other.transitionFrom) return false
            if (transitionEnd != other.transitionEnd) return false
            if (maxDuration != other.maxDuration) return false
            if (interpolator != other.interpolator) return false
            if (item != other.item) return false
            if (shaderProgress != other.shaderProgress) return false
            if (uniforms != other.uniforms) return false

            return true
        }

        override fun hashCode(): Int {
            // Combines the same seven fields as equals with the usual 31 multiplier, so equal keys
            // always hash alike.
            var result = transitionFrom.hashCode()
            result = 31 * result + transitionEnd.hashCode()
            result = 31 * result + maxDuration.hashCode()
            result = 31 * result + (interpolator?.hashCode() ?: 0)
            result = 31 * result + (item?.hashCode() ?: 0)
            result = 31 * result + shaderProgress.hashCode()
            result = 31 * result + (uniforms?.hashCode() ?: 0)
            return result
        }
    }
}

package app.animation.animatable

import app.async.Supplier2
import app.util2.ActionDispatcher
import app.util2.AppLogger
import app.util2.ListUtils
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation
import com.airbnb.lottie.persist.AnimatableState
import com.airbnb.lottie.value.Keyframe

/**
 * Delegates every AnimatableValue call to whatever instance query currently supplies. While none
 * is bound, reads return fallbacks: zero counts, static, not animating, null values, and writes
 * do nothing.
 */
class WrapperAnimatable<K, A> : AnimatableValue<K, A> {

    private val listeners = ActionDispatcher<AnimatableValue.AnimatableListener<K>>()

    // listen changing
    private val listener = object : AnimatableValue.AnimatableListener<K> {
        override fun onAddKeyframe(keyframe: Keyframe<K>) {
            listeners.dispatch { it.onAddKeyframe(keyframe) }
        }

        override fun onRemoveKeyframe(keyframe: Keyframe<K>) {
            listeners.dispatch { it.onRemoveKeyframe(keyframe) }
        }

        override fun onOtherKeyframeChanges() {
            listeners.dispatch { it.onOtherKeyframeChanges() }
        }

        override fun onAnimatableChange(animated: Boolean) {
            listeners.dispatch { it.onAnimatableChange(animated) }
        }
    }

    /**
     * Receives each of this wrapper's listeners so they are told their earlier keyframes are gone
     * after a swap.
     */
    private fun notifyListener(listener: AnimatableValue.AnimatableListener<K>) {
        listener.onOtherKeyframeChanges()
    }


    /**
     * Rebinds only when query returns a different instance. The old listener is detached first so
     * the previous animatable stops forwarding events. Listeners are told the keyframes changed
     * only when the new instance is non-null; unbinding to null sends nothing.
     */
    fun updateAnimatable() {
        @Suppress("UNCHECKED_CAST")
        val layerAnimation = query.get() as AnimatableValue<K, A>?
        if (animatable != layerAnimation) {
            // remove old listener
            animatable?.let {
                it.listeners.remove(listener)
                AppLogger.error("WrapperAnimatable", "remove old listener")
            }

            animatable = layerAnimation
            layerAnimation?.let {
                it.listeners.add(listener)
                // dispatch clear action
                listeners.dispatch { l -> notifyListener(l) }
            }
        }
    }

    /**
     * Stays null until updateAnimatable runs, so all delegation hits the fallbacks before the
     * first call.
     */
    var animatable: AnimatableValue<K, A>? = null

    /** Supplies the animatable to wrap; callers hand suppliers of raw or typed values. */
    val query: Supplier2<*>

    constructor(query: Supplier2<*>) {
        this.query = query
    }

    override fun getListeners(): ActionDispatcher<AnimatableValue.AnimatableListener<K>> = listeners

    override fun getState(): AnimatableState<K>? = animatable?.state

    override fun getStateId(): Long = animatable?.stateId ?: 0L

    override fun isStatic(): Boolean = animatable?.isStatic ?: true

    override fun isAnimating(): Boolean = animatable?.isAnimating ?: false

    override fun setStaticValue(value: K) {
        animatable?.setStaticValue(value)
    }

    override fun updateKeyframes(keyframes: List<Keyframe<K>>) {
        animatable?.updateKeyframes(keyframes)
    }

    override fun setModified(modified: Boolean) {
        animatable?.setModified(modified)
    }

    override fun copyKeyframes(): List<Keyframe<K>> = animatable?.copyKeyframes() ?: ListUtils.getScratchList()

    override fun removeAllKeyframes() {
        animatable?.removeAllKeyframes()
    }

    override fun getKeyframes(): List<Keyframe<K>> = animatable?.keyframes ?: ListUtils.getScratchList()

    override fun insertKeyframe(keyframe: Keyframe<K>, index: Int) {
        animatable?.insertKeyframe(keyframe, index)
    }

    override fun addKeyframe(keyframe: Keyframe<K>) {
        animatable?.addKeyframe(keyframe)
    }

    override fun removeKeyframe(keyframe: Keyframe<K>): Boolean = animatable?.removeKeyframe(keyframe) ?: false

    override fun getValueAtProgress(progress: Float): K? = animatable?.getValueAtProgress(progress)

    override fun getValueAtTime(compTime: Double): K? = animatable?.getValueAtTime(compTime)

    override fun resetToSingleStaticValue() {
        animatable?.resetToSingleStaticValue()
    }

    override fun keyframeCount(): Int = animatable?.keyframeCount() ?: 0

    override fun getKeyframeAtProgress(progress: Float): Keyframe<K>? = animatable?.getKeyframeAtProgress(progress)

    override fun removeKeyframesAt(frame: Double): Keyframe<K>? = animatable?.removeKeyframesAt(frame)

    override fun getKeyframe(index: Int): Keyframe<K>? = animatable?.getKeyframe(index)

    override fun findKeyframeAt(frame: Double): Keyframe<K>? = animatable?.findKeyframeAt(frame)

    override fun refreshKeyframes() {
        animatable?.refreshKeyframes()
    }

    /**
     * With nothing bound this is null, so a non-null K can fail at the caller's use site.
     */
    override fun getStartValue(): K? = animatable?.startValue

    override fun setAnimated(animated: Boolean, toTime: Double, redrawMode: Int) {
        animatable?.setAnimated(animated, toTime, redrawMode)
    }

    override fun setAnimatedNow(animated: Boolean, redrawMode: Int) {
        animatable?.setAnimatedNow(animated, redrawMode)
    }

    override fun replaceWithKeyframe(keyframe: Keyframe<K>) {
        animatable?.replaceWithKeyframe(keyframe)
    }

    override fun setContinuous(continuous: Boolean) {
        animatable?.setContinuous(continuous)
    }

    override fun isContinuous(): Boolean = animatable?.isContinuous ?: false

    override fun <T : BaseKeyframeAnimation<K, A>> getValueAnimation(): T? = animatable?.getValueAnimation()
}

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
 * is bound, reads return fallbacks: zero counts and duration, static, not empty, not animating,
 * null values, and writes do nothing.
 */
class MaterialController<K, A> : AnimatableValue<K, A> {

    fun finalize() {
        AppLogger.error("WrapperAnimatable", "finalize")
    }

    override val listeners = ActionDispatcher<(AnimatableValue.AnimatableListener<K>)>()
    override val keyframesCopy: List<Keyframe<K>> get() = animatable?.keyframesCopy ?: ListUtils.getScratchList()
    override val keyframeCount: Int get() = animatable?.keyframeCount ?: 0
    /**
     * With nothing bound this is an unchecked null cast, so a non-null K can fail at the caller's
     * use site.
     */
    override val startValue: K get() = animatable?.startValue ?: null as K
    override val isStatic: Boolean get() = animatable?.isStatic ?: true
    override val isEmpty: Boolean get() = (animatable?.isEmpty ?: false)
    override val keyframes : List<Keyframe<K>> get() {return animatable?.keyframes ?: ListUtils.getScratchList()}
    override val state: AnimatableState<K>? get() = animatable?.state
    override fun update() {
        animatable?.update()
    }

    // listen changing
    private val listener = object : AnimatableValue.AnimatableListener<K> {
        override fun onKeyframeAdded(keyframe: Keyframe<K>) {
            listeners.dispatch { it.onKeyframeAdded(keyframe) }
        }

        override fun onCleared() {
            listeners.dispatch { it.onCleared() }
        }

        override fun onKeyframeRemoved(keyframe: Keyframe<K>) {
            listeners.dispatch { it.onKeyframeRemoved(keyframe) }
        }

        override fun onCurrentKeyframeChanged(keyframe: Keyframe<K>) {
            listeners.dispatch { it.onCurrentKeyframeChanged(keyframe) }
        }

        override fun onAnimatedChanged(animated: Boolean) {
            listeners.dispatch { it.onAnimatedChanged(animated) }
        }
    }

    /**
     * Receives each of this wrapper's listeners so they are told their earlier keyframes are gone
     * after a swap.
     */
    private fun notifyListener(listener: AnimatableValue.AnimatableListener<K>) {
        listener.onCleared()
    }
    

    /**
     * Rebinds only when query returns a different instance. The old listener is detached first so
     * the previous animatable stops forwarding events. Listeners get onCleared only when the new
     * instance is non-null; unbinding to null sends nothing.
     */
    fun updateAnimatable() {
        val layerAnimation = query.get()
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
                listeners.dispatch { notifyListener(it) }
            }
        }
    }

    /**
     * Stays null until updateAnimatable runs, so all delegation hits the fallbacks before the
     * first call.
     */
    var animatable: AnimatableValue<K, A>? = null
    val query: Supplier2<AnimatableValue<K, A>>

    constructor(query: Supplier2<AnimatableValue<K, A>>) {
        this.query = query
    }


    override fun <T : BaseKeyframeAnimation<K, A>> getKeyframeAnimation(): T? {
        return animatable?.getKeyframeAnimation()
    }

    override fun clear() {
        animatable?.clear()
    }

    override fun containsKeyframe(keyframe: Keyframe<K>?): Boolean {
        return animatable?.containsKeyframe(keyframe) ?: false
    }

    override fun getKeyframe(idx: Int): Keyframe<K>? {
        return animatable?.getKeyframe(idx)
    }

    /**
     * idx is ignored; this sets the current keyframe, the same as setCurrentKeyframe.
     */
    override fun setKeyframeAt(keyframe: Keyframe<K>?, idx: Int) {
        animatable?.setCurrentKeyframe(keyframe)
    }

    override val duration: Long
        get() = animatable?.duration ?: 0L

    override fun getValueAt(time: Double): K? {
        return animatable?.getValueAt(time)
    }

    override fun setValue(value: K) {
        animatable?.setValue(value)
    }

    override fun <T : BaseKeyframeAnimation<K, A>> getAnimation(): T? {
        return animatable?.getAnimation()
    }

    override fun getInterpolatedKeyframe(time: Double): Keyframe<K>? {
        return animatable?.getInterpolatedKeyframe(time)
    }

    override fun getKeyframeAt(time: Double): Keyframe<K>? {
        return animatable?.getKeyframeAt(time)
    }

    override fun getValueForProgress(progress: Float): K? {
        return animatable?.getValueForProgress(progress)
    }

    override fun setAnimated(isAnimated: Boolean, redrawType: Int) {
        animatable?.setAnimated(isAnimated, redrawType)
    }

    override fun getKeyframeAtProgress(progress: Float): Keyframe<K>? {
        return animatable?.getKeyframeAtProgress(progress)
    }

    override fun setCurrentKeyframe(keyframe: Keyframe<K>?) {
        animatable?.setCurrentKeyframe(keyframe)
    }

    override fun notifyUpdate(isAnimated: Boolean, atFrame: Double, redrawType: Int) {
        animatable?.notifyUpdate(isAnimated, atFrame, redrawType)
    }

    override fun reset() {
        animatable?.reset()
    }

    override fun setKeyframes(keyframes: List<Keyframe<K>>?) {
        animatable?.setKeyframes(keyframes)
    }

    override fun setKeyframe(keyframe: Keyframe<K>?) {
        animatable?.setKeyframe(keyframe)
    }

    override fun setContinuous(continuous: Boolean) {
        animatable?.setContinuous(continuous)
    }

    override fun setModified(modified: Boolean) {
        animatable?.setModified(modified)
    }

    override val isAnimating: Boolean
        get() = animatable?.isAnimating ?: false

}

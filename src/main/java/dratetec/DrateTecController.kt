/*
 * Connects a Scene3DLayer's stored colour state to three keyframe animations (white balance,
 * saturation, contrast) and a tonemap property. The constructor reuses any animatable state
 * already held in the scene's drateTecState, or creates defaults and writes them back while
 * marking the scene modified. setProgress moves all three animations together, and getValue reads
 * their current values plus the tonemap into one DrateTecValue.
 */
package dratetec

import android.graphics.PointF
import app.animation.animatable.FloatAnimatable
import app.animation.animatable.PointFAnimatable
import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation
import com.airbnb.lottie.animation.keyframe.PointFKeyframeAnimation
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.model.layer.Scene3DLayer
import com.airbnb.lottie.persist.AnimatableState
import java.lang.ref.WeakReference

class DrateTecController(private val scene3DRef: WeakReference<Scene3DLayer>) {
    /**
     * Writes go through applyTonemap and reads through readTonemap, so the scene state is the only
     * store for the value.
     */
    val tonemapValue = ObservableProperty(::applyTonemap, ::readTonemap)
    val whiteBalanceAnimation: PointFAnimatable
    private val whiteBalanceKeyframes: PointFKeyframeAnimation
    val saturationAnimation: FloatAnimatable
    private val saturationKeyframes: FloatKeyframeAnimation
    val contrastAnimation: FloatAnimatable
    private val contrastKeyframes: FloatKeyframeAnimation
    private val tonemapPairs = ArrayList<Pair<Int?, Int?>>(8)
    val tonemap: Int
        get() = scene3D.getSceneState().tonemap

    /**
     * Throws if the layer has been garbage-collected, so callers must not outlive the scene.
     */
    val scene3D: Scene3DLayer
        get() = scene3DRef.get()!!

    /**
     * Each of the three blocks either wraps existing stored state or creates a default and stores
     * it with its id, so a second controller on the same scene reuses what the first one created.
     */
    init {
        val drateTecState = scene3D.getSceneState().drateTecState
        if (drateTecState.whiteBalanceState != null) {
            whiteBalanceAnimation = PointFAnimatable(scene3D.a, drateTecState.whiteBalanceState!!)
        } else {
            whiteBalanceAnimation = PointFAnimatable(scene3D.a, PointF(0f, 0f))
            drateTecState.whiteBalanceState = whiteBalanceAnimation.state as AnimatableState<PointF>
            drateTecState.whiteBalanceId = whiteBalanceAnimation.stateId
            scene3D.getSceneState().isModified = true
        }
        whiteBalanceKeyframes = whiteBalanceAnimation.createAnimation() as PointFKeyframeAnimation

        val drateTecState2 = scene3D.getSceneState().drateTecState
        if (drateTecState2.saturationState != null) {
            saturationAnimation = FloatAnimatable(scene3D.a, drateTecState2.saturationState!!)
        } else {
            // Saturation and contrast start at 1 and white balance at (0, 0) when nothing is
            // stored.
            saturationAnimation = FloatAnimatable(scene3D.a, 1f)
            drateTecState2.saturationState = saturationAnimation.state as AnimatableState<Float>
            drateTecState2.saturationId = saturationAnimation.stateId
            scene3D.getSceneState().isModified = true
        }
        saturationKeyframes = saturationAnimation.createAnimation() as FloatKeyframeAnimation

        val drateTecState3 = scene3D.getSceneState().drateTecState
        if (drateTecState3.contrastState != null) {
            contrastAnimation = FloatAnimatable(scene3D.a, drateTecState3.contrastState!!)
        } else {
            contrastAnimation = FloatAnimatable(scene3D.a, 1f)
            drateTecState3.contrastState = contrastAnimation.state as AnimatableState<Float>
            drateTecState3.constratId = contrastAnimation.stateId
            scene3D.getSceneState().isModified = true
        }
        contrastKeyframes = contrastAnimation.createAnimation() as FloatKeyframeAnimation
    }

    /**
     * Assumes each keyframe animation has a current value; a null from any of them throws.
     */
    fun getValue(): DrateTecValue {
        val whiteBalance = whiteBalanceKeyframes.getCurrentValue()
        val contrast = contrastKeyframes.getCurrentValue()
        val saturation = saturationKeyframes.getCurrentValue()
        return DrateTecValue(tonemap, whiteBalance!!, contrast!!, saturation!!)
    }

    /**
     * All three animations share one progress value, so they stay in step along the same timeline.
     */
    fun setProgress(progress: Float) {
        whiteBalanceKeyframes.setProgress(progress)
        contrastKeyframes.setProgress(progress)
        saturationKeyframes.setProgress(progress)
    }

    private fun applyTonemap(value: Int?): Int? {
        val scene3D = scene3D
        val sceneState = scene3D.getSceneState()
        // The scene is marked changed only when setTonemap reports a change, so writing the same
        // value again triggers nothing.
        val changed = sceneState.setTonemap(value!!)
        if (changed) {
            scene3D.markChanged(true)
        }
        return value
    }

    private fun readTonemap(): Int? {
        val scene3D = scene3D
        return scene3D.getSceneState().tonemap
    }
}

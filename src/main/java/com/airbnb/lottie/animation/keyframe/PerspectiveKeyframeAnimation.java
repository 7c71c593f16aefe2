/*
 * Animates a PerspectiveValue between keyframes, handing the blending to
 * PerspectiveUtils.interpolate and adding a step rule for shape layers. isShapeLayer is fixed at
 * construction from the composition's layer. getValueAt finds the keyframe for a progress value,
 * eases it, and passes createValue a completion flag taken from linear progress. getValue takes
 * that flag from the progress it is given.
 */
package com.airbnb.lottie.animation.keyframe;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.PerspectiveValue;
import com.airbnb.lottie.value.Keyframe;

import app.animation.animatable.PerspectiveAnimatable;
import app.geometry.PerspectiveUtils;
import app.util2.ThreadPools;

public class PerspectiveKeyframeAnimation  extends ObjectKeyframeAnimation<PerspectiveValue> {
    /**
     * True only when the composition's target is a Layer of type Shape; it is false for any other
     * target, including null.
     */
    public final boolean isShapeLayer;

    public PerspectiveKeyframeAnimation(PerspectiveAnimatable animatable) {
        super(animatable);
        Object targetObject = animatable.getComposition().getLayer();
        isShapeLayer = targetObject instanceof Layer && Layer.LayerType.Shape.equals(((Layer) targetObject).getLayerType());
    }

    @Override
    public synchronized PerspectiveValue getCurrentValue() {
        // The main thread reads the main progress and other threads the render-side progress, so each thread samples
        // its own progress value.
        return getValueAt(ThreadPools.isOnMainThread() ? getMainProgress() : getProgress());
    }

    @Override
    public PerspectiveValue getValue(Keyframe<PerspectiveValue> keyframe, float keyframeProgress) {
        return createValue(keyframe, keyframeProgress, keyframeProgress >= 1.0f);
    }

    @Override
    public synchronized PerspectiveValue getValueAt(float progress) {
        Keyframe<PerspectiveValue> keyframe = getKeyframe(progress);
        if (keyframe == null) {
            // A progress value with no keyframe yields a default PerspectiveValue, never null.
            return new PerspectiveValue();
        }
        float keyframeProgress = getInterpolation(keyframe, progress);
        // The flag comes from linear progress, so the step in createValue flips when the
        // keyframe's time runs out, not when the eased value reaches 1.
        boolean keyframeCompletedSynchronously = getLinearProgress(keyframe, progress) >= 1.0f;
        return createValue(keyframe, keyframeProgress, keyframeCompletedSynchronously);
    }

    public final PerspectiveValue createValue(Keyframe<PerspectiveValue> keyframe, float progress, boolean keyframeCompletedSynchronously) {
        PerspectiveValue startValue = new PerspectiveValue(keyframe.getStartValue());
        // A keyframe without an end value holds its start, and both names then refer to one
        // object.
        PerspectiveValue endValue = keyframe.getEndValue() == null ? startValue : new PerspectiveValue(keyframe.getEndValue());

        // On shape layers, when only one of the two keys has independent corners and the other
        // key is not an identity, the value steps between the keys instead of interpolating.
        if (isShapeLayer) {
            boolean useCornerValue = startValue.hasIndependentCorners() != endValue.hasIndependentCorners();
            if (useCornerValue) {
                // For example, if the start has independent corners and the end has none but is
                // not an identity, the start is returned until the keyframe completes, and the end
                // is returned after that.
                PerspectiveValue flattenedValue = startValue.hasIndependentCorners() ? endValue : startValue;
                if (!flattenedValue.isIdentity()) {
                    return keyframeCompletedSynchronously ? endValue : startValue;
                }
            }
        }
        return PerspectiveUtils.interpolate(startValue, endValue, progress, keyframeCompletedSynchronously);
    }
}

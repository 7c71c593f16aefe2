/*
 * Interpolates gradient colors into a newly allocated GradientColor on each call. The number of
 * positions and colors in the result is fixed once, when the animation is built.
 */
package com.airbnb.lottie.animation.keyframe;

import app.animation.animatable.AnimatableValue;

import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.value.Keyframe;

public class GradientColorKeyframeAnimation
        extends ObjectKeyframeAnimation<GradientColor> {

    /**
     * Taken from the start value of keyframe 0, or 0 when that value is null. Every result has
     * this many entries, whatever size later keyframes have.
     */
    public int colorCount;

    public GradientColorKeyframeAnimation(AnimatableValue<GradientColor, ?> colorKeyframeAnimations) {
        super(colorKeyframeAnimations, colorKeyframeAnimations.getStateId());

        GradientColor gradientColor = colorKeyframeAnimations.getKeyframe(0).getStartValue();
        colorCount = gradientColor != null? gradientColor.getSize() : 0;
    }

    @Override
    public GradientColor getValue(Keyframe<GradientColor> keyframe, float interpolationProgress
    ) {

        // Unlike the other subclasses, this one does not repair a missing start value before
        // interpolating.
        GradientColor result = new GradientColor(new float[colorCount], new int[colorCount]);
        result.lerp(keyframe.getStartValue(), keyframe.getEndValue(), interpolationProgress);
        return result;
    }
}

/*
 * Bundles a transform animation with an opacity animation and, when the model supplies them, fill
 * and stroke opacity animations. The constructor builds every animation from the TransformValue
 * model. addAnimations and setProgress run the base transform work first and then forward to each
 * opacity animation that exists, so all of them stay on the same progress.
 */
package com.airbnb.lottie.animation.keyframe;

import androidx.annotation.Nullable;

import app.animation.animatable.TransformValue;

import com.airbnb.lottie.model.layer.BaseLayer;

public class MultiKeyframeAnimation extends PureTransformKeyframeAnimation {
    public BaseKeyframeAnimation<Float, Float> opacity;
    @Nullable
    public final BaseKeyframeAnimation<?, Float> startOpacity;
    @Nullable public final BaseKeyframeAnimation<?, Float> endOpacity;

    public MultiKeyframeAnimation(TransformValue model) {
        super(model);
        opacity = model.getOpacity().createAnimation();
        // A missing fill or stroke opacity leaves the final field null; every later use checks for
        // null first.
        if (model.getFillOpacity() != null)
            startOpacity = model.getFillOpacity().createAnimation();
        else
            startOpacity = null;
        if (model.getStrokeOpacity() != null)
            endOpacity = model.getStrokeOpacity().createAnimation();
        else endOpacity = null;
    }

    public BaseKeyframeAnimation<?, Float> getOpacity() {
        return opacity;
    }

    @Override
    public void addAnimations(BaseLayer layer) {
        super.addAnimations(layer);
        layer.addKeyframe(opacity);
        // Only non-null opacity animations are registered, so the layer never receives a null
        // keyframe.
        if (startOpacity != null)
            layer.addKeyframe(startOpacity);
        if (endOpacity != null)
            layer.addKeyframe(endOpacity);
    }

    @Override
    public void setProgress(float progress) {
        super.setProgress(progress);
        opacity.setProgress(progress);
        if (startOpacity != null)
            startOpacity.setProgress(progress);
        if (endOpacity != null)
            endOpacity.setProgress(progress);
    }

}

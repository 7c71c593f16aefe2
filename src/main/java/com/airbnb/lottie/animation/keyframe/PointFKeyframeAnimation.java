/*
 * Interpolates a PointF linearly between a keyframe's start and end, holding the start when no end
 * is set, and repairs a keyframe or animated value that lacks a start value.
 */
package com.airbnb.lottie.animation.keyframe;

import android.graphics.PointF;

import com.airbnb.lottie.value.Keyframe;

import app.animation.animatable.AnimatableValue;
import app.util2.AppLogger;

public class PointFKeyframeAnimation extends ObjectKeyframeAnimation<PointF>{
    public PointFKeyframeAnimation(AnimatableValue<PointF, ?> value) {
        super(value);
    }

    @Override
    public PointF getValue(Keyframe<PointF> keyframe, float progress) {
        if (keyframe.getStartValue() == null) {
            AppLogger.error("p3d", "Missing values for keyframe for pointf");
            if (keyframe.getEndValue() != null) {
                keyframe.setValue(keyframe.getEndValue());
            } else {
                value.resetToSingleStaticValue();
            }
        }
        // When nothing could be repaired, a fresh PointF becomes the static value and a separate
        // zero PointF is returned.
        if (keyframe.getStartValue() == null) {
            PointF p = new PointF();
            value.setStaticValue(p);
            return new PointF();
        }

        PointF startValue = keyframe.getStartValue();
        PointF endValue = keyframe.getEndValue() == null
                ? startValue : keyframe.getEndValue();

        // For example, start (0, 0), end (8, 4) and progress 0.25 give (2, 1).
        PointF point = new PointF();
        point.set(
                startValue.x + (endValue.x - startValue.x) * progress,
                startValue.y + (endValue.y - startValue.y) * progress);
        return point;
    }
}

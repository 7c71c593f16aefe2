/*
 * Computes the skew value for a keyframe by linear interpolation of the X and Y rotations. Start
 * and end values may arrive as either SkewXY or AnchorPoint, so toSkewXY first converts them to
 * SkewXY. A keyframe with no start value is repaired from its end value, or the animation is
 * reset. If it still has no start value, a zero SkewXY is returned.
 */
package com.airbnb.lottie.animation.keyframe;

import app.animation.animatable.AnimatableValue;
import app.geometry.MiscUtils;
import app.util2.AppLogger;

import com.airbnb.lottie.persist.AnchorPoint;
import com.airbnb.lottie.persist.SkewXY;
import com.airbnb.lottie.value.Keyframe;

public class SkewKeyframeAnimation extends ObjectKeyframeAnimation<SkewXY> {

    public SkewKeyframeAnimation(AnimatableValue<SkewXY, SkewXY> animation) {
        super(animation);
    }

    @Override
    public SkewXY getValue(Keyframe<SkewXY> keyframe, float keyframeProgress) {
        // Repair step: it reuses the end value when there is one. Otherwise it resets the whole
        // animation to a single static value.
        if (keyframe.getStartValue() == null) {
            AppLogger.error("p3d", "Missing values for keyframe for skew");
            if (keyframe.getEndValue() != null) {
                keyframe.setValue(keyframe.getEndValue());
            } else {
                value.resetToSingleStaticValue();
            }
        }
        // The repair may still leave no start value, so this check returns a default SkewXY
        // instead of failing below.
        if (keyframe.getStartValue() == null) {
            return new SkewXY();
        }

        SkewXY startTRV = toSkewXY(keyframe.getStartValue());
        // A missing end value makes the keyframe hold its start value: both lerps then give the
        // start rotations.
        SkewXY endTRV = keyframe.getEndValue() != null ? toSkewXY(keyframe.getEndValue()) : startTRV;
        // The anchor is not interpolated. At progress exactly 0 with a start anchor, the start
        // anchor is used; every other progress uses the end anchor. For example, xRotation 10 to
        // 30 at progress 0.5 gives 20, with the end anchor.
        if (keyframeProgress == 0 && startTRV.getAnchorpoint() != null) {
            return new SkewXY(MiscUtils.lerp(startTRV.getXRotation(), endTRV.getXRotation(), keyframeProgress),
                    MiscUtils.lerp(startTRV.getYRotation(), endTRV.getYRotation(), keyframeProgress), startTRV.getAnchorpoint());
        } else
            return new SkewXY(MiscUtils.lerp(startTRV.getXRotation(), endTRV.getXRotation(), keyframeProgress),
                    MiscUtils.lerp(startTRV.getYRotation(), endTRV.getYRotation(), keyframeProgress), endTRV.getAnchorpoint());

    }

    /**
     * Accepts null, SkewXY or AnchorPoint. An AnchorPoint becomes a SkewXY that carries only its
     * anchor, converted to PointF, with default rotations.
     */
    public SkewXY toSkewXY(Object value) {
        if (value == null)
            return null;
        if (value instanceof SkewXY)
            return (SkewXY) value;
        else if (value instanceof AnchorPoint) {
            AnchorPoint anchorPoint = (AnchorPoint) value;
            SkewXY skewXY = new SkewXY();
            if (anchorPoint.getAnchorPoint() != null)
                skewXY.anchorpoint = anchorPoint.getAnchorPoint().toPointF();
            return skewXY;
        }
        // Any other value type is rejected here rather than cast.
        throw new IllegalStateException("unsupport type:" + value.getClass().toString());
    }
}

/*
 * Produces the anchor point of a keyframe at a given interpolated progress, and accepts either
 * AnchorPoint or SkewXY values from the keyframe. A missing start value is first repaired by
 * copying the end value or by resetting the whole animatable to a static value. After that, static
 * keyframes return a new object built from the start value. Animated ones are interpolated per
 * axis, both for the anchor point and for its adjust value.
 */
package com.airbnb.lottie.animation.keyframe;

import app.animation.animatable.AnimatableValue;
import app.util2.AppLogger;

import com.airbnb.lottie.persist.AnchorPoint;
import com.airbnb.lottie.persist.SkewXY;
import com.airbnb.lottie.value.Keyframe;

public class AnchorPointKeyframeAnimation
        extends ObjectKeyframeAnimation<AnchorPoint>{


    public AnchorPointKeyframeAnimation(AnimatableValue<AnchorPoint, ?> pathKeyframes) {
        super(pathKeyframes);

    }

    @Override
    public AnchorPoint getValue(Keyframe<AnchorPoint> keyframe, float interpolationProgress) {
        // The repair writes into the keyframe or the animatable itself, so later reads see the
        // repaired state. A reset does not change the keyframe object passed in, which is why the
        // null check is repeated below and then falls back to a default AnchorPoint.
        if(keyframe.getStartValue()==null){
            AppLogger.error("p3d","Missing values for keyframe for anchorpoint");
            if(keyframe.getEndValue()!=null){
                keyframe.setValue(keyframe.getEndValue());
            }else{
                value.resetToSingleStaticValue();
            }
        }

        if(keyframe.getStartValue()==null){

            return new AnchorPoint();
        }

        // A static keyframe has no end to blend toward, so only its start value is converted and
        // wrapped in a new AnchorPoint.
        if(keyframe.isStatic()){
            AnchorPoint value1 = keyframe.getStartValue();
            return new AnchorPoint(toAnchorPoint(value1));
        }else{
            // Anchor point and adjust value are interpolated per axis, so x going from 10 to 30 at
            // progress 0.25 gives 10 + 20 * 0.25 = 15. A null end value holds the start value.
            AnchorPoint value1 = toAnchorPoint(keyframe.getStartValue());
            AnchorPoint value2 = keyframe.getEndValue() != null ? toAnchorPoint(keyframe.getEndValue()) : value1;
            AnchorPoint anchorPoint = new AnchorPoint();
            anchorPoint.set(
                    value1.getAnchorPoint().x+(value2.getAnchorPoint().x-value1.getAnchorPoint().x)*interpolationProgress,
                    value1.getAnchorPoint().y+(value2.getAnchorPoint().y-value1.getAnchorPoint().y)*interpolationProgress,
                    value1.getAnchorPoint().z+(value2.getAnchorPoint().z-value1.getAnchorPoint().z)*interpolationProgress);
            anchorPoint.setAdjustValue(
                    value1.getAdjustValue().x+(value2.getAdjustValue().x-value1.getAdjustValue().x)*interpolationProgress,
                    value1.getAdjustValue().y+(value2.getAdjustValue().y-value1.getAdjustValue().y)*interpolationProgress,
                    value1.getAdjustValue().z+(value2.getAdjustValue().z-value1.getAdjustValue().z) * interpolationProgress
                    );
            return anchorPoint;
        }


    }



    /**
     * An AnchorPoint is returned as is, and a SkewXY yields a new AnchorPoint built from its
     * anchorpoint field. Null gives null, and any other type throws IllegalStateException.
     */
    public AnchorPoint toAnchorPoint(Object value) {
        if(value==null) return null;
        if(value instanceof AnchorPoint){
            return (AnchorPoint) value;
        }else if(value instanceof SkewXY){
            SkewXY skewXY = (SkewXY) value;
            return new AnchorPoint(skewXY.anchorpoint);
        }else{
            throw new IllegalStateException("unsupport type:"+value.getClass().toString());
        }
    }
}

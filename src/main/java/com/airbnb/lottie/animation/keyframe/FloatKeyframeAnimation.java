/*
 * Produces the float value of a keyframe at an interpolated progress. A missing start value is
 * first repaired from the end value or by resetting the animatable, and 0 is returned if no start
 * value remains.
 */
package com.airbnb.lottie.animation.keyframe;

import app.animation.animatable.AnimatableValue;
import app.geometry.MiscUtils;
import app.util2.AppLogger;

import com.airbnb.lottie.value.Keyframe;

public class FloatKeyframeAnimation
        extends ObjectKeyframeAnimation<Float> {


    public FloatKeyframeAnimation(AnimatableValue<Float, ?> pathKeyframes) {
        super(pathKeyframes, pathKeyframes.getStateId());

    }

    @Override
    public Float getValue(Keyframe<Float> keyframe, float interpolationProgress) {
        // A null start is replaced by the end value. If both are null, the animatable is reset and
        // the check below returns 0.
        if(keyframe.getStartValue()==null){
            AppLogger.error("p3d","Missing values for keyframe for float");
            if(keyframe.getEndValue()!=null){
                keyframe.setValue(keyframe.getEndValue());
            }else{
                value.resetToSingleStaticValue();
            }
        }

        if(keyframe.getStartValue()==null){

            return 0f;
        }

        {
            // Floats are linearly interpolated.
            float start = keyframe.getStartValue();
            // Unboxing a null end value throws NullPointerException. A start of 2 and an end of 6
            // at progress 0.25 give 3.
            float end = keyframe.getEndValue();
            return MiscUtils.lerp(start, end, interpolationProgress);
        }



    }





}

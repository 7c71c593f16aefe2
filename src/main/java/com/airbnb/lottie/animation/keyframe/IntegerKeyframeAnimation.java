package com.airbnb.lottie.animation.keyframe;

import app.animation.animatable.AnimatableValue;
import app.geometry.MiscUtils;
import app.util2.AppLogger;

import com.airbnb.lottie.value.Keyframe;

public class IntegerKeyframeAnimation
        extends ObjectKeyframeAnimation<Integer> {


    public IntegerKeyframeAnimation(AnimatableValue<Integer, ?> pathKeyframes) {
        super(pathKeyframes, pathKeyframes.getStateId());

    }

    @Override
    public Integer getValue(Keyframe<Integer> keyframe, float interpolationProgress) {
        // A missing start is logged and then filled from the end value or by resetting the
        // animatable. If it is still missing, the result is 0.
        if(keyframe.getStartValue()==null){
            AppLogger.error("p3d","Missing values for keyframe for int");
            if(keyframe.getEndValue()!=null){
                keyframe.setValue(keyframe.getEndValue());
            }else{
                value.resetToSingleStaticValue();
            }
        }

        if(keyframe.getStartValue()==null){

            return 0;
        }
        // Unboxing a null end value throws NullPointerException. The values are ARGB colors (light,
        // mesh and text colors), so they are blended channel by channel.
        int start = keyframe.getStartValue();
        int end = keyframe.getEndValue();
        return MiscUtils.interpolateColor(start, end, interpolationProgress);
    }

}

/*
 * Interpolates int arrays element by element between a keyframe's start and end values. A missing
 * start value is first repaired from the end value or by resetting the animatable, and null is
 * returned if no start value remains.
 */
package com.airbnb.lottie.animation.keyframe;

import app.animation.animatable.AnimatableValue;
import app.geometry.MiscUtils;
import app.util2.AppLogger;

import com.airbnb.lottie.value.Keyframe;

public class IntArrayKeyframeAnimation
        extends ObjectKeyframeAnimation<int[]> {


    public IntArrayKeyframeAnimation(AnimatableValue<int[], ?> pathKeyframes) {
        super(pathKeyframes, pathKeyframes.getStateId());

    }

    @Override
    public int[] getValue(Keyframe<int[]> keyframe, float interpolationProgress) {
        // A null start is replaced by the end value. If both are null, the animatable is reset and
        // the check below returns null.
        if(keyframe.getStartValue()==null){
            AppLogger.error("p3d","Missing values for keyframe for intar");
            if(keyframe.getEndValue()!=null){
                keyframe.setValue(keyframe.getEndValue());
            }else{
                value.resetToSingleStaticValue();
            }
        }

        if(keyframe.getStartValue()==null){

            return null;
        }

        {
            //直接内插int数组

            int[] start = keyframe.getStartValue();
            int[] end = keyframe.getEndValue();

            // Start and end must have equal lengths. A null end throws NullPointerException on
            // end.length.
            if(start.length!=end.length){
                throw new IllegalStateException(String.format("float array start length:%d is not equal to end length:%d", start.length, end.length));
            }
            if(start.length==0){
                return new int[0];
            }
            int[] ret = new int[start.length];
            for(int i=0;i<start.length;i++){
                // Each element is interpolated independently into a new array. Start {0, 100} and
                // end {10, 200} at progress 0.5 give {5, 150}.
                ret[i] = MiscUtils.lerp(start[i],end[i], interpolationProgress);
            }
            return ret;
        }



    }





}

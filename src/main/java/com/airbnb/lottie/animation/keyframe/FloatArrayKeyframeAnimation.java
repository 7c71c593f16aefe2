/*
 * Interpolates float arrays element by element between a keyframe's start and end values. It first
 * applies the same missing-start repair as the other keyframe animations, returning null if no
 * start value remains. A callback set on the FloatArrayAnimatable, when present, replaces the
 * built-in interpolation entirely and skips the length checks.
 */
package com.airbnb.lottie.animation.keyframe;

import app.animation.animatable.AnimatableValue;
import app.animation.animatable.FloatArrayAnimatable;
import app.animation.animatable.ValueInterpolator;
import app.geometry.MiscUtils;
import app.util2.AppLogger;

import com.airbnb.lottie.value.Keyframe;

public class FloatArrayKeyframeAnimation
        extends ObjectKeyframeAnimation<float[]> {


    public FloatArrayKeyframeAnimation(AnimatableValue<float[], ?> pathKeyframes) {
        super(pathKeyframes, pathKeyframes.getStateId());

    }

    @Override
    public float[] getValue(Keyframe<float[]> keyframe, float interpolationProgress) {
        // A null start is replaced by the end value. If the end is null too, the whole animatable
        // is reset, and the repeated check below returns null.
        if(keyframe.getStartValue()==null){
            AppLogger.error("p3d","Missing values for keyframe for floatarr");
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
            //直接内插float数组
            float[] start = keyframe.getStartValue();
            float[] end = keyframe.getEndValue();

            // The animatable must be a FloatArrayAnimatable, or the cast throws
            // ClassCastException. The callback receives the arrays unchecked, including a null
            // end.
            final ValueInterpolator callback = ((FloatArrayAnimatable) getAnimatable()).callback;
            if(callback!=null){
                Object ret = callback.interpolate(start, end, interpolationProgress);
                return (float[]) ret;
            }
            // Start and end must have equal lengths. A null end throws NullPointerException here
            // because end.length is read.
            if(start.length!=end.length){
                throw new IllegalStateException(String.format("float array start length:%d is not equal to end length:%d", start.length, end.length));
            }
            if(start.length==0){
                return new float[0];
            }
            float[] ret = new float[start.length];
            for(int i=0;i<start.length;i++){
                // Each element is interpolated independently into a new array. Start {0, 10} and
                // end {4, 20} at progress 0.5 give {2, 15}.
                ret[i] = MiscUtils.lerp(start[i],end[i], interpolationProgress);
            }
            return ret;
        }



    }





}

/*
 * Persists one light: its type, two flags, a begin/end time range and nine optional
 * AnimatableState properties covering position, direction, color, intensity, falloff, cone angles
 * and sun settings. isModified reports true if this object or any non-null property state is
 * modified. setModified(false) also clears every property state. clone copies the scalar fields
 * and clones each non-null property state. migrateFrameToTime and migrateLongTimeToDouble move the
 * time range from frame indices or long times into the double fields.
 */
package com.airbnb.lottie.persist;

import android.graphics.PointF;

import layout.ae.persist.BaseState;

import org.nustaq.serialization.annotations.Version;

public class LightState extends BaseState{

    /**
     * Values for lightType; the LightType annotation tags fields meant to hold them.
     */
    public static final int kLightType_Direct = 0;
    public static final int kLightType_Point = 1;
    public static final int kLightType_Spot = 2;
    public static final int kLightType_Sun = 3;

    /**
     * Declares no members; it only tags lightType.
     */
    public @interface LightType{

    }

    @LightType
    public int lightType = kLightType_Sun;
    public AnimatableState<Point3D> positionState;
    public AnimatableState<Point3D> directionState;
    public AnimatableState<Integer> colorState;
    public AnimatableState<Float> intensityState;
    public AnimatableState<Float> fallOffState;

    public AnimatableState<PointF> innerAndOutAngleState;
    public AnimatableState<Float> sunAngularRadiusState;
    public AnimatableState<Float> sunHaloSizeState;
    public AnimatableState<Float> sunHaloFalloffState;

    public boolean castShadow = false;
    public boolean castLight = true;

    /**
     * -1 means no frame index is waiting to be converted; migrateFrameToTime resets it to -1 after
     * converting.
     */
    public long beginFrame = -1;
    @Version(14)
    public long beginTime;
    public Long endFrame;
    @Version(14)
    public Long endTime;
    //reinit add for migrate
    @Version(41)
    public double fBeginTime;
    @Version(41)
    public Double fEndTime;

    /**
     * Double.MIN_VALUE marks fBeginTime as not yet filled from beginTime; migrateLongTimeToDouble
     * checks for that value.
     */
    public LightState(){
        fBeginTime = Double.MIN_VALUE;
    }

    /**
     * Setting fBeginTime to 0 makes migrateLongTimeToDouble skip this state.
     */
    public LightState(int id){
        fBeginTime = 0;
    }


    /**
     * Checks this object's own flag first, then each property state in turn. It returns at the
     * first modified one and skips null states.
     */
    @Override
    public boolean isModified() {
        if(super.isModified()){
            return true;
        }

        if(positionState != null && positionState.isModified()){
            return true;
        }

        if(directionState != null && directionState.isModified()){
            return true;
        }

        if(colorState != null && colorState.isModified()){
            return true;
        }

        if(intensityState != null && intensityState.isModified()){
            return true;
        }

        if(fallOffState != null && fallOffState.isModified()){
            return true;
        }

        if(innerAndOutAngleState != null && innerAndOutAngleState.isModified()){
            return true;
        }

        if(sunAngularRadiusState != null && sunAngularRadiusState.isModified()){
            return true;
        }

        if(sunHaloSizeState != null && sunHaloSizeState.isModified()){
            return true;
        }

        if(sunHaloFalloffState != null && sunHaloFalloffState.isModified()){
            return true;
        }

        return false;
    }

    public void migrateFrameToTime(float frameRate){
        if(beginFrame == -1){
            migrateLongTimeToDouble();
            return;
        }

        // The begin time is truncated to a whole number before it is stored, while the end keeps
        // its fraction. For example, beginFrame 3 at frameRate 33.3 gives 99, and endFrame 6 gives
        // 199.8.
        fBeginTime = (long) ((long)beginFrame * frameRate);
        beginFrame = -1;

        fEndTime = endFrame == null ? null : Double.valueOf(endFrame * frameRate);
        endFrame = null;

        setModified(true);
    }


    public void migrateLongTimeToDouble(){
        // Runs only while fBeginTime holds the sentinel. It copies beginTime and endTime, keeps a
        // null end as null, and does not touch the modified flag.
        if(fBeginTime == Double.MIN_VALUE){
            fBeginTime = beginTime;
            if(endTime != null){
                fEndTime = (double) endTime;
            }else{
                fEndTime = null;
            }
        }
    }

    /**
     * Passing true marks only this object. Passing false also clears each non-null property state,
     * so isModified then reports false for the whole light.
     */
    @Override
    public void setModified(boolean modified) {
        super.setModified(modified);

        if(modified == false){
            if(positionState != null){
                positionState.setModified(modified);
            }

            if(directionState != null){
                directionState.setModified(modified);
            }

            if(colorState != null){
                colorState.setModified(modified);
            }

            if(intensityState != null){
                intensityState.setModified(modified);
            }

            if(fallOffState != null){
                fallOffState.setModified(modified);
            }

            if(innerAndOutAngleState != null){
                innerAndOutAngleState.setModified(modified);
            }

            if(sunAngularRadiusState != null){
                sunAngularRadiusState.setModified(modified);
            }

            if(sunHaloSizeState != null){
                sunHaloSizeState.setModified(modified);
            }

            if(sunHaloFalloffState != null){
                sunHaloFalloffState.setModified(modified);
            }
        }

    }

    @Override
    public LightState clone() {

        LightState light = new LightState();

        // After the BaseState copy, the fields are set one by one. Property states are cloned
        // rather than shared, so editing the copy's animation leaves this light unchanged, and
        // null states stay null.
        copyTo(light,false);

        light.lightType = lightType;
        light.castShadow = castShadow;
        light.castLight = castLight;
        light.beginFrame = beginFrame;
        light.endFrame = endFrame;

        //copy animate state
        if(positionState != null){
            light.positionState = positionState.clone();
        }

        if(directionState != null){
            light.directionState = directionState.clone();
        }

        if(colorState != null){
            light.colorState = colorState.clone();
        }

        if(intensityState != null){
            light.intensityState = intensityState.clone();
        }

        if(fallOffState != null){
            light.fallOffState = fallOffState.clone();
        }

        if(innerAndOutAngleState != null){
            light.innerAndOutAngleState = innerAndOutAngleState.clone();
        }

        if(sunAngularRadiusState != null){
            light.sunAngularRadiusState = sunAngularRadiusState.clone();
        }

        if(sunHaloSizeState != null){
            light.sunHaloSizeState = sunHaloSizeState.clone();
        }

        if(sunHaloFalloffState != null){
            light.sunHaloFalloffState = sunHaloFalloffState.clone();
        }

        light.beginTime = beginTime;
        light.endTime = endTime;

        light.fBeginTime = fBeginTime;
        light.fEndTime = fEndTime;

        return light;
    }
}

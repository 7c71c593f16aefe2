/*
 * Holds the persisted settings of a camera: a projection type, a time span, and animatable states
 * for position, field of view, direction, rotation and exposure. Fields tagged with @Version mark
 * later additions to the serialized form. Two migration methods move older frame-based or
 * long-based span values into the double fields fStartTime and fEndTime, and mark the state
 * modified. isModified reports a change if the base state or any non-null child state is modified,
 * while setModified(false) also clears the flag on every child.
 */
package com.airbnb.lottie.persist;

import layout.ae.persist.BaseState;

import org.nustaq.serialization.annotations.Version;

public class CameraState extends BaseState {
    /**
     * Values stored in cameraType; a new camera starts as orthographic.
     */
    public static final int kCameraType_Ortho = 0;
    public static final int kCameraType_Perspective = 1;

    /**
     * Marker used on cameraType to show it holds one of the kCameraType constants; it declares no
     * members.
     */
    public @interface CameraType {
    }

    ;
    @CameraType
    public int cameraType = kCameraType_Ortho;
    /**
     * -1 means no frame-based start is stored, and migrateFrameToTime returns at once on that
     * value.
     */
    public long beginFrame = -1;
    /**
     * Null means no end frame; migration turns a null endFrame into a null fEndTime.
     */
    public Long endFrame;

    @Version(6)
    public boolean fovIsSet = false;

    //look+pos
    public AnimatableState<Point3D> positionState;
    public AnimatableState<Float> fovInDegreeState;
    //origin+dir
    public AnimatableState<Point3D> directionState;
    public AnimatableState<Point3D> rotateState;
    //exposure
    public AnimatableState<Point3D> exposureState;

    @Version(14)
    public Long endTime;
    @Version(14)
    public long startTime;

    @Version(41)
    public Double fEndTime;
    // Double.MIN_VALUE marks a start time not yet migrated from startTime
    @Version(41)
    public double fStartTime = Double.MIN_VALUE;

    public CameraState() {
    }

    /**
     * The int argument is not read; setting fStartTime to 0.0 replaces the sentinel, so a later
     * migrateLongTimeToDouble leaves this state alone.
     */
    public CameraState(int i) {
        fStartTime = 0.0;
    }

    @Override
    public boolean isModified() {
        // Returns true on the first modified part found; null child states count as unmodified.
        if (super.isModified()) {
            return true;
        }
        if (positionState != null && positionState.isModified()) {
            return true;
        }
        if (fovInDegreeState != null && fovInDegreeState.isModified()) {
            return true;
        }
        if (exposureState != null && exposureState.isModified()) {
            return true;
        }
        if (rotateState != null && rotateState.isModified()) {
            return true;
        }
        if (directionState != null && directionState.isModified()) {
            return true;
        }
        return false;
    }

    /**
     * Turns frame numbers into times by multiplying by the length of one frame. For example,
     * beginFrame 30 and endFrame 60 with oneFrame 0.04 give fStartTime of about 1.2 and fEndTime
     * of about 2.4, since the product is a float widened to double.
     */
    public void migrateFrameToTime(float oneFrame) {
        if (beginFrame == -1) {
            return;
        }
        fStartTime = beginFrame * oneFrame;
        // Resetting beginFrame to -1 makes any later call a no-op, so the conversion runs once.
        beginFrame = -1;
        fEndTime = endFrame == null ? null : (double) (endFrame * oneFrame);
        endFrame = null;
        setModified(true);
    }

    public void migrateLongTimeToDouble() {
        // Runs only while fStartTime still holds the sentinel. For example, startTime 500 and a
        // null endTime give fStartTime 500.0 and a null fEndTime.
        if (fStartTime == Double.MIN_VALUE) {
            fStartTime = startTime;
            fEndTime = endTime != null ? endTime.doubleValue() : null;
            setModified(true);
        }
    }

    @Override
    public void setModified(boolean isModified) {
        super.setModified(isModified);
        // Only clearing reaches the children; setting true marks this state alone and leaves each
        // child's flag as it was.
        if (!isModified) {
            if (exposureState != null) {
                exposureState.setModified(false);
            }
            if (positionState != null) {
                positionState.setModified(isModified);
            }
            if (fovInDegreeState != null) {
                fovInDegreeState.setModified(isModified);
            }

            if (rotateState != null) {
                rotateState.setModified(isModified);
            }
            if (directionState != null) {
                directionState.setModified(isModified);
            }
        }
    }

    @Override
    public CameraState clone() {
        CameraState cs = new CameraState();
        // The base class copies its own part; every camera field below is assigned by hand.
        copyTo(cs, false);
        cs.cameraType = cameraType;
        cs.beginFrame = beginFrame;
        cs.endFrame = endFrame;

        // Each non-null child state is cloned rather than shared by reference; a null child stays
        // null in the copy.
        if (exposureState != null)
            cs.exposureState = exposureState.clone();

        if (fovInDegreeState != null)
            cs.fovInDegreeState = fovInDegreeState.clone();
        cs.fovIsSet = fovIsSet;

        if (positionState != null)
            cs.positionState = positionState.clone();

        if (rotateState != null)
            cs.rotateState = rotateState.clone();

        if (directionState != null)
            cs.directionState = directionState.clone();

        // Long and Double are immutable, so sharing these references does not tie the two states
        // together.
        cs.startTime = startTime;
        cs.endTime = endTime;

        cs.fStartTime = fStartTime;
        cs.fEndTime = fEndTime;

        return cs;
    }
}

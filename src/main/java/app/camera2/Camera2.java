/*
 * Holds one camera's animated properties, each backed by an entry in a shared CameraState:
 * position, rotation, direction, exposure and an optional field of view. Both constructors build
 * the animations from stored state, creating defaults where an entry is missing and writing them
 * back into the state. setProgress moves every keyframe animation to one progress value, and
 * getCameraTransform reads their current values into a CameraInfo on a single reused CameraNode.
 * Until the fov animation is edited, the field of view is computed from the world coordinates
 * rather than taken from it.
 */
package app.camera2;

import app.animation.animatable.AnimatableValue;
import app.animation.animatable.FloatAnimatable;
import app.animation.animatable.Point3DAnimatable;
import app.graph.CameraInfo;
import app.graph.CameraNode;
import app.render.CameraLayer;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.Point3DKeyframeAnimation;
import com.airbnb.lottie.model.layer.Scene3DLayer;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.CameraState;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.Keyframe;

import animation.keyframe.WorldCoordinates;

public class Camera2 {
    public Point3DAnimatable directionAnimation;
    public Point3DKeyframeAnimation directionKeyframeAnimation;
    public FloatAnimatable fovAnimation;
    public FloatKeyframeAnimation fovKeyframeAnimation;
    public Scene3DLayer layer;
    public Point3DAnimatable positionAnimation;
    public Point3DKeyframeAnimation positionKeyframeAnimation;
    public Point3DAnimatable exposureAnimation;
    public Point3DKeyframeAnimation exposureKeyframeAnimation;
    public Point3DAnimatable rotationAnimation;
    public Point3DKeyframeAnimation rotationKeyframeAnimation;
    /**
     * Shared backing store: each animatable created here writes its state into it, and time or fov
     * edits set its modified flag.
     */
    public CameraState cameraState;
    public CameraNode cameraNode;
    /**
     * Records which fov animation already has the edit listener, so the listener is attached once
     * per animation.
     */
    private FloatAnimatable fovListenerTarget;

    /**
     * A fresh state starts from new CameraState(0) with only the camera type set; type 0 skips the
     * fov branch.
     */
    public Camera2(Scene3DLayer scene3DLayer, @CameraState.CameraType int cameraType) {
        this.layer = scene3DLayer;
        cameraState = new CameraState(0);
        cameraState.cameraType = cameraType;
        if (isDefaultCamera()) {
            initPositionAnimation();
        } else {
            initAnimationsWithFov();
        }
    }

    public Camera2(Scene3DLayer scene3DLayer, CameraState cameraState) {
        this.layer = scene3DLayer;
        this.cameraState = cameraState;
        cameraState.migrateLongTimeToDouble();
        if (isDefaultCamera()) {
            initPositionAnimation();
        } else {
            initAnimationsWithFov();
        }
    }

    public float calculateFov(WorldCoordinates worldCoordinates) {
        // Uses the z of the position at progress 0, not the current position. If top/2 equals
        // scaleY, atan gives 0.7854, dividing by 0.017453292 gives 45.0, and doubling gives 90.0.
        float scaleY = worldCoordinates.scaleY(this.positionKeyframeAnimation.getValueAt(0.0f).z);
        return ((float) Math.atan((worldCoordinates.getTop() / 2.0f) / scaleY)) / 0.017453292f * 2.0f;
    }

    public boolean isTimeInRange(double time) {
        // The range is half-open: with start 0 and end 5, time 5 is out. A null end time leaves
        // the range open.
        return getStartTime() <= time && (getEndTime() == null || getEndTime() > time);
    }

    public double getStartTime() {
        return this.cameraState.fStartTime;
    }

    public Double getEndTime() {
        return this.cameraState.fEndTime;
    }

    public float getDistance() {
        // Twice the larger side of the composition; for example, 1080 by 1920 gives 3840. This is
        // the default z of the position.
        return Math.max(this.layer.getComposition().getWidth(), this.layer.getComposition().getHeight()) * 2.0f;
    }

    /**
     * For each of exposure, rotation and direction, an existing stored state is reused. Otherwise
     * a default value is created and its state is stored back, so a later save includes it. The
     * keyframe casts depend on the animatables producing those concrete types.
     */
    public void initTransformAnimations() {
        AnimatableState<Point3D> animatableState = this.cameraState.exposureState;
        if (animatableState != null) {
            this.exposureAnimation = new Point3DAnimatable(this.layer.a, animatableState);
        } else {
            this.exposureAnimation = new Point3DAnimatable(this.layer.a, new Point3D(16.0f, 0.008f, 100.0f));
            this.cameraState.exposureState = this.exposureAnimation.getState();
        }
        this.exposureKeyframeAnimation = (Point3DKeyframeAnimation) this.exposureAnimation.getValueAnimation();
        AnimatableState<Point3D> animatableState2 = this.cameraState.rotateState;
        if (animatableState2 != null) {
            this.rotationAnimation = new Point3DAnimatable(this.layer.a, animatableState2);
        } else {
            this.rotationAnimation = new Point3DAnimatable(this.layer.a, new Point3D());
            this.cameraState.rotateState = this.rotationAnimation.getState();
        }
        this.rotationKeyframeAnimation = (Point3DKeyframeAnimation) this.rotationAnimation.getValueAnimation();
        AnimatableState<Point3D> animatableState3 = this.cameraState.directionState;
        if (animatableState3 != null) {
            this.directionAnimation = new Point3DAnimatable(this.layer.a, animatableState3);
        } else {
            this.directionAnimation = new Point3DAnimatable(this.layer.a, new Point3D(0.0f, 0.0f, 0.0f));
            this.cameraState.directionState = this.directionAnimation.getState();
        }
        this.directionKeyframeAnimation = (Point3DKeyframeAnimation) this.directionAnimation.getValueAnimation();
    }

    /**
     * The animation is created once, from the computed field of view. The listener below is added
     * once per animation.
     */
    public void initFovAnimation() {
        // The new animation's state is stored as fovInDegreeState, so it persists with the camera
        // from then on.
        if (this.fovAnimation == null) {
            FloatAnimatable floatAnimatable = new FloatAnimatable(this.layer.a, calculateFov(this.layer.getContainerParent().Nc()));
            this.fovAnimation = floatAnimatable;
            this.cameraState.fovInDegreeState = floatAnimatable.getState();
            this.fovKeyframeAnimation = (FloatKeyframeAnimation) this.fovAnimation.getValueAnimation();
        }
        // A fov animation restored in initAnimationsWithFov has no listener yet, so the first call
        // here attaches one; repeated calls add none.
        if (this.fovListenerTarget == this.fovAnimation) {
            return;
        }
        this.fovListenerTarget = this.fovAnimation;
        // Any edit of the fov animation marks the fov as explicitly set
        this.fovAnimation.getListeners().add(new AnimatableValue.AnimatableListener<Float>() {
            @Override
            public void onAddKeyframe(Keyframe<Float> keyframe) {
                // Checking the flag first means only the first edit marks the state modified. The
                // same check repeats in each callback below.
                if (!Camera2.this.cameraState.fovIsSet) {
                    Camera2.this.cameraState.fovIsSet = true;
                    Camera2.this.cameraState.setModified(true);
                }
            }

            @Override
            public void onOtherKeyframeChanges() {
                if (!Camera2.this.cameraState.fovIsSet) {
                    Camera2.this.cameraState.fovIsSet = true;
                    Camera2.this.cameraState.setModified(true);
                }
            }

            @Override
            public void onRemoveKeyframe(Keyframe<Float> keyframe) {
                if (!Camera2.this.cameraState.fovIsSet) {
                    Camera2.this.cameraState.fovIsSet = true;
                    Camera2.this.cameraState.setModified(true);
                }
            }

            @Override
            public void onAnimatableChange(boolean z) {
                if (!Camera2.this.cameraState.fovIsSet) {
                    Camera2.this.cameraState.fovIsSet = true;
                    Camera2.this.cameraState.setModified(true);
                }
            }
        });
    }

    /**
     * Position defaults to (0, 0, getDistance()); this path never restores a fov animation.
     */
    public void initPositionAnimation() {
        initTransformAnimations();
        AnimatableState<Point3D> animatableState = this.cameraState.positionState;
        if (animatableState != null) {
            this.positionAnimation = new Point3DAnimatable(this.layer.a, animatableState);
        } else {
            this.positionAnimation = new Point3DAnimatable(this.layer.a, new Point3D(0.0f, 0.0f, getDistance()));
            this.cameraState.positionState = this.positionAnimation.getState();
        }
        this.positionKeyframeAnimation = (Point3DKeyframeAnimation) this.positionAnimation.getValueAnimation();
    }

    /**
     * Same position setup as initPositionAnimation. A fov animation is only restored when one was
     * stored; none is created here, and getFovAnimation creates one on demand.
     */
    public void initAnimationsWithFov() {
        initTransformAnimations();
        AnimatableState<Point3D> animatableState = this.cameraState.positionState;
        if (animatableState != null) {
            this.positionAnimation = new Point3DAnimatable(this.layer.a, animatableState);
        } else {
            this.positionAnimation = new Point3DAnimatable(this.layer.a, new Point3D(0.0f, 0.0f, getDistance()));
            this.cameraState.positionState = this.positionAnimation.getState();
        }
        this.positionKeyframeAnimation = (Point3DKeyframeAnimation) this.positionAnimation.getValueAnimation();
        AnimatableState<Float> animatableState2 = this.cameraState.fovInDegreeState;
        if (animatableState2 != null) {
            this.fovAnimation = new FloatAnimatable(this.layer.a, animatableState2);
            this.fovKeyframeAnimation = (FloatKeyframeAnimation) this.fovAnimation.getValueAnimation();
        }
    }

    public boolean isDefaultCamera() {
        return this.cameraState.cameraType == 0;
    }

    public boolean isCustomCamera() {
        return this.cameraState.cameraType == 1;
    }

    public FloatAnimatable getFovAnimation() {
        // Calling this creates the fov animation lazily and attaches the listener, so it is the
        // entry point for editing the fov.
        initFovAnimation();
        return this.fovAnimation;
    }

    public float getFov(WorldCoordinates worldCoordinates) {
        // An existing but never-edited fov animation is ignored, and the computed value is
        // returned instead.
        if (this.fovAnimation == null || !this.cameraState.fovIsSet) {
            return calculateFov(worldCoordinates);
        }
        return this.fovKeyframeAnimation.getCurrentValue().floatValue();
    }

    public CameraInfo buildCameraParams(WorldCoordinates worldCoordinates) {
        // Reads current values, so setProgress must come first for the wanted time; the fov
        // follows the getFov rule.
        return new CameraInfo(this.positionKeyframeAnimation.getCurrentValue(), this.rotationKeyframeAnimation.getCurrentValue(), this.directionKeyframeAnimation.getCurrentValue(), this.exposureKeyframeAnimation.getCurrentValue(), isDefaultCamera(), getFov(worldCoordinates), worldCoordinates.getLeft(), worldCoordinates.getTop(), 1.0d, 50.0d);
    }

    public void setStartTime(double f) {
        CameraState cameraState = this.cameraState;
        // Exact comparison: the state is only marked modified when the value actually changes.
        if (cameraState.fStartTime != f) {
            cameraState.fStartTime = f;
            this.cameraState.setModified(true);
        }
    }

    public void setEndTime(Double num) {
        // When either value is null, the reference check detects null-to-value and value-to-null
        // changes; otherwise values are compared numerically. Null means an open end time.
        if (num == null || this.cameraState.fEndTime == null ? this.cameraState.fEndTime != num : Double.compare(num.doubleValue(), this.cameraState.fEndTime.doubleValue()) != 0) {
            CameraState cameraState2 = this.cameraState;
            cameraState2.fEndTime = num;
            cameraState2.setModified(true);
        }
    }

    public void setProgress(float f) {
        // The fov animation may not exist, while the other four are always created by the
        // constructors.
        BaseKeyframeAnimation baseKeyframeAnimation = this.fovKeyframeAnimation;
        if (baseKeyframeAnimation != null) {
            baseKeyframeAnimation.setProgress(f);
        }
        this.positionKeyframeAnimation.setProgress(f);
        this.rotationKeyframeAnimation.setProgress(f);
        this.exposureKeyframeAnimation.setProgress(f);
        this.directionKeyframeAnimation.setProgress(f);
    }

    public CameraNode getCameraTransform(WorldCoordinates worldCoordinates) {
        CameraInfo buildCameraParams = buildCameraParams(worldCoordinates);
        // The node is created once with the name "camera" and then gets fresh camera info on every
        // call.
        if (this.cameraNode == null) {
            this.cameraNode = new CameraLayer("camera", buildCameraParams);
        }
        this.cameraNode.setCameraInfo(buildCameraParams);
        return this.cameraNode;
    }
}

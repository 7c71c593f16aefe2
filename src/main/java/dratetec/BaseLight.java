/*
 * Wraps the persisted LightState of one light in a 3D scene layer and animates its parameters over
 * time. A static factory picks the subclass from lightType. initProperties builds one animatable
 * per property, either from saved state or from a default whose state it writes back into
 * lightState. update samples each keyframe animation at a given time and writes the values onto a
 * node that createNode builds lazily. The setters flag lightState as modified only when a value
 * really changes.
 */
package dratetec;

import android.graphics.Color;

import app.animation.animatable.FloatAnimatable;
import app.animation.animatable.IntegerAnimatable;
import app.graph.ParamNode;

import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.IntegerKeyframeAnimation;
import com.airbnb.lottie.model.layer.Scene3DLayer;
import com.airbnb.lottie.persist.LightState;

public abstract class BaseLight {
    public Scene3DLayer layer;
    public LightState lightState;

    public IntegerAnimatable colorAnimation;
    public IntegerKeyframeAnimation colorKeyframes;

    public FloatAnimatable intensityAnimation;
    public FloatKeyframeAnimation intensityKeyframes;

    /**
     * Maps lightType 3 to SunLight, 0 to DirectionalLight, 1 to PointLight and 2 to SpotLight, and
     * returns null for any other value. Only SunLight's constructor runs initProperties, so the
     * other three keep null animations until initProperties is called.
     */
    public static BaseLight create(LightState lightState, Scene3DLayer layer) {
        if (lightState.lightType == 3) {
            return new SunLight(layer, lightState);
        } else if (lightState.lightType == 0) {
            return new DirectionalLight(layer, lightState);
        } else if (lightState.lightType == 1) {
            return new PointLight(layer, lightState);
        } else if (lightState.lightType == 2) {
            return new SpotLight(layer, lightState);
        }
        return null;
    }

    public BaseLight(Scene3DLayer layer, LightState lightState) {
        // A null state is replaced by a fresh LightState(0), so the lightState field is never null
        // after construction.
        if (lightState == null) {
            lightState = new LightState(0);
        }
        this.layer = layer;
        this.lightState = lightState;
    }

    public void setCastLight(boolean castLight) {
        // The value is written and flagged only on a real change, so setting the current value
        // leaves the state unmodified.
        if (castLight != lightState.castLight) {
            lightState.castLight = castLight;
            lightState.setModified(true);
        }
    }

    public void setCastShadow(boolean castShadow) {
        if (lightState.castShadow != castShadow) {
            lightState.castShadow = castShadow;
            lightState.setModified(true);
        }
    }

    public abstract ParamNode createNode();

    /**
     * Active on the half-open range [begin, end). With begin 1.0 and end 3.0, time 1.0 is active
     * and time 3.0 is not. A null end means the light stays active from begin onwards.
     */
    public boolean isActiveAt(double time) {
        boolean active = time >= getBeginTime();
        if (active) {
            if (getEndTime() == null) {
                active = true;
            } else {
                active = getEndTime() > time;
            }
        }
        return active;
    }

    public double getBeginTime() {
        return lightState.fBeginTime;
    }

    public Double getEndTime() {
        return lightState.fEndTime;
    }

    public int getLightType() {
        return lightState.lightType;
    }

    /**
     * When the state holds no color or intensity, a default is built and its state is stored back
     * into lightState, so later loads reuse it; the modified flag is not set for this. With
     * lighting enabled the defaults are white (255,255,255) and 70000, otherwise gray
     * (153,153,153) and 110000.
     */
    public void initProperties() {
        boolean isEnabled = Scene3DLayer.isLightingEnabled(layer);
        // 颜色与强度
        if (lightState.colorState != null) {
            colorAnimation = new IntegerAnimatable(layer.a, lightState.colorState);
        } else {
            int gray = isEnabled?255:153;
            colorAnimation = new IntegerAnimatable(layer.a, Color.rgb(gray,gray, gray));
            lightState.colorState = colorAnimation.getState();
        }
        // The keyframe view is created from the animatable just built, and update reads only these
        // keyframe fields.
        colorKeyframes = (IntegerKeyframeAnimation)colorAnimation.createAnimation();

        if (lightState.intensityState != null) {
            intensityAnimation = new FloatAnimatable(layer.a, lightState.intensityState);
        } else {
            float gray = isEnabled?70000f:110000f;
            intensityAnimation = new FloatAnimatable(layer.a, gray);
            lightState.intensityState = intensityAnimation.getState();
        }
        intensityKeyframes = (FloatKeyframeAnimation)intensityAnimation.createAnimation();
    }


    public void setBeginTime(double beginTime) {
        if (lightState.fBeginTime != beginTime) {
            lightState.fBeginTime = beginTime;
            lightState.setModified(true);
        }
    }

    public void setEndTime(Double endTime) {
        boolean modified = false;
        // Two non-null end times are compared by value with Double.compare. In the other branch at
        // least one side is null, so the reference test is true exactly when one of them is null
        // and the other is not.
        if ((endTime != null) && (lightState.fEndTime != null)) {
            if (Double.compare(endTime, lightState.fEndTime) != 0) {
                modified = true;
            }
        } else {
            if (lightState.fEndTime != endTime) {
                modified = true;
            }
        }
        if (modified) {
            lightState.fEndTime = endTime;
            lightState.setModified(true);
        }
    }

    /**
     * In the subclasses shown, createNode caches its node, so every call writes onto the same
     * node: color as an int value and intensity as a float value. The null checks skip any
     * property whose animatable was never built.
     */
    public void update(float time) {
        ParamNode node = createNode();
        if (colorAnimation != null) {
            colorKeyframes.setProgress(time);
            node.setIntValue(colorKeyframes.getValue());
        }
        if (intensityAnimation != null) {
            intensityKeyframes.setProgress(time);
            node.setFloatValue(intensityKeyframes.getValue());
        }
    }
}

/*
 * Sun light built on the directional light, adding an animated angular radius, halo size and halo
 * falloff. Unlike the other lights, its constructor runs initProperties itself, so a SunLight
 * returned by the factory is ready for update. update runs the directional and base updates first,
 * then writes the three sun values onto the same node.
 */
package dratetec;

import app.animation.animatable.FloatAnimatable;
import app.graph.ParamNode;
import app.graph.Vector3Node;

import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation;
import com.airbnb.lottie.model.layer.Scene3DLayer;
import com.airbnb.lottie.persist.LightState;

import app.render.LightNode;

public class SunLight extends DirectionalLight {
    public FloatAnimatable sunAngularRadiusAnimation;
    public FloatKeyframeAnimation sunAngularRadiusKeyframes;

    public FloatAnimatable sunHaloSizeAnimation;
    public FloatKeyframeAnimation sunHaloSizeKeyframes;

    public FloatAnimatable sunHaloFalloffAnimation;
    public FloatKeyframeAnimation sunHaloFalloffKeyframes;

    public SunLight(Scene3DLayer layer, LightState lightState) {
        super(layer, lightState);
        // DirectionalLight's constructor has just set type 0, so it is overwritten here.
        lightState.lightType = 3;
        // Runs the whole chain: base color and intensity, then direction with its version upgrade,
        // then the sun values.
        initProperties();
    }

    @Override
    public ParamNode createNode() {
        if (directionNode == null) {
            // DirectionalLight.update casts this node to PositionNode and this class's update
            // casts it to Vector3Node, so LightNode has to be both.
            directionNode = new LightNode("sun light");
        }
        return directionNode;
    }

    @Override
    public void initProperties() {
        super.initProperties();
        if (lightState.sunAngularRadiusState != null) {
            sunAngularRadiusAnimation = new FloatAnimatable(layer.a, lightState.sunAngularRadiusState);
        } else {
            // The defaults are 0.545 for angular radius, 10 for halo size and 80 for halo falloff.
            // Each is written back into lightState when absent.
            sunAngularRadiusAnimation = new FloatAnimatable(layer.a, 0.545f);
            lightState.sunAngularRadiusState = sunAngularRadiusAnimation.getState();
        }
        sunAngularRadiusKeyframes = (FloatKeyframeAnimation)sunAngularRadiusAnimation.createAnimation();

        if (lightState.sunHaloSizeState != null) {
            sunHaloSizeAnimation = new FloatAnimatable(layer.a, lightState.sunHaloSizeState);
        } else {
            sunHaloSizeAnimation = new FloatAnimatable(layer.a, 10f);
            lightState.sunHaloSizeState = sunHaloSizeAnimation.getState();
        }
        sunHaloSizeKeyframes = (FloatKeyframeAnimation)sunHaloSizeAnimation.createAnimation();


        if (lightState.sunHaloFalloffState != null) {
            sunHaloFalloffAnimation = new FloatAnimatable(layer.a, lightState.sunHaloFalloffState);
        } else {
            sunHaloFalloffAnimation = new FloatAnimatable(layer.a, 80f);
            lightState.sunHaloFalloffState = sunHaloFalloffAnimation.getState();
        }
        sunHaloFalloffKeyframes = (FloatKeyframeAnimation)sunHaloFalloffAnimation.createAnimation();
    }

    @Override
    public void update(float time) {
        super.update(time);
        if (sunAngularRadiusAnimation != null) {
            sunAngularRadiusKeyframes.setProgress(time);
        }
        if (sunHaloSizeAnimation != null) {
            sunHaloSizeKeyframes.setProgress(time);
        }
        if (sunHaloFalloffAnimation != null) {
            sunHaloFalloffKeyframes.setProgress(time);
        }
        Vector3Node node = (Vector3Node)createNode();
        // The axes are not filled in name order: angular radius goes to X, halo size to Z and halo
        // falloff to Y.
        node.setX(sunAngularRadiusKeyframes.getValue());
        node.setZ(sunHaloSizeKeyframes.getValue());
        node.setY(sunHaloFalloffKeyframes.getValue());
    }
}

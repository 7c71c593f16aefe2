/*
 * Point light that adds an animated 3D position and a falloff value to the base color and
 * intensity. When these are absent from lightState, the defaults are the origin and falloff 1.0,
 * and their states are written back. update writes the position with setPosition and the falloff
 * with setDepth on the cached node, after the base values.
 */
package dratetec;

import app.animation.animatable.FloatAnimatable;
import app.animation.animatable.Point3DAnimatable;
import app.graph.ParamNode;
import app.graph.Point3DNode;

import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.Point3DKeyframeAnimation;
import com.airbnb.lottie.model.layer.Scene3DLayer;
import com.airbnb.lottie.persist.LightState;
import com.airbnb.lottie.persist.Point3D;

public class PointLight extends BaseLight {
    public Point3DNode pointNode;

    public Point3DAnimatable positionAnimation;
    public Point3DKeyframeAnimation positionKeyframes;

    public FloatAnimatable fallOffAnimation;
    public FloatKeyframeAnimation fallOffKeyframes;

    public PointLight(Scene3DLayer layer, LightState lightState) {
        super(layer, lightState);
        lightState.lightType = 1;
    }

    @Override
    public ParamNode createNode() {
        if (pointNode == null) {
            // update casts this node to Point3DNode, so the render PointLight has to be one; it is
            // built once and reused.
            pointNode = new app.render.PointLight("point");
        }
        return pointNode;
    }

    @Override
    public void initProperties() {
        super.initProperties();
        if (lightState.positionState != null) {
            positionAnimation = new Point3DAnimatable(layer.a, lightState.positionState);
        } else {
            // A new Point3D is created per light, so no instance shares its default position
            // object.
            Point3D center = new Point3D(0,0,0);
            positionAnimation = new Point3DAnimatable(layer.a, center);
            lightState.positionState = positionAnimation.getState();
        }
        positionKeyframes = (Point3DKeyframeAnimation)positionAnimation.createAnimation();

        if (lightState.fallOffState != null) {
            fallOffAnimation = new FloatAnimatable(layer.a, lightState.fallOffState);
        } else {
            fallOffAnimation = new FloatAnimatable(layer.a, 1.0f);
            lightState.fallOffState = fallOffAnimation.getState();
        }
        fallOffKeyframes = (FloatKeyframeAnimation)fallOffAnimation.createAnimation();
    }

    @Override
    public void update(float time) {
        super.update(time);
        Point3DNode node = (Point3DNode) createNode();
        if (positionAnimation != null) {
            positionKeyframes.setProgress(time);
            node.setPosition(positionKeyframes.getValue());
        }
        if (fallOffAnimation != null) {
            fallOffKeyframes.setProgress(time);
            // The falloff value is carried in the node's depth slot.
            node.setDepth(fallOffKeyframes.getValue());
        }
    }
}

/*
 * Spot light with an animated position, direction, falloff and a pair of cone angles on top of the
 * base color and intensity. initProperties fills each property from lightState or from a default
 * whose state it writes back. update samples all four and maps them onto the cached node: position
 * to setPosition, direction to setRotation, falloff to setZoom and the angle pair to setAnchor.
 */
package dratetec;

import android.graphics.PointF;

import app.animation.animatable.FloatAnimatable;
import app.animation.animatable.Point3DAnimatable;
import app.animation.animatable.PointFAnimatable;
import app.graph.ParamNode;
import app.graph.PointNode;

import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.Point3DKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.PointFKeyframeAnimation;
import com.airbnb.lottie.model.layer.Scene3DLayer;
import com.airbnb.lottie.persist.LightState;
import com.airbnb.lottie.persist.Point3D;

public class SpotLight extends BaseLight {
    public Point3DAnimatable positionAnimation;
    public Point3DKeyframeAnimation positionKeyframes;

    public Point3DAnimatable directionAnimation;
    public Point3DKeyframeAnimation directionKeyframes;

    public FloatAnimatable fallOffAnimation;
    public FloatKeyframeAnimation fallOffKeyframes;

    /**
     * The x component holds the inner cone angle and the y component the outer one, in radians.
     */
    public PointFAnimatable angleAnimation;
    public PointFKeyframeAnimation angleKeyframes;

    public PointNode spotNode;

    public SpotLight(Scene3DLayer layer, LightState lightState) {
        super(layer, lightState);
        lightState.lightType = 2;
    }

    @Override
    public ParamNode createNode() {
        if (spotNode == null) {
            // update casts this node to PointNode, so the render SpotLight has to be one; it is
            // built once and reused.
            spotNode = new app.render.SpotLight("spotlight");
        }
        return spotNode;
    }

    @Override
    public void initProperties() {
        super.initProperties();
        if (lightState.positionState != null) {
            positionAnimation = new Point3DAnimatable(layer.a, lightState.positionState);
        } else {
            // Default position, used only when the state has none.
            Point3D center = new Point3D(0.22,0.25,0.03);
            positionAnimation = new Point3DAnimatable(layer.a, center);
            lightState.positionState = positionAnimation.getState();
        }
        positionKeyframes = (Point3DKeyframeAnimation)positionAnimation.createAnimation();

        if (lightState.directionState != null) {
            directionAnimation = new Point3DAnimatable(layer.a, lightState.directionState);
        } else {
            // Default direction; its z component is zero.
            Point3D direction = new Point3D(-0.27,-0.21,0.0);
            directionAnimation = new Point3DAnimatable(layer.a, direction);
            lightState.directionState = directionAnimation.getState();
        }
        directionKeyframes = (Point3DKeyframeAnimation)directionAnimation.createAnimation();

        if (lightState.fallOffState != null) {
            fallOffAnimation = new FloatAnimatable(layer.a, lightState.fallOffState);
        } else {
            fallOffAnimation = new FloatAnimatable(layer.a, 1.0f);
            lightState.fallOffState = fallOffAnimation.getState();
        }
        fallOffKeyframes = (FloatKeyframeAnimation)fallOffAnimation.createAnimation();

        if (lightState.innerAndOutAngleState != null) {
            angleAnimation = new PointFAnimatable(layer.a, lightState.innerAndOutAngleState);
        } else {
            // 内外锥角（弧度）
            PointF default_angle = new PointF(0.5235988f, 0.7853982f);
            // 0.5235988 and 0.7853982 radians are about 30 and 45 degrees, so by default the outer
            // cone is wider than the inner one.
            angleAnimation = new PointFAnimatable(layer.a, default_angle);
            lightState.innerAndOutAngleState = angleAnimation.getState();
        }
        angleKeyframes = (PointFKeyframeAnimation)angleAnimation.createAnimation();
    }

    @Override
    public void update(float time) {
        super.update(time);
        // This is the same cached node that the base update has just written color and intensity
        // onto.
        PointNode node = (PointNode) createNode();

        if (positionAnimation != null) {
            positionKeyframes.setProgress(time);
            node.setPosition(positionKeyframes.getValue());
        }
        if (directionAnimation != null) {
            directionKeyframes.setProgress(time);
            // The direction vector is passed through the node's rotation setter.
            node.setRotation(directionKeyframes.getValue());
        }
        if (fallOffAnimation != null) {
            fallOffKeyframes.setProgress(time);
            node.setZoom(fallOffKeyframes.getValue());
        }
        if (angleAnimation != null) {
            angleKeyframes.setProgress(time);
            // The inner and outer angle pair is passed through the node's anchor setter.
            node.setAnchor(angleKeyframes.getValue());
        }
    }
}

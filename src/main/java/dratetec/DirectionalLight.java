/*
 * Directional light whose animated direction is written as the node's position. initProperties
 * adds a direction animation after the base color and intensity. It also upgrades old saved
 * states: a state at version 63 or lower is stamped with the current workspace version, and a
 * single-keyframe direction that is missing or equal to an old default is swapped for the current
 * default. update samples the direction after the base values.
 */
package dratetec;

import app.animation.animatable.Point3DAnimatable;
import app.graph.ParamNode;
import app.graph.PositionNode;

import com.airbnb.lottie.animation.keyframe.Point3DKeyframeAnimation;
import com.airbnb.lottie.model.layer.Scene3DLayer;
import com.airbnb.lottie.persist.KeyframeState;
import com.airbnb.lottie.persist.LightState;
import com.airbnb.lottie.persist.Point3D;

import java.util.List;

import app.util2.AppLogger;

import layout.ae.persist.WorkSpaceState;

public class DirectionalLight extends BaseLight {
    /**
     * Default direction when lighting is not enabled.
     */
    public static final Point3D DOWN_DIRECTION = new Point3D(0, -1f, 0);
    /**
     * Default direction when lighting is enabled.
     */
    public static final Point3D DEFAULT_DIRECTION = new Point3D(0.4f, -0.6f, -0.7f);

    // 历史版本的默认值
    public static final Point3D ALT_DIRECTION = new Point3D(0f, -0.5f, -0.6f);
    public static final Point3D FORWARD_DIRECTION = new Point3D(0, 0, -1f);

    /**
     * SunLight also stores its node in this field, using a different node type.
     */
    public PositionNode directionNode;

    public Point3DAnimatable directionAnimation;
    public Point3DKeyframeAnimation directionKeyframes;

    public DirectionalLight(Scene3DLayer layer, LightState lightState) {
        super(layer, lightState);
        lightState.lightType = 0;
    }

    @Override
    public ParamNode createNode() {
        if (directionNode == null) {
            directionNode = new PositionNode("direction light");
        }
        return directionNode;
    }

    @Override
    public void initProperties() {
        super.initProperties();
        Point3D defaultDirection = Scene3DLayer.isLightingEnabled(layer)? DEFAULT_DIRECTION : DOWN_DIRECTION;
        if (lightState.directionState != null) {
            // Stamping the version and flagging modified before the check means a state saved
            // afterwards skips this upgrade on the next load.
            if (lightState.verion <= 63) {
                lightState.verion = WorkSpaceState.kVersion;
                lightState.setModified(true);
                KeyframeState<Point3D> keyframeState;
                List<KeyframeState<Point3D>> keyframeList = lightState.directionState.keyframeStates;
                // A direction with zero or several keyframes is kept as it is; only a single
                // static value can be reset.
                if ((keyframeList == null) || (keyframeList.size() != 1)) {
                    directionAnimation = new Point3DAnimatable(layer.a, lightState.directionState);
                } else {
                    keyframeState = keyframeList.get(0);
                    Point3D point = keyframeState.startValue;
                    boolean reset = (ALT_DIRECTION.equals(point)) || (FORWARD_DIRECTION.equals(point));
                    // For example, a saved start value of (0,-0.5,-0.6) equals ALT_DIRECTION, so
                    // it becomes DEFAULT_DIRECTION with lighting on or DOWN_DIRECTION with
                    // lighting off. Any other non-null value is kept.
                    if ((point == null) || (reset)) {
                        directionAnimation = new Point3DAnimatable(layer.a, defaultDirection);
                        lightState.directionState = directionAnimation.getState();
                        lightState.setModified(true);
                        AppLogger.error("DirectLight","reset default to current value");
                    } else {
                        directionAnimation = new Point3DAnimatable(layer.a, lightState.directionState);
                    }
                }
            } else {
                directionAnimation = new Point3DAnimatable(layer.a, lightState.directionState);
            }
        } else {
            // A missing direction gets the default, which is stored back without setting the
            // modified flag, as the base class does for color and intensity.
            directionAnimation = new Point3DAnimatable(layer.a, defaultDirection);
            lightState.directionState = directionAnimation.getState();
        }
        directionKeyframes = (Point3DKeyframeAnimation)directionAnimation.createAnimation();
    }

    @Override
    public void update(float time) {
        super.update(time);
        if (directionAnimation != null) {
            directionKeyframes.setProgress(time);
        }
        ((PositionNode)createNode()).setPosition(directionKeyframes.getValue());
    }
}

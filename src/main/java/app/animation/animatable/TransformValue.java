/*
 * Groups a layer's transform animatables, adding opacity, fill opacity and stroke opacity to the
 * anchor, translation, scale, rotation, skew and perspective handled by the base class. Values are
 * built with defaults, rebuilt from a shared state container by looking up fixed keys, or copied
 * onto another layer. addAnimatableStates writes states back under the same keys that
 * createFromState reads. One combined transform animation is created lazily and then reused.
 */
package app.animation.animatable;

import androidx.annotation.Nullable;

import app.util2.AppLogger;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.AnchorPoint;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.BaseAnimatablesState;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.persist.SkewXY;

public class TransformValue extends TransformAnimatable {

    /**
     * Layer opacity; the defaults in this file use 100.
     */
    public final FloatAnimatable opacity;

    /**
     * Opacity of the fill.
     *
     * @see #getFillOpacity()
     */
    @Nullable
    public final FloatAnimatable fillOpacity;

    /**
     * Nullable like fillOpacity; the Layer constructor and createFromState both set it.
     */
    @Nullable
    public final FloatAnimatable strokeOpacity;

    /**
     * Cached result of getTransformAnimation; null until the first call.
     */
    public com.airbnb.lottie.animation.keyframe.MultiKeyframeAnimation keyframeAnimation;

    /**
     * Anchor (0.5, 0.5, 0), scale (1, 1, 1) and opacity 100; the other parts use their classes'
     * no-value defaults.
     */
    public TransformValue(Layer layer) {
        this(new AnchorPointAnimatable(layer.a, new Point3D(0.5f, 0.5f, 0)),
                new Point3DAnimatable(layer.a),
                new Point3DAnimatable(layer.a, new Point3D(1, 1, 1)),
                new Point3DAnimatable(layer.a),
                new FloatAnimatable(layer.a, 100f),
                new FloatAnimatable(layer.a),
                new FloatAnimatable(layer.a),
                new SkewValue(layer.a));
    }

    public TransformValue(AnchorPointAnimatable anchorPoint, Point3DAnimatable position, Point3DAnimatable scale, Point3DAnimatable rotation, FloatAnimatable opacity, @Nullable FloatAnimatable fillOpacity, @Nullable FloatAnimatable strokeOpacity, SkewValue skew) {
        // Perspective is derived from the anchor's composition, so the anchor must already be
        // bound to one.
        this(anchorPoint, position, scale, rotation, opacity, fillOpacity, strokeOpacity, skew, new PerspectiveAnimatable(anchorPoint.getComposition()));
    }

    public TransformValue(AnchorPointAnimatable anchorPoint, Point3DAnimatable position, Point3DAnimatable scale, Point3DAnimatable rotation, FloatAnimatable opacity, @Nullable FloatAnimatable fillOpacity, @Nullable FloatAnimatable strokeOpacity, SkewValue skew, PerspectiveAnimatable perspective) {
        super(anchorPoint, position, scale, rotation, skew, perspective);
        this.opacity = opacity;
        this.fillOpacity = fillOpacity;
        this.strokeOpacity = strokeOpacity;
    }

    public FloatAnimatable getOpacity() {
        return opacity;
    }

    @Nullable
    public FloatAnimatable getFillOpacity() {
        return fillOpacity;
    }

    @Nullable
    public FloatAnimatable getStrokeOpacity() {
        return strokeOpacity;
    }

    /**
     * Each property is looked up by key and type-checked before use. A missing or mistyped entry
     * falls back to a default, such as scale (1, 1, 1) or opacity 100, so a bad entry only resets
     * that one property.
     */
    public static TransformValue createFromState(Layer layer, BaseAnimatablesState ats) {
        AnchorPointAnimatable anchorPoint = null;
        Point3DAnimatable position = null;
        Point3DAnimatable scale = null;
        Point3DAnimatable rotation = null;
        FloatAnimatable opacity = null;
        SkewValue skew = null;
        // The unchecked cast is verified with isType; a state of the wrong type is logged and then
        // ignored.
        AnimatableState<AnchorPoint> _anchoState = (AnimatableState<AnchorPoint>) ats.findAnimatableState("anchor");
        if (_anchoState != null) {
            if (_anchoState.isType(AnchorPoint.class)) {
                anchorPoint = new AnchorPointAnimatable(layer.a, _anchoState);
            } else {
                anchorPoint = new AnchorPointAnimatable(layer.a);
                AppLogger.error("Transform", "is not class anchorpoint:%s", _anchoState.toString());
            }
        } else {
            anchorPoint = new AnchorPointAnimatable(layer.a);
        }

        AnimatableState<Point3D> posState = (AnimatableState<Point3D>) ats.findAnimatableState("translate");
        if (posState != null) {
            if (posState.isType(Point3D.class)) {
                position = new Point3DAnimatable(layer.a, posState);
            } else {
                position = new Point3DAnimatable(layer.a);
                AppLogger.error("Transform", "is not class posstate:%s", posState.toString());
            }
        } else {
            position = new Point3DAnimatable(layer.a);
        }

        AnimatableState<Point3D> scaleState = (AnimatableState<Point3D>) ats.findAnimatableState("scale");
        if (scaleState != null) {
            if (scaleState.isType(Point3D.class)) {
                scale = new Point3DAnimatable(layer.a, scaleState);
            } else {
                scale = new Point3DAnimatable(layer.a, new Point3D(1, 1, 1));
                AppLogger.error("Transform", "is not class scale:%s", scaleState.toString());
            }
        } else {
            scale = new Point3DAnimatable(layer.a, new Point3D(1, 1, 1));
        }

        AnimatableState<Point3D> rotateState = (AnimatableState<Point3D>) ats.findAnimatableState("rotation");
        if (rotateState != null) {
            if (rotateState.isType(Point3D.class)) {
                rotation = new Point3DAnimatable(layer.a, rotateState);
            } else {
                AppLogger.error("Transform", "is not class rotate:%s", rotateState.toString());
                rotation = new Point3DAnimatable(layer.a);
            }
        } else {
            rotation = new Point3DAnimatable(layer.a);
        }

        AnimatableState<Float> opacityState = (AnimatableState<Float>) ats.findAnimatableState("opacity");
        if (opacityState != null) {
            if (opacityState.isType(Float.class)) {
                opacity = new FloatAnimatable(layer.a, opacityState);
            } else {
                AppLogger.error("Transform", "is not class opstate:%s", opacityState.toString());
                opacity = new FloatAnimatable(layer.a, 100f);
            }
        } else {
            opacity = new FloatAnimatable(layer.a, 100f);
        }
        AnimatableState<SkewXY> skewState = (AnimatableState<SkewXY>) ats.findAnimatableState("skew");
        if (skewState != null) {
            if (skewState.isType(SkewXY.class)) {
                skew = new SkewValue(layer.a, skewState);
            } else {
                skew = new SkewValue(layer.a);
                AppLogger.error("Transform", "is not class skewstate:%s", skewState.toString());
            }
        } else {
            skew = new SkewValue(layer.a);
        }

        // Fill and stroke opacity are not read from the container and always start at 100 here.
        // Perspective is resolved by createPerspective from the same layer and container.
        TransformValue value = new TransformValue(anchorPoint, position, scale, rotation, opacity,
                new FloatAnimatable(layer.a, 100f), new FloatAnimatable(layer.a, 100f), skew, createPerspective(layer, ats));
        return value;
    }

    /**
     * Registers the states, not the animatables. Fill and stroke opacity are not written, so a
     * rebuild from this container resets them to 100.
     */
    public void addAnimatableStates(BaseAnimatablesState ats) {
        ats.addAnimatableState("anchor", getAnchor().getState());
        ats.addAnimatableState("opacity", getOpacity().getState());
        ats.addAnimatableState("rotation", getRotation().getState());
        ats.addAnimatableState("translate", getTranslate().getState());
        ats.addAnimatableState("scale", getScale().getState());
        ats.addAnimatableState("skew", getSkew().getState());
        ats.addAnimatableState("perspective", getPerspective().getState());
    }

    /**
     * Copies all nine animatables onto newLayer.a. Fill and stroke opacity are copied too, so both
     * must be present on this value.
     */
    @Override
    public TransformValue copyFor(Layer newLayer) {
        TransformValue newValue = new TransformValue((AnchorPointAnimatable) this.anchor.copy(newLayer.a), (Point3DAnimatable) translate.copy(newLayer.a), (Point3DAnimatable) scale.copy(newLayer.a), (Point3DAnimatable) rotation.copy(newLayer.a), (FloatAnimatable) this.opacity.copy(newLayer.a),
                (FloatAnimatable) this.fillOpacity.copy(newLayer.a), (FloatAnimatable) strokeOpacity.copy(newLayer.a), (SkewValue) skew.copy(newLayer.a),
                (PerspectiveAnimatable) perspective.copy(newLayer.a));
        return newValue;
    }

    /**
     * Creates the combined animation on the first call and returns the same instance afterwards,
     * so all callers share its state.
     */
    @Override
    public com.airbnb.lottie.animation.keyframe.MultiKeyframeAnimation getTransformAnimation() {
        if (keyframeAnimation != null) {
            return keyframeAnimation;
        } else {
            keyframeAnimation = new com.airbnb.lottie.animation.keyframe.MultiKeyframeAnimation(this);
            return keyframeAnimation;
        }
    }

}

/*
 * Groups a layer transform's animatable channels: anchor, translate, scale, rotation, skew and
 * perspective. It reads and writes them in a BaseAnimatablesState under fixed names. create reads
 * each name and uses a default when the name is missing, addToState writes the channels back under
 * the same names, and copyFor rebuilds every channel for another layer. The combined
 * PureTransformKeyframeAnimation is built from this object the first time it is needed and then
 * cached.
 */
package app.animation.animatable;

import com.airbnb.lottie.animation.keyframe.PureTransformKeyframeAnimation;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.BaseAnimatablesState;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.Keyframe;

import java.util.List;

public class TransformAnimatable {

    /**
     * Cache filled by getTransformAnimation; it stays null until the first call.
     */
    public PureTransformKeyframeAnimation transformAnimation;

    public final AnchorPointAnimatable anchor;

    public final Point3DAnimatable translate;
    public final Point3DAnimatable scale;
    public final Point3DAnimatable rotation;

    public final PerspectiveAnimatable perspective;

    public final SkewValue skew;

    /**
     * Builds translate and rotation from default Point3D values, scale from (1,1,1), and skew from
     * its one-argument constructor. The five-argument constructor then adds a default perspective.
     */
    public TransformAnimatable(Layer layer, AnchorPointAnimatable anchor){
        this(anchor,new Point3DAnimatable(layer.a),
                new Point3DAnimatable(layer.a, new Point3D(1,1,1)),
                new Point3DAnimatable(layer.a),
                new SkewValue(layer.a));
    }

    /**
     * Returns an animatable built from the saved state named perspective, or one holding a default
     * PerspectiveValue when that state is absent.
     */
    static public PerspectiveAnimatable createPerspective(Layer layer, BaseAnimatablesState state){
        AnimatableState apersp = state.findAnimatableState("perspective");
        if(apersp != null){
            return new PerspectiveAnimatable(layer.a,apersp);
        }
        return new PerspectiveAnimatable(layer.a);
    }

    /**
     * Every channel is built, with defaults for missing names, so no channel is null here.
     * Example: a state with only rotation yields that rotation plus a default anchor, translate,
     * skew and perspective, and scale (1,1,1).
     */
    static public TransformAnimatable create(Layer layer, BaseAnimatablesState state){
        AnimatableState a = state.findAnimatableState("anchor");
        AnchorPointAnimatable anchor = a != null ? new AnchorPointAnimatable(layer.a,a) : new AnchorPointAnimatable(layer.a);

        AnimatableState t = state.findAnimatableState("translate");
        Point3DAnimatable translate = t != null ? new Point3DAnimatable(layer.a,t) : new Point3DAnimatable(layer.a);

        AnimatableState s = state.findAnimatableState("scale");
        // scale defaults to identity
        Point3DAnimatable scale = s != null ? new Point3DAnimatable(layer.a,s): new Point3DAnimatable(layer.a,new Point3D(1,1,1));

        AnimatableState r = state.findAnimatableState("rotation");
        Point3DAnimatable rotation = r != null ? new Point3DAnimatable(layer.a,r): new Point3DAnimatable(layer.a);

        AnimatableState sk = state.findAnimatableState("skew");
        SkewValue skew = sk != null ? new SkewValue(layer.a,sk): new SkewValue(layer.a);

        return new TransformAnimatable(anchor,translate,scale,rotation,skew, createPerspective(layer,state));
    }

    /**
     * True when at least one of the six names that create reads is present.
     */
    public static boolean hasAnimatables(BaseAnimatablesState state){
        return state.findAnimatableState("anchor") != null ||
                state.findAnimatableState("rotation") != null ||
                state.findAnimatableState("translate") != null ||
                state.findAnimatableState("scale") != null ||
                state.findAnimatableState("skew") != null ||
                state.findAnimatableState("perspective") != null;
    }

    /**
     * Perspective is written without a check because the constructor never leaves it null. The
     * other channels can be null when built through the public constructors, so each one is
     * checked.
     */
    public void addToState(BaseAnimatablesState state){
        state.addAnimatableState("perspective", perspective);
        if(anchor != null) state.addAnimatableState("anchor", anchor);
        if(rotation != null) state.addAnimatableState("rotation", rotation);
        if(translate != null) state.addAnimatableState("translate", translate);
        if(scale != null) state.addAnimatableState("scale", scale);
        if(skew != null) state.addAnimatableState("skew",skew);

    }

    /**
     * anchor, translate and perspective are copied without null checks, so they must be non-null.
     * A null scale, rotation or skew stays null in the copy.
     */
    public TransformAnimatable copyFor(Layer l){
        return new TransformAnimatable(
                (AnchorPointAnimatable)anchor.copy(l.a),
                (Point3DAnimatable)translate.copy(l.a),
                scale != null ? (Point3DAnimatable)scale.copy(l.a) : null,
                rotation != null ? (Point3DAnimatable)rotation.copy(l.a) : null,
                skew != null ? (SkewValue)skew.copy(l.a) : null,
                (PerspectiveAnimatable)perspective.copy(l.a));
    }

    public TransformAnimatable(AnchorPointAnimatable anchor,
                Point3DAnimatable translate,
                Point3DAnimatable scale, Point3DAnimatable rotation, SkewValue skew) {
        this(anchor, translate, scale, rotation, skew, new PerspectiveAnimatable(anchor.getComposition()));
    }

    public TransformAnimatable(AnchorPointAnimatable anchor,
                               Point3DAnimatable translate,
                               Point3DAnimatable scale, Point3DAnimatable rotation, SkewValue skew, PerspectiveAnimatable perspective) {
        this.anchor = anchor;
        this.translate = translate;
        this.scale = scale;
        this.rotation = rotation;
        this.skew = skew;
        // A null perspective is replaced by a default built from the anchor's composition. This
        // keeps addToState and isStatic2 from dereferencing null.
        this.perspective = perspective == null ? new PerspectiveAnimatable(anchor.getComposition()) : perspective;
    }


    public AnchorPointAnimatable getAnchor() {
        return anchor;
    }

    /**
     * The animation is built once and reused. Setting the public field to null makes the next call
     * build a new one.
     */
    public PureTransformKeyframeAnimation getTransformAnimation() {
        if(transformAnimation != null) return transformAnimation;
        transformAnimation = new PureTransformKeyframeAnimation(this);
        return transformAnimation;
    }

    public PerspectiveAnimatable getPerspective() {
        return perspective;
    }

    public Point3DAnimatable getTranslate() {
        return translate;
    }

    public Point3DAnimatable getRotation() {
        return rotation;
    }

    public Point3DAnimatable getScale() {
        return scale;
    }

    public SkewValue getSkew() {
        return skew;
    }

    /**
     * Looks only at keyframes. It returns true if any translate keyframe has a nonzero z, any
     * rotation keyframe has a nonzero x or y, or any scale keyframe has a z other than 1. Example:
     * a rotation keyframe from (0,0,45) to (0,30,45) returns true because of the end value's y of
     * 30. Start and end values must be non-null.
     */
    public boolean has3DTransform(){

        if(getTranslate() != null){
            List<Keyframe<Point3D>> rvp = getTranslate().getKeyframes();
            if(rvp != null && rvp.size() > 0) {
                for (Keyframe<Point3D> p : rvp) {
                    if (p.getStartValue().z != 0f) return true;
                    if (p.getEndValue().z != 0f) return true;
                }
            }
        }
        if(getRotation() != null) {
            List<Keyframe<Point3D>> rv = getRotation().getKeyframes();
            if(rv != null && rv.size() > 0) {
                for (Keyframe<Point3D> p : rv) {
                    if(p.getStartValue().x != 0f || p.getStartValue().y != 0f) return true;
                    if(p.getEndValue().x != 0f || p.getEndValue().y != 0f) return true;
                }
            }
        }
        if(getScale() != null) {
            List<Keyframe<Point3D>> sv = getScale().getKeyframes();
            if(sv != null && sv.size() > 0) {
                for (Keyframe<Point3D> p : sv) {
                    // Scale is compared with 1, its identity, while translate and rotation are
                    // compared with 0.
                    if(p.getStartValue().z != 1f) return true;
                    if(p.getEndValue().z != 1f) return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true as soon as any channel reports it is not static, and false only when every
     * non-null channel is static. Perspective needs no null check because the constructor
     * guarantees it.
     */
    public boolean isStatic2(){
        if(!perspective.isStatic()) return true;
        if(getTranslate() != null && !getTranslate().isStatic()) return true;
        if(getRotation() != null && !getRotation().isStatic()) return true;
        if(getScale() != null && !getScale().isStatic()) return true;
        if(getSkew() != null && !getSkew().isStatic()) return true;
        if(getAnchor() != null && !getAnchor().isStatic()) return true;
        return false;
    }
}

/*
 * Animates a Point3D over a LayerInfo and produces a Point3DKeyframeAnimation from itself. copy
 * locks this instance and clones each keyframe against the target composition. Each clone gets a
 * new Point3D built from the original start value, and the new instance is passed to
 * syncAnimatedTo. TransformAnimatable uses this type for its translate, scale and rotation
 * channels.
 */
package app.animation.animatable;

import app.lottie.LayerInfo;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.Point3DKeyframeAnimation;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.Keyframe;

import java.util.ArrayList;
import java.util.List;

public class Point3DAnimatable extends BaseAnimatableValue<Point3D, Point3D> {

    /**
     * With no value given, the default is a new Point3D; TransformAnimatable passes (1,1,1)
     * instead for scale.
     */
    public Point3DAnimatable(LayerInfo lottieComposition) {
        super(lottieComposition,  new Point3D());
    }

    @Override
    public BaseKeyframeAnimation<Point3D, Point3D> createAnimation() {
        return new Point3DKeyframeAnimation(this);
    }

    @Override
    public AnimatableValue<Point3D, Point3D> copy(LayerInfo lottieComposition) {
        synchronized(this) {
            List<Keyframe<Point3D>> kf = new ArrayList<>();
            for (Keyframe<Point3D> k : keyframes) {
                Keyframe<Point3D> ac = k.clone(lottieComposition);
                if (k.isStatic()) {
                    ac.setStartValue(new Point3D(k.getStartValue()));
                } else {
                    ac.setStartValue(new Point3D(k.getStartValue()));
                }
                kf.add(ac);
            }
            Point3DAnimatable res = new Point3DAnimatable(kf);
            this.syncAnimatedTo(res);
            return res;
        }
    }

    /**
     * Used by copy to wrap the cloned keyframes.
     */
    public Point3DAnimatable(List<Keyframe<Point3D>> keyframes){
        super(keyframes);
    }

    public Point3DAnimatable(LayerInfo lottieComposition, Point3D animatableValue) {
        super(lottieComposition,animatableValue);
    }

    public Point3DAnimatable(LayerInfo lottieComposition, AnimatableState<Point3D> state) {
        super(lottieComposition,state);
    }

}

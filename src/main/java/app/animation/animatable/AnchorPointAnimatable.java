package app.animation.animatable;

import app.lottie.LayerInfo;
import com.airbnb.lottie.animation.keyframe.AnchorPointKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.persist.AnchorPoint;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.Keyframe;

import java.util.ArrayList;
import java.util.List;

public class AnchorPointAnimatable extends BaseAnimatableValue<AnchorPoint,AnchorPoint>{


    /**
     * Starts from a fresh default anchor point rather than a shared one.
     */
    public AnchorPointAnimatable(LayerInfo lottieComposition) {
        super(lottieComposition, new AnchorPoint());
    }

    @Override
    public <T extends BaseKeyframeAnimation<AnchorPoint, AnchorPoint>> T createAnimation() {
        return (T) new AnchorPointKeyframeAnimation(this);
    }

    /**
     * Copy for another composition; locks this instance while cloning so its keyframe list is read
     * in one consistent pass.
     */
    public AnimatableValue<AnchorPoint, AnchorPoint> copy(LayerInfo lottieComposition){
        synchronized(this) {
            List<Keyframe<AnchorPoint>> kf = new ArrayList<>();
            for (Keyframe<AnchorPoint> k : keyframes) {
                Keyframe<AnchorPoint> ac = k.clone(lottieComposition);
                // Gives each cloned keyframe its own start value so edits to the copy cannot
                // change this anchor point.
                ac.setStartValue(new AnchorPoint(k.getStartValue()));
                kf.add(ac);
            }
            AnimatableValue<AnchorPoint, AnchorPoint> res = new AnchorPointAnimatable(kf);
            // Carries this value's animated state over to the copy.
            this.syncAnimatedTo(res);
            return res;
        }
    }


    public AnchorPointAnimatable(List<Keyframe<AnchorPoint>> keyframes){
        super(keyframes);
    }

    public AnchorPointAnimatable(LayerInfo lottieComposition, AnimatableState<AnchorPoint> state) {
        super(lottieComposition,state);
    }

    public AnchorPointAnimatable(LayerInfo lottieComposition, Point3D animatableValue) {
        super(lottieComposition,new AnchorPoint(animatableValue));
    }

}

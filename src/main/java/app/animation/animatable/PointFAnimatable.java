package app.animation.animatable;

import android.graphics.PointF;

import app.lottie.LayerInfo;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.PointFKeyframeAnimation;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.value.Keyframe;

import java.util.ArrayList;
import java.util.List;

public class PointFAnimatable extends BaseAnimatableValue<PointF,PointF> {

    public PointFAnimatable(LayerInfo lottieComposition, PointF defaultPoint) {
        super(lottieComposition,defaultPoint);
    }

    public PointFAnimatable(LayerInfo lottieComposition, PointF defaultPoint, double delayFrames) {
        super(lottieComposition,defaultPoint,delayFrames);
    }

    public PointFAnimatable(List<Keyframe<PointF>> keyframes){
        super(keyframes);
    }

    public PointFAnimatable(LayerInfo lottieComposition, AnimatableState<PointF> state) {
        super(lottieComposition,state);
    }

    /**
     * Copy for another composition; start values are rebuilt from x and y because PointF is
     * mutable.
     */
    public AnimatableValue<PointF, PointF> copy(LayerInfo lottieComposition){
        List<Keyframe<PointF>> kf = new ArrayList<>();
        for(Keyframe<PointF> k : keyframes) {
            Keyframe<PointF> ac = k.clone(lottieComposition);
            ac.setStartValue(new PointF(k.getStartValue().x,k.getStartValue().y));
            kf.add(ac);
        }
        AnimatableValue<PointF, PointF> res = new PointFAnimatable(kf);
        // Carries this value's animated state over to the copy.
        this.syncAnimatedTo(res);
        return res;
    }

    @Override
    public BaseKeyframeAnimation<PointF, PointF> createAnimation() {
        return new PointFKeyframeAnimation(this);
    }
}

package app.animation.animatable;

import app.lottie.LayerInfo;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.IntegerKeyframeAnimation;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.value.Keyframe;

import java.util.ArrayList;
import java.util.List;

public class IntegerAnimatable extends BaseAnimatableValue<Integer, Integer> {


    @Override
    public BaseKeyframeAnimation<Integer, Integer> createAnimation() {
        return new IntegerKeyframeAnimation(this);
    }

    public IntegerAnimatable(LayerInfo lottieComposition, int animatableValue) {
        super(lottieComposition, animatableValue);
    }

    public IntegerAnimatable(LayerInfo lottieComposition, int animatableValue, double delayFrames) {
        super(lottieComposition, animatableValue, delayFrames);
    }

    public IntegerAnimatable(LayerInfo lottieComposition, AnimatableState<Integer> state) {
        super(lottieComposition, state);
    }

    /**
     * Copy for another composition; Integer values are immutable, so cloning each keyframe is
     * enough and no start value is rebuilt.
     */
    @Override
    public AnimatableValue<Integer, Integer> copy(LayerInfo lottieComposition) {
        List<Keyframe<Integer>> kf = new ArrayList<>();
        for(Keyframe<Integer> k : keyframes) {
            kf.add(k.clone(lottieComposition));
        }
        AnimatableValue<Integer, Integer> res = new IntegerAnimatable(kf);
        // Carries this value's animated state over to the copy.
        this.syncAnimatedTo(res);
        return res;
    }


    public IntegerAnimatable(List<Keyframe<Integer>> keyframes){
        super(keyframes);
    }
}

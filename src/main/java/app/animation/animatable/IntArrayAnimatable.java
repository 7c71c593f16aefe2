package app.animation.animatable;

import app.lottie.LayerInfo;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.IntArrayKeyframeAnimation;
import com.airbnb.lottie.persist.AnimatableState;

public class IntArrayAnimatable extends BaseAnimatableValue<int[],int[]> {

    @Override
    public BaseKeyframeAnimation createAnimation() {
        return new IntArrayKeyframeAnimation(this);
    }

    /**
     * With no default given, the value is an empty array, delayed by the composition's start
     * offset.
     */
    public IntArrayAnimatable(LayerInfo lottieComposition) {
        super(lottieComposition, new int[0],lottieComposition.getStartOffset());
    }

    /**
     * The default value is delayed by the composition's start offset.
     */
    public IntArrayAnimatable(LayerInfo lottieComposition, int[] defaultValue) {
        super(lottieComposition,defaultValue,lottieComposition.getStartOffset());
    }

    public IntArrayAnimatable(LayerInfo lottieComposition, AnimatableState<int[]> state) {
        super(lottieComposition,state);
    }
}

/*
 * Animates an integer opacity over a LayerInfo and produces an IntKeyframeAnimation from itself.
 * Copies go through the copy constructor, so the base class clones the keyframes for the target
 * composition.
 */
package app.animation.animatable;

import app.lottie.LayerInfo;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.IntKeyframeAnimation;
import com.airbnb.lottie.persist.AnimatableState;

public class OpacityAnimatable extends BaseAnimatableValue<Integer, Integer> {

    public OpacityAnimatable(LayerInfo lottieComposition, int defaultValue) {
        super(lottieComposition, defaultValue);
    }

    public OpacityAnimatable(LayerInfo lottieComposition, int defaultValue,double delayFrames) {
        super(lottieComposition,defaultValue,delayFrames);
    }

    public OpacityAnimatable(LayerInfo lottieComposition, AnimatableState<Integer> state) {
        super(lottieComposition, state);
    }

    /**
     * With no value given, opacity defaults to 100, not 0 as in FloatAnimatable.
     */
    public OpacityAnimatable(LayerInfo lottieComposition) {
        super(lottieComposition,100);
    }

    /**
     * Copy constructor used by copy; the base class decides what gets cloned.
     */
    public OpacityAnimatable(OpacityAnimatable g, LayerInfo l){
        super(g,l);
    }

    @Override
    public AnimatableValue<Integer, Integer> copy(LayerInfo lottieComposition) {
        return new OpacityAnimatable(this,lottieComposition);
    }

    @Override
    public BaseKeyframeAnimation<Integer, Integer> createAnimation() {
       return new IntKeyframeAnimation(this);
    }
}

/*
 * Wraps a float property as keyframes over a LayerInfo. It can be built from a fixed default, from
 * a default delayed by a number of frames, or from a saved AnimatableState. createAnimation turns
 * it into a FloatKeyframeAnimation. copy goes through the copy constructor, so the base class
 * decides how keyframes move to the new composition.
 */
package app.animation.animatable;

import app.lottie.LayerInfo;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation;
import com.airbnb.lottie.persist.AnimatableState;

public class FloatAnimatable extends BaseAnimatableValue<Float, Float> {

    public FloatAnimatable(LayerInfo lottieComposition, float defaultValue) {
        super(lottieComposition, defaultValue);
    }

    public FloatAnimatable(LayerInfo lottieComposition, float defaultValue,double delayFrames) {
        super(lottieComposition, defaultValue,delayFrames);
    }

    public FloatAnimatable(LayerInfo lottieComposition, AnimatableState<Float> state) {
        super(lottieComposition,state);
    }

    /**
     * Without a default, the value starts at 0.
     */
    public FloatAnimatable(LayerInfo lottieComposition) {
        super(lottieComposition, 0f);
    }

    @Override
    public AnimatableValue<Float, Float> copy(LayerInfo lottieComposition) {
        return new FloatAnimatable(this,lottieComposition);
    }

    @Override
    public BaseKeyframeAnimation<Float, Float> createAnimation() {
        return new FloatKeyframeAnimation(this);
    }

    public FloatAnimatable(FloatAnimatable g, LayerInfo l){
        super(g,l);
    }
}

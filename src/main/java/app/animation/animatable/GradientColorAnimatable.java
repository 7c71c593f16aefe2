/*
 * Animates a GradientColor over a LayerInfo, built from a default color, a default delayed by a
 * frame count, or a saved AnimatableState. copy hands this instance and the target composition to
 * the copy constructor and leaves keyframe cloning to the base class. createAnimation yields a
 * GradientColorKeyframeAnimation that reads its keyframes from here.
 */
package app.animation.animatable;

import app.lottie.LayerInfo;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.GradientColorKeyframeAnimation;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.persist.AnimatableState;

public class GradientColorAnimatable extends BaseAnimatableValue<GradientColor, GradientColor> {

    public GradientColorAnimatable(LayerInfo lottieComposition, GradientColor defaultColor) {
        super(lottieComposition,defaultColor);
    }
    /**
     * delayFrames is passed to the base constructor unchanged.
     */
    public GradientColorAnimatable(LayerInfo lottieComposition, GradientColor defaultColor, double delayFrames) {
        super(lottieComposition,defaultColor,delayFrames);
    }
    public GradientColorAnimatable(LayerInfo lottieComposition, AnimatableState<GradientColor> state) {
        super(lottieComposition,state);
    }

    public GradientColorAnimatable(GradientColorAnimatable g, LayerInfo l){
        super(g,l);
    }

    @Override
    public AnimatableValue<GradientColor, GradientColor> copy(LayerInfo lottieComposition) {
        return new GradientColorAnimatable(this,lottieComposition);
    }

    @Override
    public BaseKeyframeAnimation<GradientColor, GradientColor> createAnimation() {
        return new GradientColorKeyframeAnimation(this);
    }
}

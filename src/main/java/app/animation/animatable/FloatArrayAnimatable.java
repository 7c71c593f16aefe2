package app.animation.animatable;

import app.lottie.LayerInfo;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.FloatArrayKeyframeAnimation;
import com.airbnb.lottie.persist.AnimatableState;

/**
 * Has no copy override, so copying uses the base class behaviour.
 */
public class FloatArrayAnimatable extends BaseAnimatableValue<float[], float[]> {

    /**
     * Public hook left for callers; nothing in this class reads it.
     */
    public ValueInterpolator<float[]> callback;

    public FloatArrayAnimatable(LayerInfo lottieComposition, float[] defaultValue) {
        super(lottieComposition, defaultValue);
    }
    public FloatArrayAnimatable(LayerInfo lottieComposition, AnimatableState<float[]> state) {
        super(lottieComposition,state);
    }

    @Override
    public BaseKeyframeAnimation createAnimation() {
        return new FloatArrayKeyframeAnimation(this);
    }

}

package app.animation.animatable;

import app.lottie.LayerInfo;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.PerspectiveKeyframeAnimation;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.PerspectiveValue;
import com.airbnb.lottie.value.Keyframe;

import java.util.List;

public class PerspectiveAnimatable extends BaseAnimatableValue<PerspectiveValue,PerspectiveValue> {

    @Override
    public BaseKeyframeAnimation<PerspectiveValue,PerspectiveValue> createAnimation() {
        return new PerspectiveKeyframeAnimation(this);
    }

    /**
     * Starts from a fresh default perspective value.
     */
    public PerspectiveAnimatable(LayerInfo lottieComposition) {
        this(lottieComposition, new PerspectiveValue());
    }

    public PerspectiveAnimatable(LayerInfo lottieComposition, PerspectiveValue animatableValue) {
        // Wraps the argument in a new object so the caller's instance is not shared.
        super(lottieComposition, new PerspectiveValue(animatableValue));
    }

    public PerspectiveAnimatable(LayerInfo lottieComposition, AnimatableState<PerspectiveValue> state) {
        super(lottieComposition,state);
    }

    /**
     * Copy constructor; the base copy may share value objects, so the start values and default are
     * rebuilt below.
     */
    public PerspectiveAnimatable(PerspectiveAnimatable other, LayerInfo l){
        super(other,l);
        // Keeps the continuous-keyframe flag, which the base copy does not set here.
        this.state.isContiousKeyframe = other.state.isContiousKeyframe;
        // each keyframe gets its own start value instead of sharing the original's
        for(Keyframe<PerspectiveValue> k : this.keyframes){
            k.getState().setStartValue(new PerspectiveValue(k.getStartValue()));
        }
        // The default value also gets its own object so the two animatables never share it.
        this.state.defaultValue = new PerspectiveValue(other.state.defaultValue);
    }

    public AnimatableValue<PerspectiveValue, PerspectiveValue> copy(LayerInfo lottieComposition){
        return new PerspectiveAnimatable(this,lottieComposition);
    }

    /**
     * Copied keyframes get their own start values, so edits to them leave this animatable
     * unchanged.
     */
    @Override
    public List<Keyframe<PerspectiveValue>> copyKeyframes() {
        List<Keyframe<PerspectiveValue>> res = super.copyKeyframes();
        for(Keyframe<PerspectiveValue> p : res){
            p.getState().setStartValue(new PerspectiveValue(p.getStartValue()));
        }
        return res;
    }
}

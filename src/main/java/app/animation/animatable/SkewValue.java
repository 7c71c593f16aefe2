/*
 * Animates a 2D skew (SkewXY) for a layer, defaulting to a fresh SkewXY, copies itself onto
 * another layer through the base copy constructor, and produces a skew keyframe animation.
 */
package app.animation.animatable;

import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.SkewXY;

import app.lottie.LayerInfo;

public class SkewValue extends BaseAnimatableValue<SkewXY, SkewXY> {
    public SkewValue(LayerInfo layer) {
        this(layer, new SkewXY());
    }

    public SkewValue(LayerInfo layer, SkewXY def) {
        super(layer, def);
    }

    public SkewValue(LayerInfo layer, AnimatableState<SkewXY> state) {
        super(layer, state);
    }

    /**
     * This is the copy constructor used by copy; what it duplicates is decided by the base class.
     */
    public SkewValue(SkewValue src, LayerInfo newLayer) {
        super(src, newLayer);
    }

    @Override
    public AnimatableValue<SkewXY, SkewXY> copy(LayerInfo newLayer) {
        return new SkewValue(this, newLayer);
    }

    @Override
    public com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation<SkewXY, SkewXY> createAnimation() {
        return new com.airbnb.lottie.animation.keyframe.SkewKeyframeAnimation(this);
    }

}

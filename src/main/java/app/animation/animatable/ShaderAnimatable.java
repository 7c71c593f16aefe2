package app.animation.animatable;

import android.graphics.Shader;

import app.lottie.LayerInfo;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.t_2;
import com.airbnb.lottie.model.layer.Layer;

/**
 * Keeps its layer because the animation it creates needs that layer.
 */
public class ShaderAnimatable extends BaseAnimatableValue<t_2.a_2, Shader> {

    public ShaderAnimatable(Layer l, t_2.a_2 c){
        super(l.a,c);
        this.layer = l;
    }

    public Layer layer;

    public ShaderAnimatable(Layer l, t_2.a_2 c, double delayFrames){
        super(l.a,c,delayFrames);
        this.layer = l;
    }

    /**
     * The composition must return a Layer from getLayer, or the cast fails.
     */
    public AnimatableValue<t_2.a_2, Shader> copy(LayerInfo lottieComposition){
        // the copy starts without a shader creator
        return new ShaderAnimatable((Layer)lottieComposition.getLayer(),null);
    }

    @Override
    public BaseKeyframeAnimation<t_2.a_2, Shader> createAnimation() {
        return new t_2(this,layer);
    }
}

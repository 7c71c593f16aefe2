/*
 * Wraps a ShaderKeyframeAnimation.ShaderCreator whose animation yields an android Shader. It keeps
 * the Layer it was built for, because createAnimation passes that layer to
 * ShaderKeyframeAnimation. copy builds a fresh instance for the layer returned by the target
 * LayerInfo.
 */
package app.animation.animatable;

import android.graphics.Shader;

import app.lottie.LayerInfo;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.ShaderKeyframeAnimation;
import com.airbnb.lottie.model.layer.Layer;

public class ShaderAnimatable extends BaseAnimatableValue<ShaderKeyframeAnimation.ShaderCreator, Shader> {

    public ShaderAnimatable(Layer l, ShaderKeyframeAnimation.ShaderCreator c){
        super(l.a,c);
        this.layer = l;
    }

    public Layer layer;

    public ShaderAnimatable(Layer l, ShaderKeyframeAnimation.ShaderCreator c, double delayFrames){
        super(l.a,c,delayFrames);
        this.layer = l;
    }

    public AnimatableValue<ShaderKeyframeAnimation.ShaderCreator, Shader> copy(LayerInfo lottieComposition){
        // the copy starts without a shader creator
        return new ShaderAnimatable((Layer)lottieComposition.getLayer(),null);
    }

    @Override
    public BaseKeyframeAnimation<ShaderKeyframeAnimation.ShaderCreator, Shader> createAnimation() {
        return new ShaderKeyframeAnimation(this,layer);
    }
}

package app.anim;

import android.graphics.Matrix;

import androidx.annotation.Nullable;

import com.airbnb.lottie.animation.keyframe.IntegerKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.IntKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.PointFKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.ShaderKeyframeAnimation;
import com.sellelix.math.Matrix4;

import app.animation.wrap.AnimationEngine;

/**
 * Holds the per-layer animations, their text animators, blend mode and matrices; each animation
 * may be null when that property is not animated.
 */
public class LayerTransform {
    @Nullable
    public PointFKeyframeAnimation opacityAnimation;
    @Nullable
    public FloatKeyframeAnimation rotationAnimation;
    @Nullable
    public IntegerKeyframeAnimation positionAnimation;
    @Nullable
    public ShaderKeyframeAnimation skewAnimation;
    @Nullable
    public FloatKeyframeAnimation scaleAnimation;
    @Nullable
    public IntegerKeyframeAnimation anchorAnimation;
    @Nullable
    public IntKeyframeAnimation pathAnimation;

	public TextAnimator opacityProperty;
	public TextAnimator rotationProperty;
	public TextAnimator positionProperty;
	public TextAnimator skewProperty;
	public TextAnimator scaleProperty;
	public TextAnimator anchorProperty;
	public TextAnimator pathProperty;

    public boolean hasSkewAnimation() {
        return skewAnimation!=null ;
    }
	
	public int blendMode;
    
    public AnimationEngine.EffectState shapeData;


    public Matrix matrix = new Matrix();
    public Matrix4 transformMatrix=new Matrix4();
	
	 
}

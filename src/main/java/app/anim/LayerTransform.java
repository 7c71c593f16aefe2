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
 * The properties of one character at one frame: the animations of the text animators that cover
 * it (each *Range field is the animator that owns that slot), its effect state, index and
 * matrices; each animation may be null when that property is not animated.
 */
public class LayerTransform {
    @Nullable
    public PointFKeyframeAnimation lineSpacing;
    @Nullable
    public FloatKeyframeAnimation tracking;
    @Nullable
    public IntegerKeyframeAnimation strokeColor;
    @Nullable
    public ShaderKeyframeAnimation fillShader;
    @Nullable
    public FloatKeyframeAnimation strokeWidth;
    @Nullable
    public IntegerKeyframeAnimation fillColor;
    @Nullable
    public IntKeyframeAnimation opacity;

	public TextAnimator lineSpacingRange;
	public TextAnimator trackingRange;
	public TextAnimator strokeColorRange;
	public TextAnimator fillShaderRange;
	public TextAnimator strokeWidthRange;
	public TextAnimator fillColorRange;
	public TextAnimator opacityRange;

    public boolean hasFillShader() {
        return fillShader!=null ;
    }
	
	public int charIndex;
    
    public AnimationEngine.EffectState effectState;


    public Matrix matrix = new Matrix();
    public Matrix4 matrix3d=new Matrix4();
	
	 
}

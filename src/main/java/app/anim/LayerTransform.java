package app.anim;

import android.graphics.Matrix;

import androidx.annotation.Nullable;

import com.airbnb.lottie.animation.keyframe.d_2;
import com.airbnb.lottie.animation.keyframe.h_2;
import com.airbnb.lottie.animation.keyframe.m_2;
import com.airbnb.lottie.animation.keyframe.r_2;
import com.airbnb.lottie.animation.keyframe.t_2;
import com.sellelix.math.Matrix4;

import app.animation.wrap.AnimationEngine;

/**
 * Holds the per-layer animations, their text animators, blend mode and matrices; each animation
 * may be null when that property is not animated.
 */
public class LayerTransform {
    @Nullable
    public r_2 opacityAnimation;
    @Nullable
    public h_2 rotationAnimation;
    @Nullable
    public d_2 positionAnimation;
    @Nullable
    public t_2 skewAnimation;
    @Nullable
    public h_2 scaleAnimation;
    @Nullable
    public d_2 anchorAnimation;
    @Nullable
    public m_2 pathAnimation;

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

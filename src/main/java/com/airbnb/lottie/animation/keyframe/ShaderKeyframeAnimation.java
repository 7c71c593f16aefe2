/*
 * A keyframe animation whose keyframes hold ShaderCreator factories. Each value is a Shader built
 * on request from the start keyframe's factory. The factory receives the matrix, scale, parent
 * animation and alpha stored on this instance, so setMatrix and configure must be called before
 * values are read if they are to affect the shader.
 */
package com.airbnb.lottie.animation.keyframe;

import android.graphics.Matrix;
import android.graphics.Shader;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.value.Keyframe;

import app.animation.animatable.AnimatableValue;

/**
 * KeyframeAnimation for any shader. The shader is built by the keyframe's {@link ShaderCreator}.
 */
public class ShaderKeyframeAnimation
    extends BaseKeyframeAnimation<ShaderKeyframeAnimation.ShaderCreator, Shader> {

  public interface ShaderCreator {
    Shader create(
            Keyframe<Shader> startCreator,
            Matrix localMatrix,
            float keyframeProgress,
            float canvasScale,
            ShaderKeyframeAnimation baseKeyframeAnimation,
            int parentAlpha);
  }

  public Matrix matrix = new Matrix();
  public ShaderKeyframeAnimation parentAnimation;
  public float scale = 1f;
  public int alpha;

  public ShaderKeyframeAnimation(
      AnimatableValue<ShaderCreator, Shader> animatableValue, Layer layer) {
    super(animatableValue);
  }

  /**
   * Returns the fraction of the keyframe span that has elapsed. With start 0.2, end 0.6 and
   * progress 0.4, the result is 0.5. It is 0 before the start or when the span is 1e-5 or shorter,
   * and it is not capped at 1.
   */
  @Override public float getLinearProgress(Keyframe<ShaderCreator> keyframe, float keyframeProgress) {
    float startProgress = keyframe.getStartProgress();
    float delta = keyframeProgress - startProgress;
    if (delta <= 0.00001) return 0;

    float duration = keyframe.getEndProgress() - startProgress;
    if (duration <= 0.00001) return 0;
    return delta / duration;
  }

  /**
   * Only the start keyframe's creator is used, with null as its first argument. A keyframe without
   * a start value yields a null shader.
   */
  @Override public Shader getValue(Keyframe<ShaderCreator> keyframe, float keyframeProgress) {
    if ( keyframe.getStartValue() != null )
       return keyframe.getStartValue().create(null ,matrix, keyframeProgress, scale, parentAnimation, alpha);
    else return null;
  }

  public void setMatrix(Matrix m) {
    // Matrix.set copies m's values into the matrix this instance owns.
    matrix.set(m);
  }

  /**
   * 设置创建 shader 时传给 {@link ShaderCreator} 的父动画、alpha 与缩放。
   */
  public void configure(ShaderKeyframeAnimation parentAnimation, int parentAlpha, float scale) {
    this.scale = scale;
    this.parentAnimation = parentAnimation;
    this.alpha = parentAlpha;
  }
}

package com.airbnb.lottie.animation.keyframe;

import app.animation.animatable.AnimatableValue;

import com.airbnb.lottie.model.DocumentData;
import com.airbnb.lottie.value.Keyframe;

public class DocumentDataKeyframeAnimation extends ObjectKeyframeAnimation<DocumentData> {
  public DocumentDataKeyframeAnimation(AnimatableValue<DocumentData, DocumentData> animation) {
    super(animation);
  }

  /**
   * Text document data is not interpolated; the start value of the keyframe is used.
   */
  @Override
  public DocumentData getValue(Keyframe<DocumentData> keyframe, float keyframeProgress) {
    // Text jumps to the next document only at keyframe boundaries, so progress has no effect here.
    return keyframe.getStartValue();
  }
}

/*
 * Adds optional 3D model data, kept in h0, on top of a base Layer. restoreState always rebuilds h0
 * from the "thick" and "3dcolor" animatable states plus the state's mesh texture states, and
 * getModel3D creates it lazily when no state supplied one. copySettingsTo carries h0 over to a
 * copied layer. isTimeVarying and migrateData extend the base behaviour with checks and
 * conversions on the model's thickness.
 */
package com.airbnb.lottie.model.layer;

import android.graphics.PointF;
import android.graphics.RectF;

import app.data.Model3DLayer;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.LayerState;
import com.airbnb.lottie.value.Keyframe;

/**
 * Layer that may carry a Model3DLayer in h0; a null h0 means no 3D data, and getModel3D creates one on
 * first request.
 */
public abstract class ExtrudableLayer extends Layer {
  public Model3DLayer h0;

  public ExtrudableLayer(LottieComposition lottieComposition, CompositionModel compositionModel, LayerType layerType, RectF bound, boolean addEffects) {
    super(lottieComposition, compositionModel, layerType, bound, addEffects);
  }

  public ExtrudableLayer(LottieComposition lottieComposition, CompositionModel compView) {
    super(lottieComposition, compView);
  }

  /**
   * Restoring here means a layer built from a saved state always has a non-null h0 once
   * construction ends.
   */
  public ExtrudableLayer(final LottieComposition lottieComposition, CompositionModel compView, LayerState state) {
    super(lottieComposition, compView);
    restoreState(state);
  }

  /**
   * selfOnly goes only to the base check, and the model is consulted only when that check reports
   * no time variation.
   */
  @Override public boolean isTimeVarying(boolean selfOnly) {
    if (super.isTimeVarying(selfOnly)) {
      return true;
    }
    if (h0 != null) {
      return h0.isFrontFaceAnimated();
    }
    return false;
  }


  @Override
  public void migrateData(int flags, int offset) {
    super.migrateData(flags, offset);
    if (flags == 1) {
      // When flags is 1 a null h0 (no 3D data) leaves nothing to rewrite.
      if (h0 != null && h0.hasThickness()) {
        // Static keyframes hold a single value and are rewritten through setValue; animated ones
        // have only their start value converted through shareToPixels, and the end value is not
        // touched here.
        for (Keyframe<PointF> frame : h0.createThickness().getKeyframes()) {
          if (frame.isStatic()) {
            if (frame.getStartValue() != null) {
              PointF p = new PointF();
              p.x = composition.shareToPixels(frame.getStartValue().x);
              p.y = composition.shareToPixels(frame.getStartValue().y);
              frame.setValue(p);
            }
          } else {
            if (frame.getStartValue() != null) {
              PointF p = new PointF();
              p.x = composition.shareToPixels(frame.getStartValue().x);
              p.y = composition.shareToPixels(frame.getStartValue().y);
              frame.setStartValue(p);
            }
          }
        }
        h0.createThickness().setModified(true);
      }
    }
  }

  @Override
  public void restoreState(LayerState state) {
    super.restoreState(state);
    AnimatableState thickState = state.findAnimatableState("thick");
    AnimatableState colorState = state.findAnimatableState("3dcolor");
    // h0 is replaced on every restore, even when one or both named states are not found, so any
    // model built earlier by getModel3D is discarded.
    h0 = new Model3DLayer(this, composition.e, thickState, colorState, state.meshTextureStates);
  }

  @Override
  public void copySettingsTo(Layer newLayer) {
    super.copySettingsTo(newLayer);
    if (h0 != null) {
      // newLayer must be an ExtrudableLayer, or the cast throws.
      ExtrudableLayer animatableLayer = (ExtrudableLayer) newLayer;
      // The copy is bound to the new layer rather than this one; when h0 is null, the new layer's
      // h0 is left as it was.
      animatableLayer.h0 = h0.copy(animatableLayer);
    }
  }

  /**
   * Lazy creation means callers never get null, but the first call has a side effect on this
   * layer's state.
   */
  @Override public Model3DLayer getModel3D() {
    if (h0 == null) {
      h0 = new Model3DLayer(this, composition.e);
      // A freshly created model starts at the layer's current progress from getCurrentProgress().
      h0.a(getCurrentProgress());
    }
    return h0;
  }

}

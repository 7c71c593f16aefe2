/*
 * Draws a SolidLayer onto a Canvas, or hands its fill to composition as a texture or a color.
 * drawLayer fills the layer rectangle, mapped through the given matrix, as a closed four-corner
 * path with paint G; it goes through V0 when the layer has a gradient and otherwise uses the solid
 * color, folding that color's alpha into parentAlpha. createFallbackTexture returns a
 * MaskEffectLayer wrapping the color or gradient texture when effects or masks apply, and
 * otherwise the bare color or GradientTextureNode. The paint, corner array and path are reused
 * across draws.
 */
package com.airbnb.lottie.model.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;

import app.graph.MatrixLayer;
import animation.keyframe.WorldCoordinates;
import debug.DebugLog;
import app.render.GradientTextureNode;
import app.render.MaskEffectLayer;
import app.animation.timeline.TextureOrColor;
import app.util2.CancelToken;
import app.util2.ListUtils;

/**
 * Draws a SolidLayer as a quad made of the layer rectangle mapped by the matrix, or supplies a texture or
 * color for composition.
 */
public class SolidRenderLayer extends BaseLayer {
  /**
   * Starts fully transparent; every draw sets its shader and alpha before filling.
   */
  public final Paint  G       = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Corners as x,y pairs in the order top-left, top-right, bottom-right, bottom-left, overwritten
   * and mapped on each draw.
   */
  public final float[] H     = new float[8];
  public final Path    I       = new Path();
  public final SolidLayer J;
  public GradientTextureNode L;
  public MaskEffectLayer M;
  /**
   * Optional color filter animation; when present its current value is applied to G on every draw.
   */
  @Nullable
  public BaseKeyframeAnimation<ColorFilter, ColorFilter> K;

  public SolidRenderLayer(SolidLayer layer) {
    super(layer);
    this.J = layer;
    G.setAlpha(0);
    G.setStyle(Paint.Style.FILL);
    G.setAntiAlias(true);
    G.setFilterBitmap(true);
  }

  @Override public void updateShapeLayer(WorldCoordinates world, MatrixLayer mat) {
    super.updateShapeLayer(world, mat);
  }


  /**
   * The gradient is built for the size of the mapped rectangle and shifted to its top-left corner.
   * For example, a 100 by 50 layer scaled by 2 and moved by (10, 20) maps to (10, 20, 210, 120),
   * so the gradient is built for 200 by 100 and translated by (10, 20). mapRect yields
   * axis-aligned bounds, so under rotation the gradient spans the bounding box. parentAlpha is
   * used as given, without the color-alpha scaling of the solid path.
   */
  public void V0(Canvas canvas, Bitmap lastFrame, Matrix matrix, int parentAlpha) {
    RectF rectF = new RectF(0, 0, J.fa(), J.da());
    matrix.mapRect(rectF);
    LinearGradient gradient = J.Y9((int) (rectF.width()), (int) (rectF.height()));
    Matrix shaderMatrix = new Matrix();
    shaderMatrix.setTranslate(rectF.left, rectF.top);
    gradient.setLocalMatrix(shaderMatrix);
    G.setShader(gradient);
    G.setAlpha(parentAlpha);
    if (K != null) {
      G.setColorFilter(K.getCurrentValue());
    }
    // The shader is still built and set at zero alpha; only the fill is skipped.
    if (parentAlpha > 0) {
      H[0] = 0;
      H[1] = 0;
      H[2] = J.fa();
      H[3] = 0;
      H[4] = J.fa();
      H[5] = J.da();
      H[6] = 0;
      H[7] = J.da();
      matrix.mapPoints(H);
      I.reset();
      I.moveTo(H[0], H[1]);
      I.lineTo(H[2], H[3]);
      I.lineTo(H[4], H[5]);
      I.lineTo(H[6], H[7]);
      I.lineTo(H[0], H[1]);
      I.close();
      canvas.drawPath(I, G);
    }
  }


  /**
   * True when there is no gradient, meaning the solid color is used.
   */
  public boolean W0() {
    return J.aa() == null;
  }

  @Override public TextureOrColor createFallbackTexture(WorldCoordinates surfaceWorld) {
    boolean haveMask = hasLayerMaskOrParent(false);
    boolean hasEffects = !getEffects().isEmpty();
    boolean hasSpeedAdjust = J.hasVolume();
    // Reduces to: the wrapping texture is used whenever there are effects, or when there is a mask
    // and J.hasVolume() is false.
    if ((haveMask || hasEffects) && (!hasSpeedAdjust || hasEffects)) {
      // M and L are created once per layer and reused. Their names come from getDebugName().
      if (M == null) {
        M = new MaskEffectLayer(getDebugName() + "_maskeffectTexture",
            composition.getEffectsDir());
      }
      M.setBound(J.getLayerRect());
      if (W0()) {
        int color;
        color = J.ca();
        M.setColor(color);
        M.setRawTexture(null);
      } else {
        M.setColor(null);
        if (L == null) {
          L = new GradientTextureNode(getDebugName() + "_gradtexture");
        }
        L.setGradient(J.W9());
        M.setRawTexture(L);
      }

      // Even with a mask, none is attached when J.hasVolume() is true; that case only reaches here
      // because effects exist.
      if (!hasSpeedAdjust && haveMask) {
        M.setMask(getMaskTexture("layermask"));
      } else {
        M.setMask(null);
      }

      // set effects when using all effects
      if (hasEffects) {
        M.updateEffects(getEffects(), (float) J.getTimeSinceInPoint(),
            (float) J.getVisibleLength(), J.getFrameRate());
      } else {
        M.updateEffects(ListUtils.getScratchList(),
            (float) J.getTimeSinceInPoint(), (float) J.getVisibleLength(),
            J.getFrameRate());
      }
      // The color slot is null here because the color or gradient already sits inside M.
      return new TextureOrColor(M, null);

    } else {
      if (W0()) {
        int color;
        color = J.ca();
        return new TextureOrColor(null, color);
      } else {
        if (L == null) {
          L = new GradientTextureNode(getDebugName() + "_gradtexture");
        }
        L.setGradient(J.W9());
        return new TextureOrColor(L, null);
      }
    }

  }

  @Override public void drawLayer(Canvas canvas, Bitmap lastFrame, Matrix matrix, int parentAlpha,
                          CancelToken token) {
    // A cancelled token ends the call before any paint state changes or drawing.
    if (token.isCancelled()) {
      DebugLog.c("BaseLayer", "draw is canceled");
      return;
    }
    // A gradient takes precedence over the solid color.
    if (J.aa() != null) {
      V0(canvas, lastFrame, matrix, parentAlpha);
      return;
    }
    // Clears any shader left on the shared paint by an earlier gradient draw.
    G.setShader(null);
    final int alpha = Color.alpha(J.ca());
    if (alpha == 0) {
      return;
    }
    G.setColor(J.ca());

    // Color alpha and parentAlpha are multiplied as fractions of 255; color alpha 128 with
    // parentAlpha 128 gives 0.502 × 0.502 × 255 ≈ 64.25, truncated to 64.
    parentAlpha = (int) ((alpha / 255.f * parentAlpha / 255f) * 255);
    G.setAlpha(parentAlpha);
    if (K != null) {
      G.setColorFilter(K.getCurrentValue());
    }

    if (parentAlpha > 0) {
      H[0] = 0;
      H[1] = 0;
      H[2] = J.fa();
      H[3] = 0;
      H[4] = J.fa();
      H[5] = J.da();
      H[6] = 0;
      H[7] = J.da();
      matrix.mapPoints(H);
      I.reset();
      I.moveTo(H[0], H[1]);
      I.lineTo(H[2], H[3]);
      I.lineTo(H[4], H[5]);
      I.lineTo(H[6], H[7]);
      I.lineTo(H[0], H[1]);
      I.close();
      canvas.drawPath(I, G);
    }
  }
}
